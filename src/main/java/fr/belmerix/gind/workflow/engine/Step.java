/*
 * Holds a set of transitions, each mapped to the node it leads to.
 */
package fr.belmerix.gind.workflow.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Step representation.
 */
public class Step {

	private Map<Transition, Node> nodes = new HashMap<Transition, Node>();

	/**
	 * Constructor.
	 * 
	 * @param transitions
	 */
	public Step(List<Transition> transitions) {
		// A transition with no outgoing node maps to null, and a transition given twice keeps one
		// entry.
		for (Transition t : transitions) {
			nodes.put(t, t.getOutgoingNode());
		}
	}

	/**
	 * @return the nodes
	 */
	public Map<Transition, Node> getNodes() {
		return nodes;
	}

	@Override
	public String toString() {
		return "Step [nodes=" + nodes + "]";
	}
}
