package models.algebra;

import java.util.List;

/**
 * A function symbol. Symbols are equal when their names and arities are. A symbol may carry the
 * type of the values it gives and a calculation of its value from its arguments.
 */
public class Symbol {
	private String name;
	private int arity;
	private Type resultType;
	private Calculator calculator;

	public interface Calculator {
		/**
		 * @return the value, or null when the arguments are not values yet
		 */
		Expression calculate(List<Expression> args);
	}

	public Symbol(String name, int arity) {
		this(name, arity, null, null);
	}

	public Symbol(String name, int arity, Type resultType, Calculator calculator) {
		this.name = name;
		this.arity = arity;
		this.resultType = resultType;
		this.calculator = calculator;
	}

	public String getName() {
		return name;
	}

	public Type getResultType() {
		return resultType;
	}

	/**
	 * Runs the symbol's calculation.
	 * @return the value, or null when the symbol has none or the arguments are not values yet
	 */
	public Expression calculate(List<Expression> args) {
		if (calculator == null || (arity >= 0 && args.size() != arity)) return null;
		return calculator.calculate(args);
	}

	/**
	 * Operators such as + and == are printed between their arguments.
	 */
	public boolean isOperator() {
		return !name.isEmpty() && !Character.isJavaIdentifierStart(name.charAt(0));
	}

	@Override
	public boolean equals(Object another) {
		return another instanceof Symbol && name.equals(((Symbol) another).name)
				&& arity == ((Symbol) another).arity;
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + arity;
	}

	@Override
	public String toString() {
		return name;
	}
}
