/*
 * Accepts every transition a node has: the valid incoming and outgoing sets are the node's own
 * lists, and the transitions followed after a node are all of its outgoing ones.
 */
package fr.belmerix.gind.workflow.engine.controller;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

/**
 * Takes every transition of the node as valid, and follows all valid outgoing ones.
 */
public class DefaultTransitionController implements TransitionController {

	@Override
	public Transition[] getValidIncomingTransitions(Execution execution, Node node) throws Exception {
		return node.getIncomingTransitions().toArray(new Transition[0]);
	}

	@Override
	public Transition[] getValidOutgoingTransitions(Execution execution, Node node) throws Exception {
		return node.getOutgoingTransitions().toArray(new Transition[0]);
	}

	@Override
	public Transition[] seletNextTransitions(Execution execution, Node node) throws Exception {
		// Goes through getValidOutgoingTransitions, so a subclass that overrides that method also
		// changes which transitions are followed.
		return getValidOutgoingTransitions(execution, node);
	}
}
