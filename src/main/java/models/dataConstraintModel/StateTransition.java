package models.dataConstraintModel;

import models.algebra.Expression;

/**
 * How a channel member's resource changes: from its current state expression, on a message, to
 * its next state expression.
 */
public class StateTransition {
	private Expression curStateExpression;
	private Expression messageExpression;
	private Expression nextStateExpression;

	public Expression getCurStateExpression() {
		return curStateExpression;
	}

	public void setCurStateExpression(Expression curStateExpression) {
		this.curStateExpression = curStateExpression;
	}

	public Expression getMessageExpression() {
		return messageExpression;
	}

	public void setMessageExpression(Expression messageExpression) {
		this.messageExpression = messageExpression;
	}

	public Expression getNextStateExpression() {
		return nextStateExpression;
	}

	public void setNextStateExpression(Expression nextStateExpression) {
		this.nextStateExpression = nextStateExpression;
	}
}
