package fr.belmerix.gind.workflow.engine.expression;

/**
 * A condition, or one side of an assignment, that the ExpressionEvaluator understands.
 */
public interface Expression {
}
