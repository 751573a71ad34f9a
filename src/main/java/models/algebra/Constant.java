package models.algebra;

/**
 * A value: a leaf term whose symbol is named by the value's text. Constants are equal when
 * their texts are. Strings print in double quotes, numbers and booleans bare.
 */
public class Constant extends Term {

	public Constant(String value) {
		this(value, null);
	}

	public Constant(String value, Type type) {
		super(new Symbol(value, 0), type);
	}

	public Object getValue() {
		return symbol.getName();
	}

	@Override
	public Constant clone() {
		return new Constant(symbol.getName(), type);
	}

	@Override
	public boolean equals(Object another) {
		return another instanceof Constant && symbol.equals(((Constant) another).symbol);
	}

	@Override
	public int hashCode() {
		return symbol.hashCode();
	}

	@Override
	public String toString() {
		if (type != null && type.getTypeName().equals("Str")) {
			return "\"" + symbol.getName().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return symbol.getName();
	}
}
