/*
 * A JSON object keeps keys and children as parallel lists, where the key at index i names child i.
 * addMember and removeMember therefore always change both lists together. Equality, hashing and
 * unification require the same keys in the same order as well as equal values.
 */
package models.dataConstraintModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import models.algebra.Expression;
import models.algebra.Symbol;
import models.algebra.Term;
import models.algebra.Type;

/**
 * A JSON object: members by name, in insertion order. Printed as {"name": value}.
 */
public class JsonTerm extends Term {
	private static final Symbol json = new Symbol("json", -1);
	protected List<String> keys = new ArrayList<>();

	public JsonTerm() {
		this(json, DataConstraintModel.typeJson);
	}

	protected JsonTerm(Symbol symbol, Type type) {
		super(symbol, type);
	}

	public void addMember(String key, Expression value) {
		int index = keys.indexOf(key);
		// An existing key keeps its position, and only its value changes.
		if (index >= 0) {
			children.set(index, value);
		} else {
			keys.add(key);
			children.add(value);
		}
	}

	public Set<String> keySet() {
		// Returns a copy, so changing the returned set leaves the members as they are.
		return new LinkedHashSet<>(keys);
	}

	/**
	 * @return the member's value, or null when there is no such member
	 */
	public Expression get(String key) {
		int index = keys.indexOf(key);
		return index >= 0 ? children.get(index) : null;
	}

	protected void removeMember(String key) {
		int index = keys.indexOf(key);
		if (index >= 0) {
			keys.remove(index);
			children.remove(index);
		}
	}

	@Override
	public Expression unify(Expression another) {
		// Keys must match in order before values are unified by position, so {a: 1, b: 2} and {b:
		// 2, a: 1} do not unify.
		if (another instanceof JsonTerm && !keys.equals(((JsonTerm) another).keys)) return null;
		return super.unify(another);
	}

	@Override
	public JsonTerm clone() {
		JsonTerm newTerm = new JsonTerm();
		newTerm.keys.addAll(keys);
		copyChildrenTo(newTerm);
		return newTerm;
	}

	@Override
	public boolean equals(Object another) {
		// super.equals has already required the same class, so this cast cannot fail.
		return super.equals(another) && keys.equals(((JsonTerm) another).keys);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + keys.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			str.append(i > 0 ? ", " : "").append("\"").append(keys.get(i)).append("\": ").append(children.get(i));
		}
		return str.append("}").toString();
	}
}
