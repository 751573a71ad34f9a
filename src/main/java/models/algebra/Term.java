/*
 * Terms are trees of a symbol over child expressions. substitute and reduce work on deep copies
 * made by clone and leave the original unchanged, while unify matches two trees child by child.
 * getVariables records the child indices leading to each variable, and getSubTerm follows such
 * indices back down.
 */
package models.algebra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A symbol applied to child expressions, compared by structure.
 */
public class Term extends Expression {
	protected Symbol symbol;
	/**
	 * Order matters, because the positions from getVariables and getSubTerm index into this list.
	 */
	protected List<Expression> children = new ArrayList<>();
	protected Type type;

	public Term(Symbol symbol) {
		this(symbol, (Type) null);
	}

	public Term(Symbol symbol, Type type) {
		this.symbol = symbol;
		this.type = type;
	}

	public Term(Symbol symbol, List<Expression> children) {
		this(symbol);
		this.children.addAll(children);
	}

	public Symbol getSymbol() {
		return symbol;
	}

	/**
	 * @return the term's own type if it has one, else the type of its symbol's values
	 */
	public Type getType() {
		return type != null ? type : symbol.getResultType();
	}

	/**
	 * This is the live list, so changes made through it change this term.
	 */
	public List<Expression> getChildren() {
		return children;
	}

	public Expression getChild(int i) {
		return children.get(i);
	}

	public void addChild(Expression child) {
		children.add(child);
	}

	@Override
	public HashMap<Position, Variable> getVariables() {
		HashMap<Position, Variable> variables = new HashMap<>();
		for (int i = 0; i < children.size(); i++) {
			for (Map.Entry<Position, Variable> ent: children.get(i).getVariables().entrySet()) {
				Position pos = ent.getKey();
				// Prepends this child's index to the position the child reported; in f(g(a, x))
				// the variable x ends at [0, 1].
				pos.addHeadOrder(i);
				variables.put(pos, ent.getValue());
			}
		}
		return variables;
	}

	@Override
	public Expression getSubTerm(Position pos) {
		Expression subTerm = this;
		for (int order: pos.getOrders()) {
			// A path that goes below a leaf or past the last child gives null.
			if (!(subTerm instanceof Term) || order >= ((Term) subTerm).children.size()) return null;
			subTerm = ((Term) subTerm).children.get(order);
		}
		return subTerm;
	}

	@Override
	public boolean contains(Expression exp) {
		if (equals(exp)) return true;
		for (Expression child: children) {
			if (child.contains(exp)) return true;
		}
		return false;
	}

	/**
	 * @return a new term of the same class in which every occurrence of the variable is replaced
	 */
	public Term substitute(Variable variable, Expression value) {
		Term newTerm = clone();
		for (int i = 0; i < newTerm.children.size(); i++) {
			Expression child = newTerm.children.get(i);
			// Variables are matched by name only, and each occurrence gets its own copy of the
			// value.
			if (child.equals(variable)) {
				newTerm.children.set(i, value.clone());
			} else if (child instanceof Term) {
				newTerm.children.set(i, ((Term) child).substitute(variable, value));
			}
		}
		return newTerm;
	}

	/**
	 * Reduces the children, then applies the symbol's calculation when it gives a value.
	 */
	public Expression reduce() {
		Term newTerm = clone();
		for (int i = 0; i < newTerm.children.size(); i++) {
			Expression child = newTerm.children.get(i);
			if (child instanceof Term) {
				// Children are reduced first so that calculators see values: in +(1, *(2, 3)),
				// *(2, 3) becomes 6, then + gives 7.
				newTerm.children.set(i, ((Term) child).reduce());
			}
		}
		// When this is null, the copy with reduced children is returned instead.
		Expression value = symbol.calculate(newTerm.children);
		return value != null ? value : newTerm;
	}

	@Override
	public Expression unify(Expression another) {
		// A variable on the other side matches any term and gives a copy of this one.
		if (another instanceof Variable) return clone();
		if (!(another instanceof Term)) return null;
		Term anotherTerm = (Term) another;
		if (!symbol.equals(anotherTerm.symbol) || children.size() != anotherTerm.children.size()) return null;
		Term unified = clone();
		for (int i = 0; i < children.size(); i++) {
			Expression child = children.get(i).unify(anotherTerm.children.get(i));
			if (child == null) return null;
			unified.children.set(i, child);
		}
		return unified;
	}

	@Override
	public Term clone() {
		// Builds a plain Term, so each subclass needs its own clone to keep its class.
		Term newTerm = new Term(symbol, type);
		copyChildrenTo(newTerm);
		return newTerm;
	}

	protected void copyChildrenTo(Term newTerm) {
		for (Expression child: children) {
			newTerm.children.add(child.clone());
		}
	}

	@Override
	public boolean equals(Object another) {
		// The classes must match exactly, so a Term never equals a subclass instance with the same
		// symbol and children.
		if (another == null || another.getClass() != getClass()) return false;
		Term anotherTerm = (Term) another;
		return symbol.equals(anotherTerm.symbol) && children.equals(anotherTerm.children);
	}

	@Override
	public int hashCode() {
		return symbol.hashCode() * 31 + children.hashCode();
	}

	@Override
	public String toString() {
		// Two-argument operators print infix in parentheses, as (a + b); one-argument operators
		// print as a prefix, as -x.
		if (symbol.isOperator() && children.size() == 2) {
			return "(" + children.get(0) + " " + symbol + " " + children.get(1) + ")";
		}
		if (symbol.isOperator() && children.size() == 1) {
			return symbol.toString() + children.get(0);
		}
		StringBuilder str = new StringBuilder(symbol + "(");
		for (int i = 0; i < children.size(); i++) {
			str.append(i > 0 ? ", " : "").append(children.get(i));
		}
		return str.append(")").toString();
	}
}
