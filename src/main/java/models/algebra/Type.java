/*
 * A named type with an optional parent type, forming a chain that isAncestorOf walks upward.
 */
package models.algebra;

public class Type {
	private String typeName;
	private Type parentType;

	public Type(String typeName) {
		this(typeName, null);
	}

	public Type(String typeName, Type parentType) {
		this.typeName = typeName;
		this.parentType = parentType;
	}

	public String getTypeName() {
		return typeName;
	}

	/**
	 * True for the type itself and for every type below it.
	 */
	public boolean isAncestorOf(Type another) {
		// Types are compared by identity, so two Type objects with the same name are unrelated.
		for (Type t = another; t != null; t = t.parentType) {
			if (t == this) return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return typeName;
	}
}
