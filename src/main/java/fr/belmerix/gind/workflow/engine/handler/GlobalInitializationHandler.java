package fr.belmerix.gind.workflow.engine.handler;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.message.Message;

/**
 * Called by the engine around the start of an execution. Given in the configuration as
 * "initializationHandlers".
 */
public interface GlobalInitializationHandler {

	/**
	 * On the caller's thread, once for a new execution.
	 */
	public void afterExecutionCreation(Execution execution, Message message) throws Exception;

	/**
	 * On the engine's thread, on every accepted message.
	 */
	public void beforeExecutionStart(Execution execution, Message message) throws Exception;

	public void afterExecutionStart(Execution execution) throws Exception;
}
