/*
 * Container behaviour for a scope or process node. It holds the node's variable definitions and
 * partners, its included nodes and transitions, and the initial transitions that start its
 * subgraph. The first call enters the scope and triggers the initial transitions. A later call,
 * made while the status is STARTED, leaves the scope and follows the node's outgoing transitions.
 * Variables and partners are resolved by walking up the chain of parent Scopes, and child
 * behaviours reach the evaluators set here through their parent scope.
 */
package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Node;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.expression.ExpressionEvaluator;
import fr.belmerix.gind.workflow.engine.partners.Partner;
import fr.belmerix.gind.workflow.engine.partners.PartnerEvaluator;
import fr.belmerix.gind.workflow.engine.variable.VariableDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scope node, can be a Scope or a Process
 *
 */
public class ScopeBehaviour extends AbstractComplexBehaviour {

	/**
	 * Only this scope's own definitions, keyed by name; a new definition with the same name
	 * replaces the old one.
	 */
	private final Map<String, VariableDefinition> variables = new HashMap<>();
	protected Map<String, Partner> partners = new HashMap<>();

	protected ExpressionEvaluator expressionEvaluator = null;
	protected PartnerEvaluator partnerEvaluator = null;

	private Map<String, Transition> initialTransitions = new HashMap<>();
	private Map<String, Transition> includedTransitions = new HashMap<>();
	private Map<String, Node> includedNodes = new HashMap<>();

	public void addInitialNode(Node... nodes) {
		for (Node n : nodes) {
			// setNode must run first, because the transition's source is this node cast to Scope.
			// Keys come from the target's name, so of two initial nodes with the same name only
			// the last transition is kept.
			this.initialTransitions.put("initialTransitionFor" + n.getName(),
					new Transition((Scope) this.getNode(), "initialTransitionFor" + n.getName(), null, n));
		}
	}

	public void addInitialTransition(Transition t) {
		this.initialTransitions.put(t.getName(), t);
	}

	public void addIncludedTransition(Transition t) {
		this.includedTransitions.put(t.getName(), t);
	}

	public void addIncludedNode(Node n) {
		this.includedNodes.put(n.getName(), n);
	}

	public Transition getInitialTransition(String name) {
		return this.initialTransitions.get(name);
	}

	public Transition getIncludedTransition(String name) {
		return this.includedTransitions.get(name);
	}

	public Node getIncludedNodes(String name) {
		return this.includedNodes.get(name);
	}

	public List<Transition> getInitialTransitions() {
		// A copy in HashMap iteration order, so the initial transitions have no guaranteed order.
		return new ArrayList<Transition>(this.initialTransitions.values());
	}

	/**
	 * Scope does nothing to execute, its contained nodes are directly executed by
	 * triggering the initial transitions of this scope node which are the start
	 * points of the subgraph node.
	 */
	@Override
	protected void executeOnStarted(Execution execution) throws Exception {
		// A Process node is the top level and is not entered as a scope; other scopes are entered
		// here and left in executeOnEnded.
		if (!(this.getNode() instanceof fr.belmerix.gind.workflow.engine.Process)) {
			execution.enterInScope(this);
		}
		// Set before the subgraph is triggered, so the next call on this behaviour takes the
		// executeOnEnded branch.
		execution.setStatusActivity(this, Status.STARTED);
		execution.next(getInitialTransitions());
	}

	/**
	 * Leave the scope and trigger the outgoing transitions of this node
	 */
	@Override
	protected void executeOnEnded(Execution execution) throws Exception {
		if (!(this.getNode() instanceof fr.belmerix.gind.workflow.engine.Process)) {
			execution.leaveScope(this);
		}
		execution.setStatusActivity(this, Status.ENDED);
		execution.next(getNode().getOutgoingTransitions());
	}

	/**
	 * Define variable on the nearest Scope that already holds its name. If not found, define on this scope
	 * 
	 * @param v
	 */
	public void addVariableDefinition(VariableDefinition v) {
		// Example: this scope B sits in A, inside process P, and only P defines x. The loop misses
		// B and A, finds x on P and stops, so the new definition replaces P's. If no scope defines
		// x, current runs past the top to null and the definition is stored on this scope.
		Scope current = (Scope) this.getNode();
		VariableDefinition existing = ((ScopeBehaviour) current.getBehaviour()).variables.get(v.getName());

		if (existing == null) {
			while (existing == null && current != null) {
				existing = ((ScopeBehaviour) current.getBehaviour()).variables.get(v.getName());
				if (existing == null) {
					current = (Scope) current.getParent();
				}
			}
		}

		if (current != null) {
			((ScopeBehaviour) current.getBehaviour()).variables.put(v.getName(), v);
		} else {
			this.variables.put(v.getName(), v);
		}
	}

	public VariableDefinition[] getVariablesDefinitions() {
		// Only this scope's own definitions; inherited ones are not included.
		return variables.values().toArray(new VariableDefinition[this.variables.values().size()]);
	}

	public VariableDefinition findVariableDefinition(String name) {
		// First check on itself
		VariableDefinition variable = this.variables.get(name);
		// Not found, Check on parent Scope
		if (variable == null) {
			// Every ancestor must be a Scope with a ScopeBehaviour. The walk stops at the first
			// match or when a parent is null, and returns null if no scope defines the name.
			Scope current = (Scope) this.getNode().getParent();
			while (variable == null && current != null) {
				variable = ((ScopeBehaviour) current.getBehaviour()).variables.get(name);
				current = (Scope) current.getParent();
			}
		}
		return variable;
	}

	// PARTNER PART
	public void addPartner(Partner p) {
		// Uses the same nearest-holder rule as addVariableDefinition, applied to partners by name.
		Scope current = (Scope) this.getNode();
		Partner existing = ((ScopeBehaviour) current.getBehaviour()).getPartners().get(p.getName());

		if (existing == null) {
			while (existing == null && current != null) {
				existing = ((ScopeBehaviour) current.getBehaviour()).getPartners().get(p.getName());
				if (existing == null) {
					current = (Scope) current.getParent();
				}
			}
		}

		if (current != null) {
			((ScopeBehaviour) current.getBehaviour()).getPartners().put(p.getName(), p);
		} else {
			this.getPartners().put(p.getName(), p);
		}
	}

	/**
	 * Returns the live map, so changes made by callers affect this scope directly.
	 */
	public Map<String, Partner> getPartners() {
		return partners;
	}

	public Partner findPartner(String partnerName) throws Exception {
		// First check on itself
		Partner partner = partners.get(partnerName);
		// Not found, Check on parent Scope
		if (partner == null) {
			Scope current = (Scope) this.getNode().getParent();
			while (partner == null && current != null) {
				partner = ((ScopeBehaviour) current.getBehaviour()).getPartners().get(partnerName);
				current = (Scope) current.getParent();
			}
		}
		return partner;
	}

	public final ExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public final void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public final PartnerEvaluator getPartnerEvaluator() {
		return partnerEvaluator;
	}

	public final void setPartnerEvaluator(PartnerEvaluator partnerEvaluator) {
		this.partnerEvaluator = partnerEvaluator;
	}

}
