/*
 * Drives a SenderBehaviour through a flow whose node "send" runs it and then runs the node "next".
 * Stub adapters build each message from the "input" variable and record the payload and the
 * address in the shared list sent. A synchronous send also returns a fixed receipt, which the
 * input adapter stores and "next" reads back. The last test checks that a missing input variable,
 * partner or output variable throws before anything is added to sent.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import static fr.belmerix.gind.workflow.engine.Flow.behaviour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Flow;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.message.BindingInputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.BindingOutputMessageAdapter;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.partners.Partner;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SenderBehaviourTest {

	/**
	 * Both the service name that the evaluator returns and the name of the synchronous reply.
	 */
	private static final QName SHOP = new QName("urn:test", "shop");

	/** What the adapters sent: the request's payload, then the address. */
	private final List<Object> sent = new ArrayList<Object>();

	/**
	 * With RPC style always false, adaptToBindingOutput names the message by the service's
	 * namespace and the operation: SHOP and "pay" give {urn:test}pay.
	 */
	private final BindingOutputMessageAdapter output = new BindingOutputMessageAdapter() {
		public boolean isBindingStyleRpc(String endpointName, QName serviceName, QName interfaceName, String operationName) {
			return false;
		}

		public Message adaptToBindingOutput(Execution execution, VariableDefinition input, String endpointName,
				QName serviceName, QName interfaceName, String operationName, Direction direction, boolean rpc) {
			Message message = new Message(new QName(serviceName.getNamespaceURI(), operationName));
			// The payload is the current value of the input variable in this execution.
			message.setPayload(execution.getVariableValue(input.getName()).getValue(execution));
			return message;
		}

		public void sendTo(AbstractJaxbObject model, Execution execution, Message message, String address,
				Map<String, Object> context) {
			sent.addAll(Arrays.asList(message.getPayload(), address));
		}

		public Message sendSyncTo(AbstractJaxbObject model, Execution execution, Message message, String address,
				Map<String, Object> context) {
			// A synchronous send records the same two entries as sendTo before returning the
			// reply.
			sendTo(model, execution, message, address, context);
			// The input adapter below casts this reply's payload to a Document and keeps its root
			// element.
			return new Message(SHOP, "<receipt>paid</receipt>");
		}
	};

	/**
	 * Stores the root element of the reply document in the output variable, so the receipt element
	 * lands in "receipt".
	 */
	private final BindingInputMessageAdapter input = (execution, response, outputVariable, direction, rpc) -> execution
			.assignVariableValue(outputVariable.getName(), ((Document) response.getPayload()).getDocumentElement());

	/**
	 * A process whose scope sends its "input" to the partner "shop" and then runs the node "next".
	 */
	private Flow sending(SenderBehaviour sender, List<Object> replies) {
		Flow flow = new Flow();
		// "receipt" is defined on the scope so that a synchronous sender has a variable to store
		// the reply in.
		behaviour(flow.scope).addVariableDefinition(new VariableDefinition("receipt", null));
		behaviour(flow.scope).addPartner(new Partner() {
			public String getName() {
				return "shop";
			}

			public Object getValue(Execution execution) {
				return "http://localhost/shop";
			}
		});
		behaviour(flow.scope).setPartnerEvaluator(new PartnerEvaluator() {
			public String getEndpointName(Object partnerValue) {
				return "shopEndpoint";
			}

			public QName getServiceName(Object partnerValue) {
				return SHOP;
			}

			public String getAddress(Object partnerValue) {
				return (String) partnerValue;
			}
		});
		sender.setOutputMessageAdapter(output);
		sender.setInputMessageAdapter(input);
		Node send = flow.node("send", true, sender);
		// next adds the current value of "receipt" to replies; linking it to null leaves it as the
		// last node of the run.
		Node next = flow.node("next", false, e -> replies.add(e.getVariableValue("receipt").getValue(e)));
		flow.link(send, next);
		flow.link(next, null);
		return flow;
	}

	@Test
	public void asynchronousSendHandsTheAdaptedMessageToSendTo() throws Exception {
		// Arguments: kind, input variable, output variable (none for an asynchronous send),
		// partner, operation, service.
		Flow flow = sending(new SenderBehaviour(SenderBehaviour.Kind.ASYNCHRONOUS, "input", null, "shop", "pay", SHOP), new ArrayList<Object>());

		assertEquals(Execution.Status.ENDED, flow.run(true).getStatus());
		// sent holds the payload first, then the address; the payload's root is the order element
		// held by "input".
		assertEquals("order", ((Element) sent.get(0)).getLocalName());
		assertEquals("http://localhost/shop", sent.get(1));
		assertEquals(Arrays.asList("next"), flow.visited);

		// With no output adapter nothing is adapted or sent, and the process goes on.
		SenderBehaviour withoutAdapter = new SenderBehaviour(SenderBehaviour.Kind.ASYNCHRONOUS, "input", null, "shop", "pay", SHOP);
		Flow quiet = sending(withoutAdapter, new ArrayList<Object>());
		// The adapter is cleared after sending() installed it, so this sender has no output
		// adapter when the flow runs.
		withoutAdapter.setOutputMessageAdapter(null);
		assertEquals(Execution.Status.ENDED, quiet.run(true).getStatus());
		assertEquals(Arrays.asList("next"), quiet.visited);
		// Still only the two entries of the first run, so the second run sent nothing.
		assertEquals(2, sent.size());
	}

	@Test
	public void synchronousSendStoresTheReplyAndGoesOn() throws Exception {
		List<Object> replies = new ArrayList<Object>();
		Flow flow = sending(new SenderBehaviour(SenderBehaviour.Kind.SYNCHRONOUS, "input", "receipt", "shop", "pay", SHOP), replies);

		assertEquals(Execution.Status.ENDED, flow.run(true).getStatus());
		assertEquals("http://localhost/shop", sent.get(1));
		// The reply's "paid" reaches "receipt" through the input adapter and is read back by next.
		assertEquals("paid", ((Element) replies.get(0)).getTextContent());
	}

	@Test
	public void missingInputPartnerOrOutputFailsBeforeSending() throws Exception {
		// Each row gives kind, input variable, partner, output variable and the expected message
		// prefix; only the synchronous row names an output variable.
		Object[][] cases = { { SenderBehaviour.Kind.ASYNCHRONOUS, "nothing", "shop", null, "Input Variable nothing not found" },
				{ SenderBehaviour.Kind.ASYNCHRONOUS, "input", "nobody", null, "Provider Endpoint cannot be null" },
				{ SenderBehaviour.Kind.SYNCHRONOUS, "input", "shop", "nothing", "Output Variable nothing not found" } };
		for (Object[] c : cases) {
			// The constructor takes the output variable before the partner, hence c[3] before
			// c[2].
			SenderBehaviour sender = new SenderBehaviour((SenderBehaviour.Kind) c[0], (String) c[1], (String) c[3], (String) c[2], "pay", SHOP);
			Node send = sending(sender, new ArrayList<Object>()).scope.childNodes.get("send");
			// The node is executed directly with a new execution rather than through a run of the
			// flow.
			Exception e = assertThrows(Exception.class, () -> send.execute(new Execution("orders_main")));
			assertTrue(e.getMessage(), e.getMessage().startsWith((String) c[4]));
		}
		// No case reached an adapter, so nothing was recorded.
		assertEquals(0, sent.size());
	}
}
