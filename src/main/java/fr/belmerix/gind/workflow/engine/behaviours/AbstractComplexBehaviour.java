/*
 * Two-phase behaviour driven by the status stored in the Execution: a call while INACTIVE runs
 * executeOnStarted, and a later call while STARTED runs executeOnEnded. A missing status counts as
 * INACTIVE. An ENDED status is reset, so a node that is entered again starts over within the same
 * call.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;

import java.util.logging.Logger;

public abstract class AbstractComplexBehaviour extends AbstractBehaviour {

	private static final Logger LOG = Logger.getLogger(AbstractComplexBehaviour.class.getName());

	@Override
	public void executeBehaviour(Execution execution) throws Exception {
		if (execution.getActivityStatus(this) == null) {
			execution.setStatusActivity(this, Status.INACTIVE);
		}

		// When a node is entered again, resetting the status here lets the INACTIVE branch below
		// run at once.
		if (execution.getActivityStatus(this) == Status.ENDED) {
			LOG.fine(execution.getName() + " reentering in behaviour: " + this.getClass().getSimpleName()
					+ " of node " + this.getNode().getName());
			execution.setStatusActivity(this, Status.INACTIVE);
		}

		if (execution.getActivityStatus(this) == Status.INACTIVE) {
			LOG.fine(execution.getName() + " enter in behaviour: " + this.getClass().getSimpleName() + " of node "
					+ this.getNode().getName());

			this.executeOnStarted(execution);
			// Subclasses that finish in one step set ENDED themselves inside executeOnStarted; the
			// others stay STARTED until they are called again.
			if (execution.getActivityStatus(this) == Status.ENDED) {
				LOG.fine(execution.getName() + " exit of behaviour: " + this.getClass().getSimpleName() + " of node "
						+ this.getNode().getName());
			}
		} else if (execution.getActivityStatus(this) == Status.STARTED) {
			this.executeOnEnded(execution);
			LOG.fine(execution.getName() + " exit of behaviour: " + this.getClass().getSimpleName() + " of node "
					+ this.getNode().getName());
		}

	}

	/**
	 * Execute the real operation of this abstract complex activity at the started
	 * state.
	 */
	protected abstract void executeOnStarted(Execution execution) throws Exception;

	/**
	 * Execute the real operation of this abstract complex activity at the ended
	 * state.
	 */
	protected abstract void executeOnEnded(Execution execution) throws Exception;
}
