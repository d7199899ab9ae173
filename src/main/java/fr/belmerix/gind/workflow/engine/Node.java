/*
 * A workflow graph vertex with a name, a behaviour, incoming and outgoing transitions keyed by
 * name, child nodes and a parent. setParent links a node into its parent's ScopeBehaviour and
 * child map, and marks it as an initial node there when flagged. execute hands the work to the
 * behaviour, and isAfter walks the graph backward through incoming transitions.
 */
package fr.belmerix.gind.workflow.engine;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.workflow.engine.behaviours.AbstractBehaviour;
import fr.belmerix.gind.workflow.engine.behaviours.ScopeBehaviour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node representation.
 */
public class Node {

	private String name = null;
	public AbstractBehaviour behaviour = null;
	/**
	 * Both transition maps are keyed by transition name, so adding a transition with a name
	 * already present replaces the old one.
	 */
	public Map<String, Transition> incommingTransitions = Collections.synchronizedMap(new HashMap<String, Transition>());
	public Map<String, Transition> outgoingTransitions = Collections.synchronizedMap(new HashMap<String, Transition>());
	public Map<String, Node> childNodes = Collections.synchronizedMap(new HashMap<String, Node>());
	public Node parent = null;
	private AbstractJaxbObject model = null;
	/**
	 * Read only in setParent, so it must be set before the parent is; the four-argument
	 * constructor does this.
	 */
	private boolean isInitialNode = false;

	/**
	 * Constructor.
	 * 
	 * @param scope
	 * @param name
	 * @param behaviour
	 * @param initialNode
	 */
	public Node(Scope scope, String name, AbstractBehaviour behaviour, boolean initialNode) {
		// The scope argument is not stored, so a node is attached only through a later setParent
		// or addChildNodes.
		this(scope, name, behaviour);
		isInitialNode = initialNode;
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 */
	public Node(Scope scope, String name, AbstractBehaviour behaviour) {
		this.name = name;
		this.behaviour = behaviour;
		// Back-link so that the behaviour can reach its node.
		if (this.behaviour != null) {
			this.behaviour.setNode(this);
		}
	}

	public AbstractJaxbObject getModel() {
		return model;
	}

	public void setModel(AbstractJaxbObject model) {
		this.model = model;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the parent
	 */
	public Node getParent() {
		return parent;
	}

	/**
	 * @param parent the parent to set
	 */
	public void setParent(Node parent) {
		assert (this.parent == null) : "Parent must be set only one time!!!";
		assert !(this.parent instanceof Process) : "Parent cannot be a process!!!";
		this.parent = parent;
		// The parent's behaviour must be a ScopeBehaviour, or the cast throws ClassCastException.
		if (parent != null) {
			((ScopeBehaviour) parent.getBehaviour()).addIncludedNode(this);
			// Scope.addChildNodes sees that this node's parent is already set and does not call
			// setParent again, so there is no recursion.
			if (parent instanceof Scope) {
				((Scope) parent).addChildNodes(this);
				if (isInitialNode) {
					((ScopeBehaviour) parent.getBehaviour()).addInitialNode(this);
				}
			}
		}
	}

	public boolean hasParent() {
		return getParent() != null;
	}

	/**
	 * @return the behaviour
	 */
	public AbstractBehaviour getBehaviour() {
		return behaviour;
	}

	/**
	 * @param behaviour the behaviour to set
	 */
	public void setBehaviour(AbstractBehaviour behaviour) {
		this.behaviour = behaviour;
		if (this.behaviour != null) {
			this.behaviour.setNode(this);
		}
	}

	public void addIncomingTransitions(Transition t) {
		this.incommingTransitions.put(t.getName(), t);
	}

	public void removeIncomingTransitions(String name) {
		this.incommingTransitions.remove(name);
	}

	public List<Transition> getIncomingTransitions() {
		// Returns a copy, so callers can iterate while the map changes.
		return new ArrayList<Transition>(incommingTransitions.values());
	}

	public void addOutgoingTransitions(Transition t) {
		this.outgoingTransitions.put(t.getName(), t);
	}

	public void removeOutgoingTransitions(String name) {
		this.outgoingTransitions.remove(name);
	}

	public List<Transition> getOutgoingTransitions() {
		return new ArrayList<Transition>(outgoingTransitions.values());
	}

	/**
	 * 
	 * @param execution
	 * @throws Exception
	 */
	public synchronized void execute(Execution execution) throws Exception {
		// Synchronized on the node, so only one execution at a time runs this node's behaviour.
		behaviour.execute(execution);
	}

	@Override
	public String toString() {
		return "Node [name=" + name + ", behaviour=" + behaviour + "]";
	}

	/**
	 * Is this node after the given node.
	 * 
	 * @param node
	 * @return
	 */
	public boolean isAfter(Node node) {
		// True when the given node reaches this one through incoming transitions. For A→B→C,
		// C.isAfter(A) finds B on C's incoming side, then A on B's, and returns true.
		return isAfter(node, new HashSet<Node>());
	}

	private boolean isAfter(Node node, Set<Node> visited) {
		// Walks back through every incoming transition, each node once so that a loop ends. A
		// transition with no incoming node is passed over.
		for (Transition t : getIncomingTransitions()) {
			if (t.getIncomingNode() == node) {
				return true;
			} else if (t.getIncomingNode() != null && visited.add(t.getIncomingNode()) && t.getIncomingNode().isAfter(node, visited)) {
				return true;
			}
		}
		return false;
	}

}
