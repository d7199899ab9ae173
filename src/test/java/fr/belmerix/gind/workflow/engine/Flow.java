package fr.belmerix.gind.workflow.engine;

import static org.junit.Assert.fail;

import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractSimpleBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.expression.AssignementExpression;
import fr.belmerix.gind.workflow.engine.expression.Expression;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.namespace.QName;

/**
 * Does the caller's part in the tests: builds a process in code, the way a compiler would, with an
 * input message, its variable "input" and a nested Scope "scope" that the process starts with, and
 * accepts a SOAP message for it through an Engine.
 */
public class Flow {

	public static final QName ORDER = new QName("urn:test", "order");

	/** A test expression: computes a value, or a condition, for an execution. */
	public interface Fn extends Expression {
		Object apply(Execution execution);
	}

	/** A test expression naming the variable an assignment writes. */
	public record Var(String name) implements Expression {
	}

	/** Evaluates the test expressions: the engine calls evaluateAsBoolean and affect. */
	public static final ExpressionEvaluator EVALUATOR = new ExpressionEvaluator() {
		public void setDefinition(Object rawDefinition) {
		}

		public boolean evaluateAsBoolean(Execution execution, Expression query, Scope variableResolver) {
			return (Boolean) ((Fn) query).apply(execution);
		}

		public int evaluateAsInteger(Execution execution, Expression query, Scope variableResolver) {
			return 0;
		}

		public String evaluateAsString(Execution execution, Expression query, Scope variableResolver) {
			return null;
		}

		public Object evaluateAsNodeSet(Execution execution, Expression query, Scope variableResolver) {
			return null;
		}

		public Object evaluateAsNode(Execution execution, Expression query, Scope variableResolver) {
			return null;
		}

		public void affect(Execution execution, Scope variableResolver, Expression from, Expression to) {
			execution.assignVariableValue(((Var) to).name(), ((Fn) from).apply(execution));
		}
	};

	/** Records the name of each node it runs on, then runs the action. */
	public class Visit extends AbstractSimpleBehaviour {
		private final Consumer<Execution> action;

		public Visit(Consumer<Execution> action) {
			this.action = action;
		}

		@Override
		public void onExecute(Execution execution) {
			visited.add(getNode().getName());
			action.accept(execution);
		}
	}

	public final List<String> visited = Collections.synchronizedList(new ArrayList<String>());
	public final Map<String, Object> configuration = new HashMap<String, Object>();
	public final Engine engine = new Engine(configuration);
	public final Process process = new Process("orders");
	public final Scope scope = new Scope(process, "scope");

	public Flow() {
		process.addInputMessageDefinition("input", ORDER);
		behaviour(process).addVariableDefinition(new VariableDefinition("input", null));
		behaviour(process).setExpressionEvaluator(EVALUATOR);
		behaviour(scope).setExpressionEvaluator(EVALUATOR);
		process.addChildNodes(scope);
		engine.getProcessFactory().createTransition(true, process, "start", null, scope);
		link(scope, null);
		engine.getRegistry().addProcess(process);
	}

	public static ScopeBehaviour behaviour(Scope scope) {
		return (ScopeBehaviour) scope.getBehaviour();
	}

	public static AssignementExpression assign(Fn from, String to) {
		return new AssignementExpression(from, new Var(to));
	}

	/** A node of the scope that records its name and runs the action. */
	public Node node(String name, boolean initial, Consumer<Execution> action) {
		return node(name, initial, new Visit(action));
	}

	public Node node(String name, boolean initial) {
		return node(name, initial, e -> {
		});
	}

	public Node node(String name, boolean initial, AbstractBehaviour behaviour) {
		Node node = new Node(scope, name, behaviour, initial);
		scope.addChildNodes(node);
		return node;
	}

	/** A transition in the source's scope; with no target it leads back to that scope. */
	public Transition link(Node from, Node to) {
		Transition t = new Transition((Scope) from.getParent(), from.getName() + "To" + (to == null ? "End" : to.getName()), from, to);
		from.addOutgoingTransitions(t);
		if (to != null) {
			to.addIncomingTransitions(t);
		}
		return t;
	}

	public static Message message(boolean withoutThread) {
		return new Message(ORDER, "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
				+ "<g:withoutThread xmlns:g=\"http://fr.belmerix.gind/\">" + withoutThread + "</g:withoutThread></s:Header>"
				+ "<s:Body><order xmlns=\"urn:test\"><item>book</item></order></s:Body></s:Envelope>");
	}

	/** Accepts a message for the process and waits for the execution to end. */
	public Execution run(boolean withoutThread) throws Exception {
		Execution execution = engine.accept(message(withoutThread));
		for (int i = 0; execution.getEndedDateExecution() == null; i++) {
			if (i == 200) {
				fail("execution did not end: " + execution);
			}
			Thread.sleep(50);
		}
		return execution;
	}
}
