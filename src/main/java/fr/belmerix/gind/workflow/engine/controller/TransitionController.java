package fr.belmerix.gind.workflow.engine.controller;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Transition;

/**
 * Decides which transitions of a node count for an execution.
 */
public interface TransitionController {

	public Transition[] getValidIncomingTransitions(Execution execution, Node node) throws Exception;

	public Transition[] getValidOutgoingTransitions(Execution execution, Node node) throws Exception;

	/**
	 * The transitions followed once the node's behaviour has run.
	 */
	public Transition[] seletNextTransitions(Execution execution, Node node) throws Exception;
}
