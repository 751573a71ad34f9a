/*
 * Checks the rules of the term algebra that TermTest does not reach: unification binds variables
 * on either side and fails on different symbols or constants; substitution replaces every
 * occurrence of a variable; reduction calculates the built-in symbols once their arguments are
 * values and keeps other terms with reduced children.
 */
package tests;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Symbol;
import models.algebra.Term;
import models.algebra.Variable;
import models.dataConstraintModel.DataConstraintModel;

import org.junit.Assert;
import org.junit.Test;

public class UnifyAndReduceTest {
	private static final Symbol sync = new Symbol("sync", 2);

	private static Term term(Symbol symbol, Expression... children) {
		Term term = new Term(symbol);
		for (Expression child: children) {
			term.addChild(child);
		}
		return term;
	}

	private static Constant str(String value) {
		return new Constant(value, DataConstraintModel.typeString);
	}

	@Test
	public void testUnify() {
		Term left = term(sync, str("A"), new Variable("add2"));
		Term right = term(sync, new Variable("cid2"), str("Osaka"));
		Assert.assertEquals("sync(\"A\", \"Osaka\")", left.unify(right).toString());
		Assert.assertEquals(left.unify(right), right.unify(left));
		Assert.assertNull(left.unify(term(sync, str("B"), new Variable("x"))));
		Assert.assertNull(left.unify(term(new Symbol("other", 2), str("A"), str("Osaka"))));
	}

	@Test
	public void testSubstituteAndReduce() {
		Variable x = new Variable("x");
		Variable y = new Variable("y");
		// (x + 1) * x + y
		Term exp = term(DataConstraintModel.add,
				term(DataConstraintModel.mul, term(DataConstraintModel.add, x, new Constant("1", DataConstraintModel.typeInt)), x), y);
		Term substituted = exp.substitute(x, new Constant("2", DataConstraintModel.typeInt));
		Assert.assertFalse(substituted.contains(x));
		Assert.assertTrue(exp.contains(x));
		Assert.assertEquals("(6 + y)", substituted.reduce().toString());
		Assert.assertEquals("7", substituted.substitute(y, new Constant("1")).reduce().toString());
		// A symbol without a calculation keeps its term, with the children reduced.
		Term f = term(new Symbol("f", 2), term(DataConstraintModel.sub, new Constant("5"), new Constant("2")), y);
		Assert.assertEquals("f(3, y)", f.reduce().toString());
		// Built-in collections start from nil.
		Term json = term(DataConstraintModel.addMember, new Constant("nil"), str("k"), str("v"));
		Assert.assertEquals("{\"k\": \"v\"}", json.reduce().toString());
		Term list = term(DataConstraintModel.append, term(DataConstraintModel.append, new Constant("nil"), x), y);
		Assert.assertEquals("[x, y]", list.reduce().toString());
	}
}
