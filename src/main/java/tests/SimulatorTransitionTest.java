/*
 * Simulates small models parsed from text. Input events apply list (append, remove), map
 * (insert, delete), JSON and cond next states; a value propagates through two channels in one
 * transition; a sub channel gives one child event per descendant resource; a message that does
 * not match its channel is refused with InvalidMessage, and a next state that does not reduce to a
 * value with ValueUndefined. A new list or map state built by adding to the current one starts
 * from its elements.
 */
package tests;

import java.util.List;
import java.util.Map.Entry;

import models.algebra.Expression;
import models.algebra.InvalidMessage;
import models.algebra.Term;
import models.algebra.ValueUndefined;
import models.algebra.Variable;
import models.dataConstraintModel.ResourcePath;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;

import org.junit.Assert;
import org.junit.Test;

import parser.Parser;
import simulator.Event;
import simulator.ResourceIdentifier;
import simulator.Simulator;
import simulator.SystemState;
import simulator.states.ResourceState;

public class SimulatorTransitionTest {

	/**
	 * Runs init right after parsing, so the current state exists before send reads it.
	 */
	private static Simulator simulate(String... lines) throws Exception {
		Simulator simulator = new Simulator(ParserTest.parse(lines));
		simulator.init();
		return simulator;
	}

	/** Sends a message on an input channel to the resource of its output member. */
	static void send(Simulator simulator, String channelName, String message) throws Exception {
		DataTransferChannel channel = (DataTransferChannel) simulator.getModel().getInputChannel(channelName);
		// Only the first output resource is used, so each channel sent on here writes a single
		// resource.
		ResourcePath path = channel.getOutputResources().iterator().next();
		// The event targets that path's resource in the current state, and its message is parsed
		// from text such as addItem(1).
		simulator.transition(new Event(channel, term(message), path,
				simulator.getCurState().getResource(ResourceIdentifier.createFrom(path))));
	}

	private static Expression term(String text) throws Exception {
		Parser.TokenStream stream = new Parser.TokenStream();
		stream.addLine(text);
		// Reads one term from the single line, against a fresh empty model.
		return new Parser(stream).parseTerm(stream, new DataTransferModel());
	}

	private static String valueOf(Simulator simulator, String resource) {
		// The resource is named in path syntax, such as entries["a"] for one map entry, and the
		// check compares the printed value.
		return simulator.getCurState().getResource(resource).getState().getValue().toString();
	}

	@Test
	public void testNextStates() throws Exception {
		Simulator simulator = simulate(
				"channel AddItem { out items(l:List, addItem(x:Int)) == append(l, x) }",
				"channel RemoveItem { out items(l:List, removeItem(i:Int)) == remove(l, i) }",
				"channel Put { out entries(m:Map, put(k:Str, v:Int)) == insert(m, k, v) }",
				"channel Drop { out entries(m:Map, drop(k:Str)) == delete(m, k) }",
				"channel SetProfile { out profile(p:Json, setProfile(n:Str)) == {\"name\": n, \"age\": 3} }",
				"channel Bump { out level(v:Int, bump(d:Int)) == cond(v + d > 10, 10, v + d) }");
		send(simulator, "AddItem", "addItem(1)");
		send(simulator, "AddItem", "addItem(2)");
		send(simulator, "AddItem", "addItem(3)");
		// Appending 1, 2 and 3 gives [1, 2, 3]; removing index 0 leaves [2, 3], so indices count
		// from zero.
		send(simulator, "RemoveItem", "removeItem(0)");
		Assert.assertEquals("[2, 3]", valueOf(simulator, "items"));
		// The list resource gets one child resource per element.
		Assert.assertEquals(2, simulator.getCurState().getResource("items").getChildren().size());
		send(simulator, "Put", "put(\"a\", 1)");
		send(simulator, "Put", "put(\"b\", 2)");
		// Inserting key a again replaces 1 by 5 instead of adding an entry; dropping b then leaves
		// only a.
		send(simulator, "Put", "put(\"a\", 5)");
		send(simulator, "Drop", "drop(\"b\")");
		Assert.assertEquals("{\"a\": 5}", valueOf(simulator, "entries"));
		// Each map entry is also a resource of its own, addressed by its key.
		Assert.assertEquals("5", valueOf(simulator, "entries[\"a\"]"));
		send(simulator, "SetProfile", "setProfile(\"Ann\")");
		Assert.assertEquals("{\"name\": \"Ann\", \"age\": 3}", valueOf(simulator, "profile"));
		send(simulator, "Bump", "bump(4)");
		send(simulator, "Bump", "bump(4)");
		Assert.assertEquals("8", valueOf(simulator, "level"));
		// cond caps the level: 0 + 4 = 4, then 8, then 8 + 4 = 12 exceeds 10, so the level becomes
		// 10.
		send(simulator, "Bump", "bump(4)");
		Assert.assertEquals("10", valueOf(simulator, "level"));
	}

	@Test
	public void testNewStateFromCurrentState() throws Exception {
		// A list or map state built by adding to the current one starts from its elements.
		Entry<ResourceState, List<ResourceIdentifier>> created = new SystemState().createResourceState(
				ResourceIdentifier.createFrom(new ResourcePath("h")), new Variable("l"), term("[1, 2]"), term("append(append(l, 3), 4)"));
		// With l standing for [1, 2], append(append(l, 3), 4) keeps both elements and adds 3, then
		// 4.
		Assert.assertEquals("[1, 2, 3, 4]", created.getKey().getValue().toString());
		// The current map {a: 1} comes from reducing insert(nil, ...); inserting b and then c
		// extends it in that order.
		created = new SystemState().createResourceState(ResourceIdentifier.createFrom(new ResourcePath("m")), new Variable("m"),
				((Term) term("insert(nil, \"a\", 1)")).reduce(), term("insert(insert(m, \"b\", 2), \"c\", 3)"));
		Assert.assertEquals("{\"a\": 1, \"b\": 2, \"c\": 3}", created.getKey().getValue().toString());
	}

	@Test
	public void testPropagationThroughTwoChannels() throws Exception {
		Simulator simulator = simulate(
				"channel SetPrice { out price(p:Int, setPrice(x:Int)) == x }",
				"channel Tax { in price(p1:Int, tax(p2:Int)) == p2  out tax(t:Int, tax(p2)) == p2 / 10 }",
				"channel Total { in tax(t1:Int, total(t2:Int)) == t2  out total(s:Int, total(t2)) == s + t2 }");
		send(simulator, "SetPrice", "setPrice(200)");
		// Price 200 gives tax 200 / 10 = 20 and total 0 + 20. Price 100 then gives tax 10 and
		// total 20 + 10 = 30.
		send(simulator, "SetPrice", "setPrice(100)");
		Assert.assertEquals("10", valueOf(simulator, "tax"));
		Assert.assertEquals("30", valueOf(simulator, "total"));
		// Only the last transition's events are held, one per channel it ran: SetPrice, Tax and
		// Total.
		Assert.assertEquals(3, simulator.getCurState().getEvents().size());
	}

	@Test
	public void testSubChannelPerDescendant() throws Exception {
		Simulator simulator = simulate(
				"channel SetRate { out shop.rate(r:Int, setRate(x:Int)) == x }",
				"channel Apply {",
				"	in shop.rate(r1:Int, apply(r2:Int)) == r2",
				"	sub ApplyEach(aid:Str) { out shop.accounts[aid].balance(b:Int, apply(r2)) == b + r2 }",
				"}",
				"init { shop := {\"rate\": 0, \"accounts\": {\"a\": {\"balance\": 10}, \"b\": {\"balance\": 20}}} }");
		send(simulator, "SetRate", "setRate(5)");
		// Rate 5 is added to every account: 10 + 5 and 20 + 5.
		Assert.assertEquals("{\"a\": {\"balance\": 15}, \"b\": {\"balance\": 25}}", valueOf(simulator, "shop.accounts"));
		// Index 1 is the Apply event that SetRate's transition triggered.
		Event apply = simulator.getCurState().getEvents().get(1);
		Assert.assertEquals("Apply", apply.getChannel().getChannelName());
		// ApplyEach yields one child event for each of the accounts a and b.
		Assert.assertEquals(2, apply.getChildren().size());
	}

	@Test(expected = InvalidMessage.class)
	public void testMessageNotMatchingChannel() throws Exception {
		Simulator simulator = simulate("channel AddItem { out items(l:List, addItem(x:Int)) == append(l, x) }");
		// removeItem is not the addItem message the channel expects.
		send(simulator, "AddItem", "removeItem(0)");
	}

	@Test(expected = ValueUndefined.class)
	public void testNextStateWithoutValue() throws Exception {
		// z comes from neither the state nor the message, so the JSON part of the next state
		// cannot reduce to a value.
		Simulator simulator = simulate("channel Put { out entries(m:Map, put(k:Str)) == insert(m, k, {\"v\": z}) }");
		send(simulator, "Put", "put(\"a\")");
	}
}
