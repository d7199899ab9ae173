package fr.belmerix.gind.workflow.engine.expression;

/**
 * Assignment handed to ExpressionEvaluator.affect: left as from, right as to.
 */
public class AssignementExpression {

	private Expression left;
	private Expression right;

	public AssignementExpression(Expression left, Expression right) {
		this.left = left;
		this.right = right;
	}

	public Expression getLeft() {
		return left;
	}

	public Expression getRight() {
		return right;
	}
}
