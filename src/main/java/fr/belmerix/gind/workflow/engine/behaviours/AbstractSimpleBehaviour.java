/*
 * One-step behaviour: each call moves the status through INACTIVE, STARTED and ENDED around
 * onExecute. It then asks the transition controller which transitions follow and hands them to
 * execution.next.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.Arrays;
import java.util.logging.Logger;

public abstract class AbstractSimpleBehaviour extends AbstractBehaviour {

	private static final Logger LOG = Logger.getLogger(AbstractSimpleBehaviour.class.getName());

	@Override
	public void executeBehaviour(Execution execution) throws Exception {
		execution.setStatusActivity(this, Status.INACTIVE);

		LOG.fine(execution.getName() + " enter in behaviour: " + this.getClass().getSimpleName() + " of node "
				+ this.getNode().getName());

		execution.setStatusActivity(this, Status.STARTED);

		// If onExecute throws, the status stays STARTED and no next transitions are selected.
		this.onExecute(execution);

		execution.setStatusActivity(this, Status.ENDED);
		LOG.fine(execution.getName() + " exit of behaviour: " + this.getClass().getSimpleName() + " of node "
				+ this.getNode().getName());

		seletNextTransitions(execution);
	}

	/**
	 * Execute the real operation of this simple abstract activity.
	 */
	public abstract void onExecute(Execution execution) throws Exception;

	/**
	 * Select the next transition depending on the transition controller
	 * 
	 * @param execution
	 * @throws Exception
	 */
	public void seletNextTransitions(Execution execution) throws Exception{
		// The controller's array is wrapped in a fixed-size list; an empty array gives an empty
		// list.
		execution.next(Arrays.asList(transitionController.seletNextTransitions(execution, this.getNode())));
	}
}
