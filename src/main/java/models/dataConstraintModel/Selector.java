package models.dataConstraintModel;

import models.algebra.Expression;

/**
 * A selector of a channel: the variable whose value picks one instance of the channel.
 */
public class Selector {
	private Expression expression;

	public Selector(Expression expression) {
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}

	@Override
	public boolean equals(Object another) {
		return another instanceof Selector && expression.equals(((Selector) another).expression);
	}

	@Override
	public int hashCode() {
		return expression.hashCode();
	}

	@Override
	public String toString() {
		return expression.toString();
	}
}
