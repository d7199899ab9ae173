/*
 * Sends the value of an input variable to a partner, which is found by name through the enclosing
 * scopes. The parent scope's PartnerEvaluator turns the partner's value into an endpoint name, a
 * service name and an address. The output message adapter builds the request and sends it. In
 * synchronous mode the input message adapter writes the response into the output variable. If
 * there is no partner name, nothing is sent.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.partners.Partner;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public class SenderBehaviour extends AbstractSimpleBehaviour {

	protected Logger log = Logger.getLogger(SenderBehaviour.class.getSimpleName());

	public enum Kind {
		SYNCHRONOUS, ASYNCHRONOUS
	}

	/**
	 * A null kind is rejected only when onExecute runs.
	 */
	private Kind kind;
	private String inputVariableName;
	/**
	 * Used only by synchronous sends, where it must name a definition visible from the parent
	 * scope.
	 */
	private String outputVariableName;
	private String partnerName;
	private String operationName;
	private QName interfaceName;

	/**
	 * Builds and sends the request; in asynchronous mode, a null adapter means nothing is sent.
	 */
	private BindingOutputMessageAdapter outputMessageAdapter;
	/**
	 * Turns a synchronous response into the value of the output variable.
	 */
	private BindingInputMessageAdapter inputMessageAdapter;

	public SenderBehaviour(Kind kind, String inputVariableName, String outputVariableName, String partnerName,
			String operationName, QName interfaceName) {
		super();
		this.kind = kind;
		this.inputVariableName = inputVariableName;
		this.outputVariableName = outputVariableName;
		this.partnerName = partnerName;
		this.operationName = operationName;
		this.interfaceName = interfaceName;
	}

	public String getOutputVariableName() {
		return outputVariableName;
	}

	public void setOutputVariableName(String outputVariableName) {
		this.outputVariableName = outputVariableName;
	}

	public BindingOutputMessageAdapter getOutputMessageAdapter() {
		return outputMessageAdapter;
	}

	public void setOutputMessageAdapter(BindingOutputMessageAdapter outputMessageAdapter) {
		this.outputMessageAdapter = outputMessageAdapter;
	}

	public BindingInputMessageAdapter getInputMessageAdapter() {
		return inputMessageAdapter;
	}

	public void setInputMessageAdapter(BindingInputMessageAdapter inputMessageAdapter) {
		this.inputMessageAdapter = inputMessageAdapter;
	}

	/**
	 * Send the input variable to the partner. In synchronous mode, the response
	 * is stored in the output variable.
	 */
	@Override
	public void onExecute(Execution execution) throws Exception {

		Scope scope = (Scope) this.getNode().getParent();

		VariableDefinition inputVariableDef = ((ScopeBehaviour) scope.getBehaviour())
				.findVariableDefinition(inputVariableName);
		// Checked before the kind and the partner, so a missing input variable fails even when no
		// partner name is set.
		if (inputVariableDef == null) {
			throw new Exception("Input Variable " + inputVariableName + " not found in behaviour: " + getNode().getName());
		}

		if (this.kind == null) {
			throw new Exception("Kind cannot be null");
		}

		// Without a partner name the step completes without sending, and the simple behaviour
		// still moves on to its next transitions.
		if (partnerName != null) {

			Partner partner = ((ScopeBehaviour) scope.getBehaviour()).findPartner(partnerName);
			if (partner == null) {
				throw new Exception("Provider Endpoint cannot be null");
			}

			// Computed from the endpoint, service, interface and operation, then passed to both
			// request building and response adaptation, so the two use the same binding style.
			boolean isBindingStyleRpc = false;

			try {
				String endpointName = ((ScopeBehaviour) scope.getBehaviour()).getPartnerEvaluator()
						.getEndpointName(partner.getValue(execution));
				QName serviceName = ((ScopeBehaviour) scope.getBehaviour()).getPartnerEvaluator().getServiceName(partner.getValue(execution));

				if (this.kind == Kind.ASYNCHRONOUS) {
					log.fine("asynchronous send");
					if (this.outputMessageAdapter != null) {
						isBindingStyleRpc = outputMessageAdapter.isBindingStyleRpc(endpointName, serviceName,
								interfaceName, operationName);
						Message outputMessage = outputMessageAdapter.adaptToBindingOutput(execution,
								inputVariableDef, endpointName, serviceName, interfaceName, operationName,
								BindingMessageAdapter.Direction.REQUEST, isBindingStyleRpc);
						log.fine("adapt the message: " + outputMessage);
						outputMessageAdapter.sendTo(getNode().getModel(), execution, outputMessage,
								((ScopeBehaviour) scope.getBehaviour()).getPartnerEvaluator().getAddress(partner.getValue(execution)), execution.getTopParent().getContext());
					}
				} else if (this.kind == Kind.SYNCHRONOUS) {
					log.fine("synchronous send");
					VariableDefinition outputVariableDef = ((ScopeBehaviour) scope.getBehaviour())
							.findVariableDefinition(outputVariableName);
					if (outputVariableDef == null) {
						throw new Exception(
								"Output Variable " + outputVariableName + " not found in behaviour: " + getNode().getName());
					}
					
					isBindingStyleRpc = outputMessageAdapter.isBindingStyleRpc(endpointName, serviceName,
							interfaceName, operationName);
					Message requestMessageToSend = outputMessageAdapter.adaptToBindingOutput(execution,
							inputVariableDef, endpointName, serviceName, interfaceName, operationName,
							BindingMessageAdapter.Direction.REQUEST, isBindingStyleRpc);
					log.fine("operation name : " + operationName);
					// Uses the same address and top-level execution context as the asynchronous
					// path and returns the partner's response message.
					Message response = outputMessageAdapter.sendSyncTo(getNode().getModel(), execution,
							requestMessageToSend, ((ScopeBehaviour) scope.getBehaviour()).getPartnerEvaluator().getAddress(partner.getValue(execution)),
							execution.getTopParent().getContext());

					// Adapt the response to the binding
					inputMessageAdapter.adaptFromBindingInput(execution, response,
							outputVariableDef, BindingMessageAdapter.Direction.RESPONSE, isBindingStyleRpc);
					// The stored output value is cast to a DOM Element for logging, so after
					// adaptation it must hold XML.
					log.fine("set outpuvariable " + outputVariableDef.getName() + " with value:\n"
							+ XMLCompactPrinter.print((Element) execution.getVariableValue(outputVariableDef.getName()).getValue(execution)));
				}
			} catch (Exception e) {
				log.warning("exception handler is null");
				// The exception is rethrown unchanged after logging, so the behaviour fails and
				// its status stays STARTED.
				throw e;
			}
		} else {
			log.fine("the provider Endpoint Key is null");
		}
	}
}
