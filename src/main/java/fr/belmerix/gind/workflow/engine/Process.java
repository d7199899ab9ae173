/*
 * An outermost scope with no parent that maps each input message definition it accepts to the name
 * of the variable that receives the message; Registry indexes processes by these definitions.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.message.MessageDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Process representation.
 */
public class Process extends Scope {

	private Map<MessageDefinition, String> inputMessagesDefinitions = new HashMap<MessageDefinition, String>();

	/**
	 * 
	 * @param name
	 */
	public Process(String name) {
		super(null, name);
	}

	/**
	 * 
	 * @param correspondingVariableName
	 * @param wsdMsgName
	 */
	public void addInputMessageDefinition(String correspondingVariableName, QName wsdMsgName) {
		// Adding the same definition again replaces its variable name.
		inputMessagesDefinitions.put(new MessageDefinition(wsdMsgName), correspondingVariableName);
	}

	/**
	 * 
	 * @return
	 */
	public Map<MessageDefinition, String> getInputMessagesDefinitions() {
		return inputMessagesDefinitions;
	}
}
