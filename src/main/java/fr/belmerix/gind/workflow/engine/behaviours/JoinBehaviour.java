package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Empty activity which is the join activity of a parallel behaviour
 *
 */
public class JoinBehaviour extends AbstractSimpleBehaviour {

	/**
	 * There is no work here; control just passes to the selected outgoing transitions.
	 */
	@Override
	public void onExecute(Execution execution) throws Exception {

	}

}
