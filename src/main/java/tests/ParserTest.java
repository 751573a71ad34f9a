/*
 * Parses small models from text. Malformed models must raise the parser exception named after
 * their fault. A well-formed model with selectors, a sub channel, in/out/ref members and an init
 * block must give the expected input and ordinary channels, member roles, shared resource
 * hierarchies, operator precedence and initial states.
 */
package tests;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Term;
import models.algebra.Variable;
import models.dataConstraintModel.Channel;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.JsonTerm;
import models.dataConstraintModel.ListTerm;
import models.dataConstraintModel.ResourcePath;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;

import org.junit.Assert;
import org.junit.Test;

import parser.Parser;
import parser.exceptions.ExpectedAssignment;
import parser.exceptions.ExpectedChannel;
import parser.exceptions.ExpectedDoubleQuotation;
import parser.exceptions.ExpectedEquals;
import parser.exceptions.ExpectedRightBracket;
import parser.exceptions.ExpectedRightCurlyBracket;
import parser.exceptions.ExpectedStateTransition;
import parser.exceptions.WrongPathExpression;

public class ParserTest {

	/** Parses a model from its lines. */
	static DataTransferModel parse(String... lines) throws Exception {
		Parser.TokenStream stream = new Parser.TokenStream();
		for (String line: lines) {
			stream.addLine(line);
		}
		return new Parser(stream).doParse();
	}

	private static void assertFault(Class<? extends Exception> expected, String... lines) {
		try {
			parse(lines);
			Assert.fail("no " + expected.getSimpleName());
		} catch (Exception e) {
			Assert.assertEquals(expected, e.getClass());
		}
	}

	@Test
	public void testMalformedModels() {
		assertFault(ExpectedEquals.class, "channel A { out a(x:Int, set(y)) y }");
		assertFault(ExpectedDoubleQuotation.class, "channel A { out a(x:Json, set(y)) == {k: y} }");
		assertFault(ExpectedRightCurlyBracket.class, "channel A { out a(x:Int, set(y)) == y", "channel B { }");
		assertFault(ExpectedChannel.class, "chanel A { }");
		assertFault(ExpectedStateTransition.class, "channel A { out a == 1 }");
		assertFault(ExpectedRightBracket.class, "channel A { out a(x:Int, set(y)) == f(y, 2 }");
		assertFault(WrongPathExpression.class, "channel A { out a.(x:Int, set(y)) == y }");
		assertFault(ExpectedAssignment.class, "init { a = 1 }");
	}

	@Test
	public void testWellFormedModel() throws Exception {
		DataTransferModel model = parse(
				"// accounts, their log and a total",
				"channel CIO_Deposit(uid:Str) {",
				"  out accounts[uid].balance(b:Int, deposit(x:Int)) == b + x * 2",
				"}",
				"channel Sum {",
				"  in accounts[uid].balance(b1:Int, sum(v:Int, r:Int)) == v",
				"  ref rate(r:Int, sum(v, r)) == r",
				"  out total(t:Int, sum(v, r)) == t + v * r",
				"  sub Log(uid) {",
				"    out log(l:List, sum(v, r)) == append(l, {\"v\": v})",
				"  }",
				"}",
				"init {",
				"  rate := 2",
				"  log := []",
				"}");
		// CIO_Deposit reads nothing, so it is an input channel; Sum is an ordinary one.
		Assert.assertNull(model.getChannel("CIO_Deposit"));
		DataTransferChannel deposit = (DataTransferChannel) model.getInputChannel("CIO_Deposit");
		DataTransferChannel sum = (DataTransferChannel) model.getChannel("Sum");
		Assert.assertNull(model.getInputChannel("Sum"));
		Assert.assertEquals(1, model.getChannels().size());
		Assert.assertEquals(new Variable("uid"), deposit.getAllSelectorVariables().get(0));
		Assert.assertEquals(DataConstraintModel.typeString, deposit.getAllSelectorVariables().get(0).getType());

		Assert.assertEquals(1, sum.getInputChannelMembers().size());
		Assert.assertEquals("rate", sum.getReferenceChannelMembers().iterator().next().toString());
		Assert.assertEquals("total", sum.getOutputChannelMembers().iterator().next().toString());
		// Equal path texts share one hierarchy, which the typed current state declares an Int.
		ChannelMember written = deposit.getOutputChannelMembers().iterator().next();
		ChannelMember read = sum.getInputChannelMembers().iterator().next();
		Assert.assertSame(written.getResource().getResourceHierarchy(), read.getResource().getResourceHierarchy());
		Assert.assertEquals(DataConstraintModel.typeInt, read.getResource().getResourceHierarchy().getResourceStateType());

		// b + x * 2 is add(b, mul(x, 2)).
		Term mul = new Term(DataConstraintModel.mul);
		mul.addChild(new Variable("x"));
		mul.addChild(new Constant("2", DataConstraintModel.typeInt));
		Term add = new Term(DataConstraintModel.add);
		add.addChild(new Variable("b"));
		add.addChild(mul);
		Assert.assertEquals(add, written.getStateTransition().getNextStateExpression());

		// Log is Sum's child, not a channel of the model; its next state calls the built-in append.
		Channel log = sum.getChildren().iterator().next();
		Assert.assertEquals("Log", log.getChannelName());
		Assert.assertSame(sum, log.getParent());
		Assert.assertNull(model.getChannel("Log"));
		Term append = (Term) ((DataTransferChannel) log).getOutputChannelMembers().iterator().next()
				.getStateTransition().getNextStateExpression();
		Assert.assertSame(DataConstraintModel.append, append.getSymbol());
		Assert.assertTrue(append.getChild(1) instanceof JsonTerm);

		Expression rate = model.getInitialStates().get(new ResourcePath("rate"));
		Assert.assertEquals(new Constant("2", DataConstraintModel.typeInt), rate);
		Assert.assertTrue(model.getInitialStates().get(new ResourcePath("log")) instanceof ListTerm);
		Assert.assertTrue(model.getResourcePaths().contains(new ResourcePath("accounts")));
	}
}
