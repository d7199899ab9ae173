package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.expression.Expression;

import java.util.HashMap;
import java.util.Map;

/**
 * Choice node. It's split activity is the exclusive conditional behaviour. It
 * take a list of couple transition/condition, only on transition be elected.
 * Transition wich are outgoing the join activity have the associated
 * conditional behaviour.
 *
 */
public class ExclusiveConditionalBehaviour extends AbstractComplexBehaviour {

	/**
	 * HashMap iteration order is unspecified. When several conditions hold, which transition wins
	 * is not fixed.
	 */
	private Map<Expression, Transition> conditions = new HashMap<>();

	private Transition defaultTransition = null;

	/**
	 * @param conditions
	 * @param defaultTransition
	 */
	public ExclusiveConditionalBehaviour(Map<Expression, Transition> conditions, Transition defaultTransition) {
		super();
		// The given map is kept, not copied. addConditions writes into it, so it must be mutable.
		this.conditions = conditions;
		this.defaultTransition = defaultTransition;
	}

	public void addConditions(Map<Expression, Transition> transitions) {
		this.conditions.putAll(transitions);
	}

	public void setDefaultTransition(Transition defaultTransition) {
		this.defaultTransition = defaultTransition;
	}

	@Override
	protected void executeOnStarted(Execution execution) throws Exception {

		execution.setStatusActivity(this, Status.STARTED);

		// Get value of (aggregate) conditions
		Transition foundTransition = null;
		for (Map.Entry<Expression, Transition> entry : conditions.entrySet()) {
			if (((ScopeBehaviour) ((Scope) this.getNode().getParent()).getBehaviour())
					.getExpressionEvaluator().evaluateAsBoolean(execution, entry.getKey(), null)) {
				foundTransition = entry.getValue();
				break;
			}
		}

		// Trigger the elected transition
		if (foundTransition != null) {
			// Only the first holding condition is followed. The loop breaks at the first match.
			execution.next(foundTransition);
		} else {
			// If no condition found, default value
			execution.next(defaultTransition);
		}
		// ENDED is set in the same call, so the choice completes in one step and the next call
		// resets it through ENDED.
		execution.setStatusActivity(this, Status.ENDED);

	}

	/**
	 * Nothing to do when it's ended
	 */
	@Override
	protected void executeOnEnded(Execution execution) throws Exception {
		execution.setStatusActivity(this, Status.ENDED);
	}
}
