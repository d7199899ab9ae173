package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Empty activity which is the split activity of a parallel behaviour
 *
 */
public class ForkBehaviour extends AbstractSimpleBehaviour {

	/**
	 * There is no work here; the split comes from the outgoing transitions the controller selects.
	 */
	@Override
	public void onExecute(Execution execution) throws Exception {

	}
}
