package fr.belmerix.gind.workflow.engine.message;

/**
 * Adapts messages between the engine's variables and a binding. Implemented by the library's
 * caller.
 */
public interface BindingMessageAdapter {

	public enum Direction {
		REQUEST, RESPONSE
	}
}
