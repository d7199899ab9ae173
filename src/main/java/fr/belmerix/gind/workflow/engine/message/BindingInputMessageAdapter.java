package fr.belmerix.gind.workflow.engine.message;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

/**
 * Stores a received message into a variable of the execution.
 */
public interface BindingInputMessageAdapter extends BindingMessageAdapter {

	public void adaptFromBindingInput(Execution execution, Message message, VariableDefinition output, Direction direction,
			boolean rpc) throws Exception;
}
