package fr.belmerix.gind.workflow.engine.handler;

import fr.belmerix.gind.workflow.engine.Execution;

/**
 * Called by the engine when an execution ends. Given in the configuration as
 * "terminaisonHandlers".
 */
public interface GlobalTerminaisonHandler {

	public void beforeExecutionEnd(Execution execution) throws Exception;
}
