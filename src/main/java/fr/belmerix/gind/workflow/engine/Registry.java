package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.message.MessageDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry in order to store and find processes.
 */
public class Registry {

	/**
	 * Holds one process per message definition. Registering another process with the same
	 * definition replaces the mapping.
	 */
	private Map<MessageDefinition, Process> registryMap = Collections.synchronizedMap(new HashMap<MessageDefinition, Process>());

	/**
	 * 
	 * @param process
	 */
	public void addProcess(Process process) {
		for (MessageDefinition key : process.getInputMessagesDefinitions().keySet()) {
			registryMap.put(key, process);
		}
	}

	/**
	 * 
	 * @param process
	 */
	public void removeProcess(Process process) {
		List<MessageDefinition> keysfound = new ArrayList<MessageDefinition>();
		// The lock is held while iterating the synchronized map's view. Keys are collected first
		// and removed afterwards so the map is not changed during iteration.
		synchronized (registryMap) {
			for (Map.Entry<MessageDefinition, Process> entry : registryMap.entrySet()) {
				if (entry.getValue() == process) {
					keysfound.add(entry.getKey());
				}
			}
		}
		for (MessageDefinition keyfound : keysfound) {
			registryMap.remove(keyfound);
		}
	}

	/**
	 * Find a processs based on messageDefinition.
	 * 
	 * @param key
	 * @return
	 */
	public Process findProcess(MessageDefinition key) {
		return registryMap.get(key);
	}

	/**
	 * 
	 * @param processName
	 * @return
	 */
	public Process findProcess(String processName) {
		// A process registered under several definitions is seen several times. The first one with
		// the name is returned, and null if none matches. The lock is held while iterating, as in
		// removeProcess.
		synchronized (registryMap) {
			for (Process process : registryMap.values()) {
				if (process.getName().equals(processName)) {
					return process;
				}
			}
		}
		return null;
	}
}
