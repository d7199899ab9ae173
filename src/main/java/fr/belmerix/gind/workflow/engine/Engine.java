/*
 * Takes incoming messages, finds the process registered for each message's definition, and either
 * resumes a suspended execution of that process or creates a new one. The chosen execution is then
 * run as a task on a cached thread pool. Compilers are keyed by the extension their deployer
 * reports; compile() picks one from the file URL's extension and registers every process it
 * returns in the Registry. runningExecutions groups executions by process, is shared by all calls
 * to accept, and hands each execution its own list. Both accept overloads are synchronized, so
 * choosing and registering an execution happens for one message at a time, while the run itself
 * happens later on a pool thread.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.workflow.engine.compiler.AbstractCompiler;
import fr.belmerix.gind.workflow.engine.handler.GlobalInitializationHandler;
import fr.belmerix.gind.workflow.engine.message.Message;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;

public class Engine {

	/**
	 * The outer map is synchronized, but each per-process list is a plain ArrayList that is also
	 * given to its executions as the "runningExecutions" property.
	 */
	private Map<Process, List<Execution>> runningExecutions = Collections.synchronizedMap(new HashMap<Process, List<Execution>>());
	/**
	 * Threads are created as needed and reused, and each accepted message submits one task.
	 */
	private ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	private Registry registry = null;
	private ProcessFactory processFactory = null;
	/**
	 * Keyed by deployer extension; a later compiler with the same extension replaces an earlier
	 * one (see the constructor loop).
	 */
	private Map<String, AbstractCompiler> compilers = new HashMap<String, AbstractCompiler>();

	// Engine context informations
	private Map<String, Object> configuration = null;

	/**
	 * 
	 * @param extension
	 * @return
	 */
	public AbstractCompiler findCompiler(String extension) {
		// Returns null when no compiler is registered for that extension.
		return compilers.get(extension);
	}

	/**
	 * 
	 * @return
	 */
	public List<String> getExtensions() {
		// toArray copies the keys, so the list is a snapshot: it is fixed-size and does not follow
		// later changes to the compilers.
		return Arrays.asList(compilers.keySet().toArray(new String[] {}));
	}

	/**
	 * 
	 * @return
	 */
	public Map<Process, List<Execution>> getRunningExecutions() {
		// Returns the live shared map, not a copy.
		return runningExecutions;
	}

	/**
	 * 
	 * @param configuration
	 * @param compilers
	 */
	public Engine(Map<String, Object> configuration, AbstractCompiler... compilers) {
		// Stored as given; accept(Message) copies it into a new HashMap, so it must not be null
		// when that overload is used.
		this.configuration = configuration;
		this.registry = new Registry();
		this.processFactory = new ProcessFactory();
		if (compilers != null) {
			for (AbstractCompiler c : compilers) {
				this.compilers.put(c.getDeployer().getExtension(), c);
			}
		}
	}

	/**
	 * Compiles the given file with the compiler matching its extension and
	 * registers the resulting processes.
	 * 
	 * @param url
	 * @throws Exception if no compiler matches or compilation fails
	 * @return
	 */
	public Process[] compile(URL url, URL... otherFiles) throws Exception {
		// The extension is taken from the full URL string and must match the form returned by
		// getDeployer().getExtension().
		AbstractCompiler compiler = compilers.get(FileUtil.getExtension(url.toString()));
		if (compiler == null) {
			throw new Exception("Impossible to find compiler corresponding to extension: " + FileUtil.getExtension(url.toString()));
		}
		Process[] procs = compiler.compile(url, otherFiles);
		for (Process p : procs) {
			// Registry.addProcess maps each of the process's input message definitions to it; a
			// definition already held by another process now points to this one.
			getRegistry().addProcess(p);
		}
		return procs;
	}

	public ProcessFactory getProcessFactory() {
		return processFactory;
	}

	public Registry getRegistry() {
		return registry;
	}

	/**
	 * 
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public synchronized Execution accept(Message msg) throws Exception {
		// Copying keeps the per-message "soapHeader" entry out of the shared configuration. The
		// payload must be a DOM Document, or the cast throws.
		Map<String, Object> context = new HashMap<String, Object>(configuration);
		context.put("soapHeader", SOAPHandler.getHeaderMap((Document) msg.getPayload()));
		return accept(msg, context);
	}

	/**
	 * 
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public synchronized Execution accept(Message msg, Map<String, Object> context) throws Exception {
		Process process = getRegistry().findProcess(msg.getMessageDefinition());
		if (process == null) {
			throw new Exception("Impossible to find process correspondong to this message: " + msg);
		}
		// Picks the first SUSPENDED execution of this process in list order, whatever the message
		// contains; null means a new execution is made.
		Execution foundExecution = findValidExecution(process, msg);
		boolean created = false;
		if (foundExecution == null) {
			foundExecution = createExecution(process);
			// Handler lists from the context are applied only to new executions; a resumed one
			// keeps the handlers it already has.
			if (context.get("initializationHandlers") != null) {
				foundExecution.setGlobalInitializationHandlers((List<GlobalInitializationHandler>) context.get("initializationHandlers"));
			}
			if (context.get("terminaisonHandlers") != null) {
				foundExecution.setGlobalTerminaisonHandlers((List) context.get("terminaisonHandlers"));
			}
			created = true;
		}

		// Clears the start and end markers and replaces the context before the rerun, so a resumed
		// execution sees this message's context.
		foundExecution.startedExecution = null;
		foundExecution.endedExecution = null;
		foundExecution.setContext(context);
		foundExecution.bindMessageToVariable(process, msg);

		// The list is created on the process's first execution. The contains check keeps a resumed
		// execution from being listed twice.
		List<Execution> runningExecs = runningExecutions.get(process);
		if (runningExecs == null) {
			runningExecs = new ArrayList<Execution>();
			runningExecutions.put(process, runningExecs);
		}
		if (!runningExecs.contains(foundExecution)) {
			runningExecs.add(foundExecution);
		}
		foundExecution.setProperty("runningExecutions", runningExecs);

		// afterExecutionCreation runs on the caller's thread before the task is submitted, so an
		// exception thrown there reaches the caller of accept and nothing is run.
		if (created) {
			for (GlobalInitializationHandler initializationHandler : foundExecution.getGlobalInitializationHandlers()) {
				initializationHandler.afterExecutionCreation(foundExecution, msg);
			}
		}
		final Execution currentExecution = foundExecution;
		// The task may start after accept has returned. beforeExecutionStart runs on the pool
		// thread for every accepted message, whether the execution is new or resumed.
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (GlobalInitializationHandler initializationHandler : currentExecution.getGlobalInitializationHandlers()) {
						initializationHandler.beforeExecutionStart(currentExecution, msg);
					}

					// Under the two-argument overload the context may have no "soapHeader", and
					// the execution is then run threaded.
					SOAPHeader header = (SOAPHeader) context.get("soapHeader");
					boolean withoutThread = false;
					if (header != null) {
						// Boolean.valueOf(String) is true only for "true" in any case; a missing
						// header gives null and therefore false.
						withoutThread = Boolean
								.valueOf((String) header.getHeaders().get(new QName("http://fr.belmerix.gind/", "withoutThread")));
						System.out.println("withoutThread = " + withoutThread);
					}
					if (withoutThread) {
						currentExecution.runWithoutThread();
					} else {
						currentExecution.run();
					}

				} catch (Exception e) {
					e.printStackTrace();
					// A failure before the run, in a handler, leaves the execution CRASHED, as a
					// failure inside run() does.
					currentExecution.status = Execution.Status.CRASHED;
				}
			}
		});
		// Returned at once, while its status may still change on the pool thread.
		return currentExecution;
	}

	/**
	 * Finds the first suspended execution of the given process.
	 * 
	 * @param process
	 * @param msg
	 * @return
	 */
	private Execution findValidExecution(Process process, Message msg) {
		Execution foundExecution = null;
		if (runningExecutions.get(process) != null) {
			for (Execution execution : runningExecutions.get(process)) {
				if (execution.getStatus() == Execution.Status.SUSPENDED) {
					foundExecution = execution;
					break;
				}
			}
		}
		return foundExecution;
	}

	/**
	 * 
	 * @param process
	 * @return
	 * @throws Exception
	 */
	public Execution createExecution(Process process) throws Exception {
		// The name is the process name, a random UUID and "_main", for example
		// "order_<uuid>_main", so it is unique per execution.
		Execution exec = new Execution(process.getName() + "_" + UUID.randomUUID() + "_main");
		Transition mainTransition = getProcessFactory().createTransition(false, process, "mainTransition", null, process);
		// Incoming transitions are keyed by name, so each new execution replaces the previous
		// "mainTransition" on the process rather than adding another.
		process.addIncomingTransitions(mainTransition);
		exec.next(mainTransition);
		return exec;
	}

	/**
	 * @return the configuration
	 */
	public Map<String, Object> getConfiguration() {
		// The map passed to the constructor, not a copy.
		return this.configuration;
	}

}
