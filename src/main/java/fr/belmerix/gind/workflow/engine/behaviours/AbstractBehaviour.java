/*
 * Base for every node behaviour: execute runs the before-assignments, then the subclass's
 * executeBehaviour, then the after-assignments. Each assignment is evaluated by the expression
 * evaluator of the parent scope's ScopeBehaviour. The status of a behaviour is stored per
 * Execution through setStatusActivity, not in this object. Transition queries go to a replaceable
 * TransitionController, together with the node set through setNode.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.controller.DefaultTransitionController;
import fr.belmerix.gind.workflow.engine.controller.TransitionController;
import fr.belmerix.gind.workflow.engine.expression.AssignementExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractBehaviour {

	/**
	 * Activity status.
	 *
	 */
	public enum Status {
		/**
		 * Not started. Waiting for execution.
		 */
		INACTIVE,
		/**
		 * Has started but is not finished. Can be stuck in Started status, in case of
		 * asynchronous node.
		 */
		STARTED,
		/**
		 * Is finished. Can be reseted to inactive status for several reasons.
		 */
		ENDED
	}

	/**
	 * execute and toString dereference this, so setNode must run before either is called.
	 */
	private Node node = null;

	protected List<AssignementExpression> assignmentExpressionsBefore = new ArrayList<>();
	protected List<AssignementExpression> assignmentExpressionsAfter = new ArrayList<>();
	/**
	 * Defaults to DefaultTransitionController; setTransitionController swaps the strategy used for
	 * incoming, outgoing and next-transition selection.
	 */
	protected TransitionController transitionController = new DefaultTransitionController();

	public void setTransitionController(TransitionController transitionController) {
		this.transitionController = transitionController;
	}

	public void addAssignementExpressionBefore(AssignementExpression assignExp) {
		assignmentExpressionsBefore.add(assignExp);
	}

	public void addAssignementExpressionAfter(AssignementExpression assignExp) {
		assignmentExpressionsAfter.add(assignExp);
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Manage generic operation on this abstract activity. Call the
	 * executeBehaviour method.
	 * 
	 * @throws Exception
	 */
	public void execute(Execution execution) throws Exception {

		// With a non-empty list, the node's parent must be a Scope whose behaviour is a
		// ScopeBehaviour, or the casts fail. Each left side is assigned from its right side in
		// that scope, in insertion order.
		for (AssignementExpression assignExp : assignmentExpressionsBefore) {
			((ScopeBehaviour) ((Scope) this.getNode().getParent()).getBehaviour()).getExpressionEvaluator().affect(
					execution, (Scope) this.getNode().getParent(), assignExp.getLeft(),
					assignExp.getRight());
		}

		// Subclasses decide here which status changes happen and which transitions are followed.
		executeBehaviour(execution);

		// Runs only after executeBehaviour returns; for simple behaviours the next transitions
		// have already been handed to execution.next by then.
		for (AssignementExpression assignExp : assignmentExpressionsAfter) {
			((ScopeBehaviour) ((Scope) this.getNode().getParent()).getBehaviour()).getExpressionEvaluator().affect(
					execution, (Scope) this.getNode().getParent(), assignExp.getLeft(),
					assignExp.getRight());
		}
	}

	/**
	 * Execute the real operation of this abstract activity.
	 */
	public abstract void executeBehaviour(Execution execution) throws Exception;

	@Override
	public String toString() {
		return "AbstractBehaviour [node=" + node.getName() + "]";
	}

	public List<Transition> getValidIncomingTransitions(Execution execution) throws Exception {
		// Arrays.asList wraps the controller's array in a fixed-size list, so callers cannot add
		// or remove entries.
		return Arrays.asList(transitionController.getValidIncomingTransitions(execution, this.node));
	}

	public List<Transition> getValidOutgoingTransitions(Execution execution) throws Exception {
		return Arrays.asList(transitionController.getValidOutgoingTransitions(execution, this.node));
	}
}
