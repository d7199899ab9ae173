/*
 * A node with a ScopeBehaviour that holds child nodes by name and can walk up its parents to reach
 * its Process.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;

public class Scope extends Node {

	public Scope(Scope parentScope, String name) {
		super(parentScope, name, new ScopeBehaviour());
	}

	public void addChildNodes(Node... nodes) {
		for (Node n : nodes) {
			childNodes.put(n.getName(), n);
			// The check stops setParent from being called again on a node already attached here.
			if (n.getParent() != this) {
				n.setParent(this);
			}

		}
	}

	public void removeChildNode(String name) {
		childNodes.remove(name);
	}

	/**
	 * Walks up the parents to find the enclosing process.
	 * 
	 * @return
	 */
	public Process getProcess() {
		Scope current = this;
		while (current != null) {
			if (current instanceof Process) {
				return (Process) current;
			}
			// Each parent must be a Scope, or the cast throws; null is returned when no Process
			// lies above.
			current = (Scope) current.getParent();
		}
		return null;
	}
}
