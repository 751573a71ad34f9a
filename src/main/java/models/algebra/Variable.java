/*
 * A leaf expression standing for an unknown value. Because equality and hashing ignore the type,
 * Term.substitute and contains treat same-named variables of different types alike.
 */
package models.algebra;

import java.util.HashMap;

/**
 * A named variable. Variables are equal when their names are, whatever their types.
 */
public class Variable extends Expression {
	private String name;
	private Type type;

	public Variable(String name) {
		this(name, null);
	}

	public Variable(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	@Override
	public HashMap<Position, Variable> getVariables() {
		HashMap<Position, Variable> variables = new HashMap<>();
		// The empty position marks the variable itself; an enclosing Term prepends child indices.
		variables.put(new Position(), this);
		return variables;
	}

	@Override
	public boolean contains(Expression exp) {
		return equals(exp);
	}

	@Override
	public Expression unify(Expression another) {
		// Unifying binds the variable to a copy of the other side; null gives null.
		return another == null ? null : another.clone();
	}

	@Override
	public Variable clone() {
		return new Variable(name, type);
	}

	@Override
	public boolean equals(Object another) {
		return another instanceof Variable && name.equals(((Variable) another).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
