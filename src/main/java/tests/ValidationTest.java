/*
 * Runs the update-conflict check on models parsed from text. One input reaching a resource along
 * two chains of channels (a diamond, or through an ancestor and a descendant of the written
 * resource) is a conflict; chains that meet only through a reference member are not.
 */
package tests;

import algorithms.Validation;

import org.junit.Assert;
import org.junit.Test;

public class ValidationTest {

	@Test
	public void testConflict() throws Exception {
		// a feeds b and c, and d reads both: d is reached along CIO, B, D and along CIO, C, D.
		Assert.assertFalse(Validation.checkUpdateConflict(ParserTest.parse(
				"channel CIO { out a(x:Int, set(y:Int)) == y }",
				"channel B { in a(x1:Int, f(y:Int)) == y  out b(x2:Int, f(y)) == y }",
				"channel C { in a(x1:Int, g(y:Int)) == y  out c(x2:Int, g(y)) == y }",
				"channel D { in b(x1:Int, h(y:Int)) == y  in c(x2:Int, h(y)) == y  out d(x3:Int, h(y)) == y }")));
		// A channel on an entry and one on the whole map both write sum.
		Assert.assertFalse(Validation.checkUpdateConflict(ParserTest.parse(
				"channel CIO { out accounts(db:Map, open(k:Str)) == insert(db, k, 0) }",
				"channel E(k:Str) { in accounts[k](x1:Int, e(y:Int)) == y  out sum(s:Int, e(y)) == s + y }",
				"channel M { in accounts(x1:Map, m(y:Map)) == y  out sum(s:Int, m(y)) == 0 }")));
	}

	@Test
	public void testNoConflictThroughReference() throws Exception {
		Assert.assertTrue(Validation.checkUpdateConflict(ParserTest.parse(
				"channel CIO { out a(x:Int, set(y:Int)) == y }",
				"channel B { in a(x1:Int, f(y:Int)) == y  out b(x2:Int, f(y)) == y }",
				"channel C { in a(x1:Int, g(y:Int)) == y  out c(x2:Int, g(y)) == y }",
				"channel D { in b(x1:Int, h(y:Int, z:Int)) == y  ref c(z:Int, h(y, z)) == z  out d(x3:Int, h(y, z)) == y + z }")));
	}
}
