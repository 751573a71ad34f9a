package models.dataConstraintModel;

import models.algebra.Expression;
import models.algebra.Symbol;

/**
 * A map from string keys to values, in insertion order. Maps share the representation of JSON
 * objects and print like them.
 */
public class MapTerm extends JsonTerm {
	private static final Symbol map = new Symbol("map", -1);

	public MapTerm() {
		super(map, DataConstraintModel.typeMap);
	}

	public void insert(String key, Expression value) {
		addMember(key, value);
	}

	public void delete(String key) {
		removeMember(key);
	}

	@Override
	public MapTerm clone() {
		MapTerm newTerm = new MapTerm();
		newTerm.keys.addAll(keys);
		copyChildrenTo(newTerm);
		return newTerm;
	}
}
