/*
 * Builds small terms from the binary symbols add and mul over constants and variables. It checks
 * that contains finds variables and whole subterms anywhere in a term, and that equals tells
 * variables, constants and terms apart.
 */
package tests;

import models.algebra.Constant;
import models.algebra.Symbol;
import models.algebra.Term;
import models.algebra.Variable;

import org.junit.Assert;
import org.junit.Test;

public class TermTest {

	@Test
	public void test() {
		Symbol add = new Symbol("add", 2);
		Symbol mul = new Symbol("mul", 2);
		Constant one = new Constant("1");
		Constant two = new Constant("2");
		Variable x = new Variable("x");
		Variable y = new Variable("y");
		Variable z = new Variable("z");
		
		Term t1 = new Term(add);
		t1.addChild(one);
		t1.addChild(x);
		
		Term t2 = new Term(mul);
		// t2 is mul(add(1, x), y), so x is found one level down through t1.
		t2.addChild(t1);
		t2.addChild(y);
		
		// t3 is a separate object built the same way as t1; t2.contains(t3) passing shows that
		// containment compares terms by structure, not by identity.
		Term t3 = new Term(add);
		t3.addChild(one);
		t3.addChild(x);
		
		Assert.assertTrue(t1.contains(x));
		Assert.assertFalse(t1.contains(y));
		Assert.assertTrue(t2.contains(x));
		Assert.assertTrue(t2.contains(y));
		Assert.assertTrue(t2.contains(t1));
		Assert.assertTrue(t2.contains(t3));
		Assert.assertFalse(t2.contains(z));
		Assert.assertFalse(t2.contains(two));
		
		Assert.assertTrue(one.equals(one));
		Assert.assertTrue(two.equals(two));
		Assert.assertTrue(x.equals(x));
		Assert.assertTrue(y.equals(y));
		Assert.assertFalse(x.equals(y));
		Assert.assertFalse(x.equals(one));
		Assert.assertFalse(t1.equals(x));
		
		// The terms are only printed; their string form is not asserted.
		System.out.println(t1);
		System.out.println(t2);
	}
}
