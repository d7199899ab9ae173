/*
 * Contract for evaluating expressions against an execution and a scope that resolves variables,
 * giving boolean, integer, string, node or node-set results. setDefinition hands over a raw
 * definition object. affect takes a source and a target expression and may throw.
 */
package fr.belmerix.gind.workflow.engine.expression;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Scope;

public interface ExpressionEvaluator {

	public void setDefinition(Object rawDefinition);

	public boolean evaluateAsBoolean(Execution execution, Expression query, Scope variableResolver);

	public int evaluateAsInteger(Execution execution, Expression query, Scope variableResolver);

	public String evaluateAsString(Execution execution, Expression query, Scope variableResolver);

	public Object evaluateAsNodeSet(Execution execution, Expression query, Scope variableResolver);

	public Object evaluateAsNode(Execution execution, Expression query, Scope variableResolver);

	public void affect(Execution execution, Scope variableResolver, Expression from, Expression to)
			throws Exception;

}
