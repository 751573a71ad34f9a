/*
 * Builds a data-transfer model by hand for a customers/companies example, then drives a Simulator
 * through three events and checks the resource trees it produces. Each member's current state,
 * message and next state is parsed from a text line pushed into one shared token stream. The model
 * has four input channels that each write one resource, plus channel C, which reads a customer's
 * off and a company's add and writes the customer's add. Each event targets a resource looked up
 * in the state left by the previous transition. A parse or simulation exception fails the test.
 */
package tests;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.InvalidMessage;
import models.algebra.ParameterizedIdentifierIsFutureWork;
import models.algebra.UnificationFailed;
import models.algebra.ValueUndefined;
import models.algebra.Variable;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.ResourcePath;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;
import models.dataFlowModel.ResolvingMultipleDefinitionIsFutureWork;

import org.junit.Assert;
import org.junit.Test;

import parser.Parser;
import parser.exceptions.ExpectedColon;
import parser.exceptions.ExpectedDoubleQuotation;
import parser.exceptions.ExpectedRightBracket;
import parser.exceptions.WrongJsonExpression;

import simulator.Event;
import simulator.Resource;
import simulator.ResourceIdentifier;
import simulator.Simulator;
import simulator.SystemState;
import simulator.states.MapResourceState;

public class SimulatorTest {
	@Test
	public void test() {
		try {
			// The one stream serves every parse below: each addLine is followed by exactly one
			// parseTerm, so the text lines and the parsed expressions stay paired in order.
			Parser.TokenStream stream = new Parser.TokenStream();
			Parser parser = new Parser(stream);
			DataTransferModel model = new DataTransferModel();

			ResourcePath customers = new ResourcePath("customers");
			ResourcePath customer =  // customers[uid]
					new ResourcePath(customers, 
							new Variable("uid", DataConstraintModel.typeString));
			// customer_off and customer_add are the two fields under one customer entry,
			// customers[uid].off and customers[uid].add.
			ResourcePath customer_off = new ResourcePath(customer, "off");
			ResourcePath customer_add = new ResourcePath(customer, "add");
			
			ResourcePath companies = new ResourcePath("companies");
			ResourcePath company = 
					new ResourcePath(companies, 
							new Variable("cid", DataConstraintModel.typeString));
			ResourcePath company_add = new ResourcePath(company, "add");
			// company2 has the same parent as company but takes the variable cid2, which is also
			// an argument of channel C's sync message.
			ResourcePath company2 = 
					new ResourcePath(companies, 
							new Variable("cid2", DataConstraintModel.typeString));
			ResourcePath company2_add = new ResourcePath(company2, "add");
			
			// The key here is the constant "A" rather than a variable, and this path is never
			// added to the model; it only builds the identifier of the concrete resource
			// companies["A"].add for the setAdd event.
			ResourcePath companyA = 
					new ResourcePath(companies, 
							new Constant("A", DataConstraintModel.typeString));
			ResourcePath companyA_add = new ResourcePath(companyA, "add");

			model.addResourcePath(customer_off);
			model.addResourcePath(customer_add);

			model.addResourcePath(company_add);
			model.addResourcePath(company2_add);
			
			// These two roots are the only root resources the initialization check expects to
			// find.
			model.addResourcePath(customers);
			model.addResourcePath(companies);
			
			// Has no selector variable and one output member over the whole customers map. The
			// next state inserts a map holding "off" under key uid, so addCustomer("1", "A") on an
			// empty map should leave one child, which the assertions later check.
			DataTransferChannel cio_addCustomer = 
				new DataTransferChannel("CIO_AddCustomer");
			ChannelMember customers1 = new ChannelMember(customers);
			stream.addLine("db:Map");
			Expression curStateExp0 = parser.parseTerm(stream, model);
			customers1.getStateTransition().setCurStateExpression(curStateExp0);
			stream.addLine("addCustomer(uid:Str, off:Str)");
			Expression messageExp0 = parser.parseTerm(stream, model);
			customers1.getStateTransition().setMessageExpression(messageExp0);
			stream.addLine("insert(db, uid, {\"off\": off})");
			Expression nextStateExp0 = parser.parseTerm(stream, model);
			customers1.getStateTransition().setNextStateExpression(nextStateExp0);
			cio_addCustomer.addChannelMemberAsOutput(customers1);
			
			// Same shape as the customer channel, keyed by cid and storing the field "add"; the
			// first event inserts "A" through it.
			DataTransferChannel cio_addCompany = 
				new DataTransferChannel("CIO_AddCompany");
			ChannelMember companies1 = new ChannelMember(companies);
			stream.addLine("db:Map");
			Expression curStateExp1 = parser.parseTerm(stream, model);
			companies1.getStateTransition().setCurStateExpression(curStateExp1);
			stream.addLine("addCompany(cid:Str, add:Str)");
			Expression messageExp1 = parser.parseTerm(stream, model);
			companies1.getStateTransition().setMessageExpression(messageExp1);
			stream.addLine("insert(db, cid, {\"add\": add})");
			Expression nextStateExp1 = parser.parseTerm(stream, model);
			companies1.getStateTransition().setNextStateExpression(nextStateExp1);
			cio_addCompany.addChannelMemberAsOutput(companies1);
			
			// Selected by uid; the new value of the customer's off is simply the setOff argument
			// cid2. No event in this test fires this channel.
			DataTransferChannel cio_setCustomerOff = 
				new DataTransferChannel("CIO_SetCustomerOff", new Variable("uid"));
			ChannelMember customer_off_1 = new ChannelMember(customer_off);
			stream.addLine("cid:Str");
			Expression curStateExp2 = parser.parseTerm(stream, model);
			customer_off_1.getStateTransition().setCurStateExpression(curStateExp2);
			stream.addLine("setOff(cid2:Str)");
			Expression messageExp2 = parser.parseTerm(stream, model);
			customer_off_1.getStateTransition().setMessageExpression(messageExp2);
			stream.addLine("cid2");
			Expression nextStateExp2 = parser.parseTerm(stream, model);
			customer_off_1.getStateTransition().setNextStateExpression(nextStateExp2);
			cio_setCustomerOff.addChannelMemberAsOutput(customer_off_1);
			
			// Selected by cid; the next state a2 replaces the company's add with the setAdd
			// argument, so setAdd("Tokyo") should make it "Tokyo".
			DataTransferChannel cio_setCompanyAdd = 
				new DataTransferChannel("CIO_SetCompanyAdd", new Variable("cid"));
			ChannelMember company_add_1 = new ChannelMember(company_add);
			stream.addLine("a1:Str");
			Expression curStateExp3 = parser.parseTerm(stream, model);
			company_add_1.getStateTransition().setCurStateExpression(curStateExp3);
			stream.addLine("setAdd(a2:Str)");
			Expression messageExp3 = parser.parseTerm(stream, model);
			company_add_1.getStateTransition().setMessageExpression(messageExp3);
			stream.addLine("a2");
			Expression nextStateExp3 = parser.parseTerm(stream, model);
			company_add_1.getStateTransition().setNextStateExpression(nextStateExp3);
			cio_setCompanyAdd.addChannelMemberAsOutput(company_add_1);
			
			// Channel C is keyed by uid, and all three members share the message sync(cid2, add2).
			// The customer's off is an input whose next state is cid2. companies[cid2].add is an
			// input whose next state is add2. The customer's add is the output, also set to add2.
			// Together these tie the customer's add to the add of the company whose key equals the
			// customer's off.
			DataTransferChannel c = 
				new DataTransferChannel("C", new Variable("uid"));
			ChannelMember customer_off_2 = new ChannelMember(customer_off);
			stream.addLine("cid:Str");
			Expression curStateExp4 = parser.parseTerm(stream, model);
			customer_off_2.getStateTransition().setCurStateExpression(curStateExp4);
			stream.addLine("sync(cid2:Str, add2:Str)");
			Expression messageExp4 = parser.parseTerm(stream, model);
			customer_off_2.getStateTransition().setMessageExpression(messageExp4);
			stream.addLine("cid2");
			Expression nextStateExp4 = parser.parseTerm(stream, model);
			customer_off_2.getStateTransition().setNextStateExpression(nextStateExp4);
			// Both off and the company's add are inputs, so C only reads them; its one output is
			// customer_add_2.
			c.addChannelMemberAsInput(customer_off_2);
			ChannelMember company_add_2 = new ChannelMember(company2_add);
			stream.addLine("a1:Str");
			Expression curStateExp5 = parser.parseTerm(stream, model);
			company_add_2.getStateTransition().setCurStateExpression(curStateExp5);
			stream.addLine("sync(cid2:Str, add2:Str)");
			Expression messageExp5 = parser.parseTerm(stream, model);
			company_add_2.getStateTransition().setMessageExpression(messageExp5);
			stream.addLine("add2");
			Expression nextStateExp5 = parser.parseTerm(stream, model);
			company_add_2.getStateTransition().setNextStateExpression(nextStateExp5);
			c.addChannelMemberAsInput(company_add_2);
			ChannelMember customer_add_2 = new ChannelMember(customer_add);
			stream.addLine("a3:Str");
			Expression curStateExp6 = parser.parseTerm(stream, model);
			customer_add_2.getStateTransition().setCurStateExpression(curStateExp6);
			stream.addLine("sync(cid2:Str, add2:Str)");
			Expression messageExp6 = parser.parseTerm(stream, model);
			customer_add_2.getStateTransition().setMessageExpression(messageExp6);
			stream.addLine("add2");
			Expression nextStateExp6 = parser.parseTerm(stream, model);
			customer_add_2.getStateTransition().setNextStateExpression(nextStateExp6);
			c.addChannelMemberAsOutput(customer_add_2);
			
			// The four CIO channels are registered as input channels, which events can fire
			// directly; C is added as an ordinary channel.
			model.addInputChannel(cio_addCustomer);
			model.addInputChannel(cio_addCompany);
			model.addInputChannel(cio_setCustomerOff);
			model.addInputChannel(cio_setCompanyAdd);
			model.addChannel(c);
			
			Simulator simulator = new Simulator(model);
			
			// initialization
			SystemState initialState = simulator.init();
			Assert.assertEquals(2, initialState.getRootResources().size());
			for(Resource rootRes : initialState.getRootResources()) {
				Assert.assertTrue(rootRes.getState() instanceof MapResourceState);
				Assert.assertEquals(0, rootRes.getChildren().size());
				Assert.assertEquals(0, ((MapResourceState)rootRes.getState()).getChildStates().size());
			}
			System.out.println("companies:"+
							   initialState.getResource(ResourceIdentifier.createFrom(companies))
							   	           .getState().getValue());
			System.out.println("customers:"+
							   initialState.getResource(ResourceIdentifier.createFrom(customers))
							               .getState().getValue());
			
			// companies.insert("A", "Osaka")
			stream.addLine("addCompany(\"A\", \"Osaka\")");
			Expression messageAddComp = parser.parseTerm(stream, model);
			// An event carries its channel, the parsed message, the path template, and the
			// concrete resource in the current state that receives it.
			Event addCompany = new Event(cio_addCompany, messageAddComp, companies, 
										 initialState.getResource(ResourceIdentifier.createFrom(companies)));
			simulator.transition(addCompany);
			// The state is read again after each transition because the next event looks up its
			// target in the new state.
			SystemState nextState = simulator.getCurState();
			Assert.assertEquals(2, nextState.getRootResources().size());
			Resource companiesRes = nextState.getResource(ResourceIdentifier.createFrom(companies));
			Assert.assertTrue(companiesRes.getState() instanceof MapResourceState);
			// After "A" is inserted, companies must show exactly one child in the resource tree
			// and one entry in its map state.
			Assert.assertEquals(1, companiesRes.getChildren().size());
			Assert.assertEquals(1, ((MapResourceState)companiesRes.getState()).getChildStates().size());
			System.out.println("companies:"+
					   nextState.getResource(ResourceIdentifier.createFrom(companies))
					   	           .getState().getValue());
			System.out.println("customers:"+
					   nextState.getResource(ResourceIdentifier.createFrom(customers))
					               .getState().getValue());
			
			// customers.insert("1", "A")
			stream.addLine("addCustomer(\"1\", \"A\")");
			Expression messageAddCust = parser.parseTerm(stream, model);
			// The target is taken from nextState, the state after the company insert.
			Event addCustomer = new Event(cio_addCustomer, messageAddCust, customers, 
										 nextState.getResource(ResourceIdentifier.createFrom(customers)));
			simulator.transition(addCustomer);
			final SystemState nextNextState = simulator.getCurState();
			Assert.assertEquals(2, nextNextState.getRootResources().size());
			Resource customersRes = nextNextState.getResource(ResourceIdentifier.createFrom(customers));
			Assert.assertTrue(customersRes.getState() instanceof MapResourceState);
			Assert.assertEquals(1, customersRes.getChildren().size());
			Assert.assertEquals(1, ((MapResourceState)customersRes.getState()).getChildStates().size());
			System.out.println("companies:"+
					   nextNextState.getResource(ResourceIdentifier.createFrom(companies))
					   	           .getState().getValue());
			System.out.println("customers:"+
					   nextNextState.getResource(ResourceIdentifier.createFrom(customers))
					               .getState().getValue());
			
			// companies["A"].setAdd("Tokyo")
			stream.addLine("setAdd(\"Tokyo\")");
			Expression messageSetAdd = parser.parseTerm(stream, model);
			// The event names the template company_add, but its target is the concrete
			// companies["A"].add. That resource exists only because the first event inserted key
			// "A", so the order of the events matters.
			Event setAdd = new Event(cio_setCompanyAdd, messageSetAdd, company_add, 
								 	 nextNextState.getResource(ResourceIdentifier.createFrom(companyA_add)));
			simulator.transition(setAdd);
			final SystemState nextNextNextState = simulator.getCurState();
			Resource customersRes2 = nextNextNextState.getResource(ResourceIdentifier.createFrom(customers));
			Assert.assertTrue(customersRes2.getState() instanceof MapResourceState);
			// Updating a company's add must not add or remove customers: the map still holds the
			// single customer "1".
			Assert.assertEquals(1, customersRes2.getChildren().size());
			Assert.assertEquals(1, ((MapResourceState)customersRes2.getState()).getChildStates().size());
			// The final states are only printed; no assertion checks the address values
			// themselves.
			System.out.println("companies:"+
					   nextNextNextState.getResource(ResourceIdentifier.createFrom(companies))
					   	           .getState().getValue());
			System.out.println("customers:"+
					   nextNextNextState.getResource(ResourceIdentifier.createFrom(customers))
					               .getState().getValue());
			
		} catch (ExpectedRightBracket | WrongJsonExpression | ExpectedColon |
				ParameterizedIdentifierIsFutureWork | ResolvingMultipleDefinitionIsFutureWork 
				| InvalidMessage | UnificationFailed | ValueUndefined | ExpectedDoubleQuotation e) {
			throw new AssertionError(e);
		}
	}

}
