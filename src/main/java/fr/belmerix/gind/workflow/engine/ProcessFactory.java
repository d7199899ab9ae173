package fr.belmerix.gind.workflow.engine;

/**
 * Builds the parts of a process graph that the engine creates itself.
 */
public class ProcessFactory {

	/**
	 * 
	 * @param initialTransition
	 * @param scope
	 * @param name
	 * @param incomingNode
	 * @param outgoingNode
	 * @return
	 */
	public Transition createTransition(boolean initialTransition, Scope scope, String name, Node incomingNode, Node outgoingNode) {
		return new Transition(scope, name, incomingNode, outgoingNode, initialTransition);
	}
}
