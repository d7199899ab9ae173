/*
 * A named edge between two nodes inside a scope that registers itself with that scope's
 * ScopeBehaviour, and as an initial transition when flagged. Running it applies its assignment
 * expressions through the scope's expression evaluator and then starts the next node. When there
 * is no target node, it starts the parent of its source node instead.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.expression.AssignementExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Transition {

	private Logger LOG = Logger.getLogger(Transition.class.getName());

	private String name = null;
	private Node incomingNode;
	private Node outgoingNode;
	private Scope scope = null;
	private AbstractJaxbObject model = null;
	private boolean isInitialTransition = false;
	/**
	 * Applied in the order they were added.
	 */
	protected List<AssignementExpression> assignmentExpressions = new ArrayList<AssignementExpression>();

	/**
	 * Constructor.
	 * 
	 * @param scope
	 * @param name
	 * @param incomingNode
	 * @param outgoingNode
	 */
	public Transition(Scope scope, String name, Node incomingNode, Node outgoingNode) {
		this.name = name;
		this.incomingNode = incomingNode;
		this.outgoingNode = outgoingNode;
		// The scope is set last, so the scope's behaviour sees a transition whose name and nodes
		// are already in place.
		setScope(scope);
	}

	/**
	 * Constructor.
	 * 
	 * @param scope
	 * @param name
	 * @param incomingNode
	 * @param outgoingNode
	 * @param initialTransition
	 */
	public Transition(Scope scope, String name, Node incomingNode, Node outgoingNode, boolean initialTransition) {
		this(scope, name, incomingNode, outgoingNode);
		// Runs after setScope so that the scope is known and the initial registration can happen.
		setIsInitialTransition(initialTransition);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the isInitialTransition
	 */
	public boolean isInitialTransition() {
		return isInitialTransition;
	}

	/**
	 * @param initialTransition the isInitialTransition to set
	 */
	public void setIsInitialTransition(boolean initialTransition) {
		this.isInitialTransition = initialTransition;

		// With no scope yet, the flag is kept but not registered, and setScope does not register
		// it later.
		if (this.isInitialTransition && this.scope != null) {
			((ScopeBehaviour) scope.getBehaviour()).addInitialTransition(this);
		}
	}

	/**
	 * @param scope the scope to set
	 */
	public void setScope(Scope scope) {
		this.scope = scope;
		if (this.scope != null) {
			((ScopeBehaviour) scope.getBehaviour()).addIncludedTransition(this);
		}
	}

	/**
	 * @param assignExp
	 */
	public void addAssignementExpression(AssignementExpression assignExp) {
		this.assignmentExpressions.add(assignExp);
	}

	public AbstractJaxbObject getModel() {
		return model;
	}

	public void setModel(AbstractJaxbObject model) {
		this.model = model;
	}

	/**
	 * @return the incomingNode
	 */
	public Node getIncomingNode() {
		return incomingNode;
	}

	/**
	 * @param incomingNode the incomingNode to set
	 */
	public void setIncomingNode(Node incomingNode) {
		this.incomingNode = incomingNode;
	}

	/**
	 * @return the outgoingNode
	 */
	public Node getOutgoingNode() {
		return outgoingNode;
	}

	/**
	 * @param outgoingNode the outgoingNode to set
	 */
	public void setOutgoingNode(Node outgoingNode) {
		this.outgoingNode = outgoingNode;
	}

	/**
	 * 
	 * @param execution
	 * @throws Exception
	 */
	public synchronized void execute(Execution execution) throws Exception {
		// Every assignment is made before the next node starts; a transition with assignments
		// needs a scope.
		for (AssignementExpression assignExp : assignmentExpressions) {
			((ScopeBehaviour) scope.getBehaviour()).getExpressionEvaluator().affect(execution, scope, assignExp.getLeft(), assignExp.getRight());
		}
		// With no outgoing node, control goes back to the source node's parent, for example from
		// the last transition in a scope to that scope, so incomingNode must be set.
		if (this.outgoingNode != null) {
			execution.startNode(outgoingNode);
		} else {
			LOG.finest("Restart parent exec: " + execution.getName());
			execution.startNode(incomingNode.getParent());
		}
	}

	@Override
	public String toString() {
		return "Transition [name=" + name + ", incomingNode=" + (incomingNode != null ? incomingNode.getName() : null) + ", outgoingNode="
				+ (outgoingNode != null ? outgoingNode.getName() : null) + ", isInitialTransition=" + isInitialTransition + "]";
	}

}
