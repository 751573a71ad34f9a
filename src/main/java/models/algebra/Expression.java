package models.algebra;

import java.util.HashMap;

public abstract class Expression implements Cloneable {

	/**
	 * Every occurrence of a variable in this expression, with its position.
	 */
	public abstract HashMap<Position, Variable> getVariables();

	public abstract boolean contains(Expression exp);

	/**
	 * Makes this expression and another equal by binding variables on either side.
	 * @return the unified expression, or null when the two cannot be made equal
	 */
	public abstract Expression unify(Expression another);

	public Expression getSubTerm(Position pos) {
		return pos.getOrders().isEmpty() ? this : null;
	}

	@Override
	public abstract Expression clone();
}
