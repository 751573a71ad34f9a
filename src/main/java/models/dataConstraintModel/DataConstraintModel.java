/*
 * Holds the built-in types and the symbols whose calculators Term.reduce calls with
 * already-reduced arguments. A calculator returns null when its arguments are not values yet,
 * which leaves the term unreduced. Collection operations copy their input before changing it, so
 * the argument terms stay as they were. Numbers are parsed from Constant texts, and booleans are
 * the constants true and false.
 */
package models.dataConstraintModel;

import java.util.List;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Symbol;
import models.algebra.Type;

/**
 * The built-in types and symbols of the modelling language, with the calculations of the
 * symbols.
 */
public class DataConstraintModel {
	/**
	 * Type.isAncestorOf compares types by identity, so these shared instances are the ones to use.
	 * Constant.toString quotes constants whose type is named Str.
	 */
	public static final Type typeInt = new Type("Int");
	public static final Type typeFloat = new Type("Float");
	public static final Type typeString = new Type("Str");
	public static final Type typeBoolean = new Type("Bool");
	public static final Type typeList = new Type("List");
	public static final Type typeMap = new Type("Map");
	public static final Type typeJson = new Type("Json");

	/** The empty value: append, insert and addMember on nil start from an empty list, map or JSON. */
	public static final Symbol nil = new Symbol("nil", 0);

	/**
	 * Returns the chosen branch unchanged. The result type is null, so the type of a cond term
	 * comes only from the term's own type.
	 */
	public static final Symbol cond = new Symbol("cond", 3, null, args -> {
		if (isTrue(args.get(0))) return args.get(1);
		if (isFalse(args.get(0))) return args.get(2);
		return null;
	});

	/**
	 * A nil first argument starts an empty list: append(nil, 1) gives [1].
	 */
	public static final Symbol append = new Symbol("append", 2, typeList, args -> {
		ListTerm list = toList(args.get(0));
		if (list == null) return null;
		list.append(args.get(1));
		return list;
	});

	/**
	 * The index must parse as a whole number from 0 to size - 1: set([a, b], 1, c) gives [a, c].
	 */
	public static final Symbol set = new Symbol("set", 3, typeList, args -> {
		ListTerm list = toList(args.get(0));
		Integer index = toIndex(args.get(1), list);
		if (index == null) return null;
		list.getChildren().set(index, args.get(2));
		return list;
	});

	/**
	 * remove(nil, 0) gives no value, because nil becomes an empty list and 0 is not below its size
	 * 0.
	 */
	public static final Symbol remove = new Symbol("remove", 2, typeList, args -> {
		ListTerm list = toList(args.get(0));
		Integer index = toIndex(args.get(1), list);
		if (index == null) return null;
		// The int cast selects List.remove by index rather than removal of an Integer object.
		list.getChildren().remove((int) index);
		return list;
	});

	/**
	 * The key must be a Constant, and its text is the key. Inserting an existing key replaces its
	 * value in place.
	 */
	public static final Symbol insert = new Symbol("insert", 3, typeMap, args -> {
		MapTerm map = isNil(args.get(0)) ? new MapTerm() : args.get(0) instanceof MapTerm ? ((MapTerm) args.get(0)).clone() : null;
		if (map == null || !(args.get(1) instanceof Constant)) return null;
		map.insert((String) ((Constant) args.get(1)).getValue(), args.get(2));
		return map;
	});

	/**
	 * Unlike insert, a nil map gives no value here. Deleting a missing key returns an equal copy.
	 */
	public static final Symbol delete = new Symbol("delete", 2, typeMap, args -> {
		if (!(args.get(0) instanceof MapTerm) || !(args.get(1) instanceof Constant)) return null;
		MapTerm map = ((MapTerm) args.get(0)).clone();
		map.delete((String) ((Constant) args.get(1)).getValue());
		return map;
	});

	public static final Symbol addMember = new Symbol("addMember", 3, typeJson, args -> {
		JsonTerm json = isNil(args.get(0)) ? new JsonTerm() : args.get(0) instanceof JsonTerm ? ((JsonTerm) args.get(0)).clone() : null;
		if (json == null || !(args.get(1) instanceof Constant)) return null;
		json.addMember((String) ((Constant) args.get(1)).getValue(), args.get(2));
		return json;
	});

	public static final Symbol add = new Symbol("+", 2, null, args -> arithmetic(args, '+'));
	public static final Symbol sub = new Symbol("-", 2, null, args -> arithmetic(args, '-'));
	public static final Symbol mul = new Symbol("*", 2, null, args -> arithmetic(args, '*'));
	public static final Symbol div = new Symbol("/", 2, null, args -> arithmetic(args, '/'));
	/**
	 * Computes 0 - x, so -(5) gives the Int -5 and -(2.5) gives the Float -2.5. It shares its name
	 * with sub but differs in arity.
	 */
	public static final Symbol minus = new Symbol("-", 1, null, args -> arithmetic(List.of(new Constant("0", typeInt), args.get(0)), '-'));

	/**
	 * Compares constant texts, not numbers, so 1 == 1.0 gives false, while the order comparisons
	 * below parse numbers.
	 */
	public static final Symbol eq = new Symbol("==", 2, typeBoolean, args -> args.get(0) instanceof Constant && args.get(1) instanceof Constant
			? bool(args.get(0).equals(args.get(1))) : null);
	public static final Symbol neq = new Symbol("!=", 2, typeBoolean, args -> args.get(0) instanceof Constant && args.get(1) instanceof Constant
			? bool(!args.get(0).equals(args.get(1))) : null);
	/**
	 * Both sides are parsed as doubles, so 2 < 10 gives true, although text order would put 10
	 * first.
	 */
	public static final Symbol lt = new Symbol("<", 2, typeBoolean, args -> compare(args, c -> c < 0));
	public static final Symbol le = new Symbol("<=", 2, typeBoolean, args -> compare(args, c -> c <= 0));
	public static final Symbol gt = new Symbol(">", 2, typeBoolean, args -> compare(args, c -> c > 0));
	public static final Symbol ge = new Symbol(">=", 2, typeBoolean, args -> compare(args, c -> c >= 0));

	/**
	 * Both operands must already be true or false constants, and there is no short-circuit: false
	 * && x stays unreduced while x is not a value.
	 */
	public static final Symbol and = new Symbol("&&", 2, typeBoolean, args -> isBoolean(args.get(0)) && isBoolean(args.get(1))
			? bool(isTrue(args.get(0)) && isTrue(args.get(1))) : null);
	public static final Symbol or = new Symbol("||", 2, typeBoolean, args -> isBoolean(args.get(0)) && isBoolean(args.get(1))
			? bool(isTrue(args.get(0)) || isTrue(args.get(1))) : null);
	public static final Symbol neg = new Symbol("!", 1, typeBoolean, args -> isBoolean(args.get(0)) ? bool(isFalse(args.get(0))) : null);

	private static boolean isNil(Expression exp) {
		return exp instanceof Constant && ((Constant) exp).getSymbol().equals(nil);
	}

	private static boolean isTrue(Expression exp) {
		return exp instanceof Constant && "true".equals(((Constant) exp).getValue());
	}

	private static boolean isFalse(Expression exp) {
		return exp instanceof Constant && "false".equals(((Constant) exp).getValue());
	}

	private static boolean isBoolean(Expression exp) {
		return isTrue(exp) || isFalse(exp);
	}

	private static Constant bool(boolean value) {
		return new Constant(Boolean.toString(value), typeBoolean);
	}

	private static ListTerm toList(Expression exp) {
		// A ListTerm is cloned so that the argument is not changed; anything that is neither nil
		// nor a list gives null.
		if (isNil(exp)) return new ListTerm();
		return exp instanceof ListTerm ? ((ListTerm) exp).clone() : null;
	}

	private static Integer toIndex(Expression exp, ListTerm list) {
		Long index = toLong(exp);
		if (list == null || index == null || index < 0 || index >= list.size()) return null;
		return index.intValue();
	}

	private static Long toLong(Expression exp) {
		try {
			// parseLong rejects texts such as 2.5, which sends arithmetic to its double branch.
			return exp instanceof Constant ? Long.parseLong((String) ((Constant) exp).getValue()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Double toDouble(Expression exp) {
		try {
			return exp instanceof Constant ? Double.parseDouble((String) ((Constant) exp).getValue()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Integers give an Int result, other numbers a Float one; anything else gives no value.
	 */
	private static Expression arithmetic(List<Expression> args, char operator) {
		// Int results need both operands to be whole numbers: 7 / 2 gives the Int 3, while 7.0 / 2
		// gives the Float 3.5.
		Long l1 = toLong(args.get(0)), l2 = toLong(args.get(1));
		if (l1 != null && l2 != null) {
			switch (operator) {
			case '+': return new Constant(Long.toString(l1 + l2), typeInt);
			case '-': return new Constant(Long.toString(l1 - l2), typeInt);
			case '*': return new Constant(Long.toString(l1 * l2), typeInt);
			// Whole-number division by zero gives no value, leaving the term unreduced.
			default: return l2 == 0 ? null : new Constant(Long.toString(l1 / l2), typeInt);
			}
		}
		Double d1 = toDouble(args.get(0)), d2 = toDouble(args.get(1));
		if (d1 == null || d2 == null) return null;
		switch (operator) {
		case '+': return new Constant(Double.toString(d1 + d2), typeFloat);
		case '-': return new Constant(Double.toString(d1 - d2), typeFloat);
		case '*': return new Constant(Double.toString(d1 * d2), typeFloat);
		default: return new Constant(Double.toString(d1 / d2), typeFloat);
		}
	}

	private static Expression compare(List<Expression> args, java.util.function.IntPredicate test) {
		Double d1 = toDouble(args.get(0)), d2 = toDouble(args.get(1));
		if (d1 == null || d2 == null) return null;
		// Only the sign of Double.compare is tested: 3 and 3.0 compare as 0, so <= and >= give
		// true.
		return bool(test.test(Double.compare(d1, d2)));
	}
}
