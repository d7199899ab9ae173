/*
 * Tests the Engine's outer surface with a Flow fixture: compiling a URL through the compiler whose
 * deployer owns the file's extension, and accepting a message so that the matching process runs
 * with its handlers called in order. It also covers finding and removing processes in the
 * Registry, Registry lookups racing a writer thread, and Message parsing its XML payload.
 */
package fr.belmerix.gind.workflow.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.repository.deployer.server.AbstractDeployer;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.handler.GlobalInitializationHandler;
import fr.belmerix.gind.workflow.engine.handler.GlobalTerminaisonHandler;
import fr.belmerix.gind.workflow.engine.message.Message;
import fr.belmerix.gind.workflow.engine.message.MessageDefinition;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EngineTest {

	@Test
	public void compileUsesTheCompilerOfTheExtensionAndRegistersItsProcesses() throws Exception {
		Process process = new Flow().process;
		// A stub compiler that owns the "flow" extension and compiles any URL to the fixture's one
		// process.
		AbstractCompiler compiler = new AbstractCompiler() {
			public void initByDefault() {
			}

			public AbstractDeployer getDeployer() {
				return new AbstractDeployer() {
					public String getExtension() {
						return "flow";
					}
				};
			}

			public Process[] compile(URL url, URL[] others) {
				return new Process[] { process };
			}
		};
		Engine engine = new Engine(new HashMap<String, Object>(), compiler);

		// ".bpmn" is not the stub's extension, so compile fails and registers nothing.
		assertThrows(Exception.class, () -> engine.compile(new URL("file:/x/orders.bpmn")));
		assertNull(engine.getRegistry().findProcess("orders"));

		assertArrayEquals(new Process[] { process }, engine.compile(new URL("file:/x/orders.flow")));
		// Found through a new MessageDefinition, because definitions with equal QNames are equal.
		assertSame(process, engine.getRegistry().findProcess(new MessageDefinition(Flow.ORDER)));
	}

	@Test
	public void acceptRunsTheProcessWithItsPayloadAndHandlers() throws Exception {
		Flow flow = new Flow();
		flow.node("a", true);
		List<String> calls = new ArrayList<String>();
		// Handlers are read from the configuration map the engine was built with, so adding them
		// after construction still takes effect.
		flow.configuration.put("initializationHandlers", Arrays.asList(new GlobalInitializationHandler() {
			public void afterExecutionCreation(Execution execution, Message message) {
				calls.add("afterExecutionCreation");
			}

			public void beforeExecutionStart(Execution execution, Message message) {
				calls.add("beforeExecutionStart");
			}

			public void afterExecutionStart(Execution execution) {
				calls.add("afterExecutionStart");
			}
		}));
		flow.configuration.put("terminaisonHandlers",
				Arrays.asList((GlobalTerminaisonHandler) execution -> calls.add("beforeExecutionEnd " + execution.getStatus())));

		Execution execution = flow.run(false);

		assertEquals(Execution.Status.ENDED, execution.getStatus());
		assertEquals(Arrays.asList("a"), flow.visited);
		Element input = (Element) execution.getVariableValue("input").getValue();
		assertEquals("order", input.getLocalName());
		assertEquals("book", input.getTextContent());
		// By the time the terminaison handler runs, the status is already ENDED.
		assertEquals(Arrays.asList("afterExecutionCreation", "beforeExecutionStart", "afterExecutionStart", "beforeExecutionEnd ENDED"), calls);

		Message unknown = new Message(new QName("urn:test", "unknown"), "<unknown/>");
		// No registered process takes this QName, so accept throws.
		assertThrows(Exception.class, () -> flow.engine.accept(unknown));
	}

	@Test
	public void registryFindsByDefinitionAndNameUntilRemoved() {
		Flow flow = new Flow();
		Registry registry = flow.engine.getRegistry();
		assertSame(flow.process, registry.findProcess(new MessageDefinition(new QName("urn:test", "order"))));
		assertSame(flow.process, registry.findProcess("orders"));

		registry.removeProcess(flow.process);
		assertNull(registry.findProcess(new MessageDefinition(Flow.ORDER)));
		assertNull(registry.findProcess("orders"));
	}

	@Test
	public void registryFindsByNameWhileAnotherThreadAddsAndRemoves() throws Exception {
		Registry registry = new Registry();
		Process[] processes = new Process[50];
		for (int i = 0; i < processes.length; i++) {
			processes[i] = new Process("p" + i);
			processes[i].addInputMessageDefinition("input", new QName("urn:test", "p" + i));
			registry.addProcess(processes[i]);
		}
		Process changing = new Process("changing");
		changing.addInputMessageDefinition("input", new QName("urn:test", "changing"));
		// The writer adds and removes a process other than p0 20000 times; meanwhile every lookup
		// of p0 must still return that same process.
		Thread writer = new Thread(() -> {
			for (int i = 0; i < 20000; i++) {
				registry.addProcess(changing);
				registry.removeProcess(changing);
			}
		});
		writer.start();
		// Reads happen only while the writer is alive, so the race lasts exactly as long as the
		// writer's loop.
		while (writer.isAlive()) {
			assertSame(processes[0], registry.findProcess("p0"));
		}
	}

	@Test
	public void messageParsesItsPayload() {
		// The payload string is parsed at construction into a DOM Document.
		Document payload = (Document) new Message(Flow.ORDER, "<a><b/></a>").getPayload();
		assertEquals("b", payload.getDocumentElement().getFirstChild().getNodeName());
		// "<a>" is not well-formed: the constructor throws UncheckedException carrying the parse
		// error as its cause.
		assertTrue(assertThrows(UncheckedException.class, () -> new Message(Flow.ORDER, "<a>")).getCause() != null);
	}
}
