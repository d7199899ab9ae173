/*
 * Outbound half of a binding. An implementation tells whether an operation is RPC-style and builds
 * a Message from an execution's variable for that endpoint, service, interface and operation. It
 * then sends the message to an address, either one-way with sendTo or waiting for the reply with
 * sendSyncTo.
 */
package fr.belmerix.gind.workflow.engine.message;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Builds a message from a variable of the execution and sends it to a partner's address.
 */
public interface BindingOutputMessageAdapter extends BindingMessageAdapter {

	public boolean isBindingStyleRpc(String endpointName, QName serviceName, QName interfaceName, String operationName)
			throws Exception;

	/**
	 * direction marks the message as a REQUEST or a RESPONSE.
	 */
	public Message adaptToBindingOutput(Execution execution, VariableDefinition input, String endpointName,
			QName serviceName, QName interfaceName, String operationName, Direction direction, boolean rpc)
			throws Exception;

	public void sendTo(AbstractJaxbObject model, Execution execution, Message message, String address,
			Map<String, Object> context) throws Exception;

	/**
	 * @return the reply
	 */
	public Message sendSyncTo(AbstractJaxbObject model, Execution execution, Message message, String address,
			Map<String, Object> context) throws Exception;
}
