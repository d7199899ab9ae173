/*
 * Shows a caller driving the engine end to end: it builds a process in code whose fork node splits
 * into check and bill, which meet again at join before returning to the process, registers it with
 * an Engine, and feeds it one SOAP order message. The message's QName equals the process's input
 * message definition, and that match is how the engine picks this process. The caller then polls
 * the execution until it has an end date and prints its status and the "input" variable.
 */
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.workflow.engine.Engine;
import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Process;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.behaviours.EmptyBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ForkBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.JoinBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.HashMap;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Does the caller's part: builds a process as a compiler would, registers it, accepts one SOAP
 * message and prints how the execution ended. Run after the build with
 * java -cp target/classes examples/RunProcess.java
 */
public class RunProcess {

	public static void main(String[] args) throws Exception {
		QName orderMessage = new QName("urn:example", "order");
		Process process = new Process("orders");
		process.addInputMessageDefinition("input", orderMessage);
		((ScopeBehaviour) process.getBehaviour()).addVariableDefinition(new VariableDefinition("input", null));

		// The final true marks fork as the initial node; the other nodes run only when a
		// transition reaches them.
		Node fork = new Node(process, "fork", new ForkBehaviour(), true);
		Node check = new Node(process, "check", new EmptyBehaviour());
		Node bill = new Node(process, "bill", new EmptyBehaviour());
		Node join = new Node(process, "join", new JoinBehaviour());
		process.addChildNodes(fork, check, bill, join);
		link(process, "forkToCheck", fork, check);
		link(process, "forkToBill", fork, bill);
		link(process, "checkToJoin", check, join);
		link(process, "billToJoin", bill, join);
		// No target: back to the process, which then ends.
		link(process, "joinToEnd", join, null);

		Engine engine = new Engine(new HashMap<String, Object>());
		engine.getRegistry().addProcess(process);
		// The order element inside the envelope's body becomes the value of "input", the name
		// given to addInputMessageDefinition.
		Execution execution = engine.accept(new Message(orderMessage,
				"<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
						+ "<order xmlns=\"urn:example\"><item>book</item></order></soap:Body></soap:Envelope>"));
		// There is no time limit here: if the execution never ends, this loops forever.
		while (execution.getEndedDateExecution() == null) {
			Thread.sleep(50);
		}
		System.out.println("status: " + execution.getStatus());
		System.out.println("input: " + XMLCompactPrinter.print((Element) execution.getVariableValue("input").getValue()));
		// The engine's pool and branch threads are not daemons.
		System.exit(0);
	}

	/**
	 * Wires a transition on both ends; a null target gets no incoming side, because the transition
	 * leads back to the process.
	 */
	private static void link(Process process, String name, Node from, Node to) {
		Transition t = new Transition(process, name, from, to);
		from.addOutgoingTransitions(t);
		if (to != null) {
			to.addIncomingTransitions(t);
		}
	}
}
