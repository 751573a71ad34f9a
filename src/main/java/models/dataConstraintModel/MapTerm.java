package models.dataConstraintModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import models.algebra.Expression;
import models.algebra.Symbol;
import models.algebra.Term;

/**
 * A map from string keys to values, in insertion order. Printed like a JSON object.
 */
public class MapTerm extends Term {
	private static final Symbol map = new Symbol("map", -1);
	private List<String> keys = new ArrayList<>();

	public MapTerm() {
		super(map, DataConstraintModel.typeMap);
	}

	public void insert(String key, Expression value) {
		int index = keys.indexOf(key);
		if (index >= 0) {
			children.set(index, value);
		} else {
			keys.add(key);
			children.add(value);
		}
	}

	public void delete(String key) {
		int index = keys.indexOf(key);
		if (index >= 0) {
			keys.remove(index);
			children.remove(index);
		}
	}

	public Set<String> keySet() {
		return new LinkedHashSet<>(keys);
	}

	/**
	 * @return the value under the key, or null when there is none
	 */
	public Expression get(String key) {
		int index = keys.indexOf(key);
		return index >= 0 ? children.get(index) : null;
	}

	@Override
	public Expression unify(Expression another) {
		if (another instanceof MapTerm && !keys.equals(((MapTerm) another).keys)) return null;
		return super.unify(another);
	}

	@Override
	public MapTerm clone() {
		MapTerm newTerm = new MapTerm();
		newTerm.keys.addAll(keys);
		copyChildrenTo(newTerm);
		return newTerm;
	}

	@Override
	public boolean equals(Object another) {
		return super.equals(another) && keys.equals(((MapTerm) another).keys);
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
