package fr.belmerix.gind.workflow.engine.behaviours;

import fr.belmerix.gind.workflow.engine.Execution;
import fr.belmerix.gind.workflow.engine.Scope;
import fr.belmerix.gind.workflow.engine.Transition;
import fr.belmerix.gind.workflow.engine.expression.Expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Choice node. It's split activity is the inclusive conditional behaviour. It
 * take a list of couple transition/condition, every transition whose condition
 * holds is elected. Transition wich are outgoing the join activity have the
 * associated conditional behaviour.
 *
 */
public class InclusiveConditionalBehaviour extends AbstractComplexBehaviour {

	/**
	 * HashMap iteration order is unspecified, so elected transitions are passed on in no fixed
	 * order.
	 */
	private Map<Expression, Transition> conditions = new HashMap<>();

	private Transition defaultTransition = null;

	/**
	 * @param conditions
	 * @param defaultTransition
	 */
	public InclusiveConditionalBehaviour(Map<Expression, Transition> conditions, Transition defaultTransition) {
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
		List<Transition> foundTransitions = new ArrayList<>();
		for (Map.Entry<Expression, Transition> entry : conditions.entrySet()) {
			if (((ScopeBehaviour) ((Scope) this.getNode().getParent()).getBehaviour())
					.getExpressionEvaluator().evaluateAsBoolean(execution, entry.getKey(), null)) {
				// Every holding condition adds its transition. With none holding, only the default
				// is followed.
				foundTransitions.add(entry.getValue());
			}
		}

		// Trigger the elected transitions
		if (!foundTransitions.isEmpty()) {
			execution.next(foundTransitions);
		} else {
			// If no condition found, default value
			execution.next(defaultTransition);
		}
		// ENDED is set in the same call, so the choice completes in one step.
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
