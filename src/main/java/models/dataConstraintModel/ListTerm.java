/*
 * An ordered list term whose elements are its children. The list symbols in DataConstraintModel
 * clone a ListTerm before calling append or changing its children.
 */
package models.dataConstraintModel;

import models.algebra.Expression;
import models.algebra.Symbol;
import models.algebra.Term;

/**
 * A list of values, printed as [a, b].
 */
public class ListTerm extends Term {
	private static final Symbol list = new Symbol("list", -1);

	public ListTerm() {
		super(list, DataConstraintModel.typeList);
	}

	public int size() {
		return children.size();
	}

	public Expression get(int index) {
		return children.get(index);
	}

	public void append(Expression element) {
		children.add(element);
	}

	@Override
	public ListTerm clone() {
		ListTerm newTerm = new ListTerm();
		copyChildrenTo(newTerm);
		return newTerm;
	}

	@Override
	public String toString() {
		return children.toString();
	}
}
