/*
 * Turns a click on a component into a simulator input event and runs its transition right inside
 * the listener. createEvent starts from the channel's message expression for the widget's resource
 * and binds the selector variables to the values the Event reports. When a value is given, it
 * binds every other variable to that value. The text sender reuses both static methods to send
 * typed text.
 */
package simulator.interfaces.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.InvalidMessage;
import models.algebra.ParameterizedIdentifierIsFutureWork;
import models.algebra.UnificationFailed;
import models.algebra.ValueUndefined;
import models.algebra.Variable;
import models.dataConstraintModel.ChannelMember;
import models.dataConstraintModel.ResourcePath;
import models.dataConstraintModel.Selector;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.ResolvingMultipleDefinitionIsFutureWork;
import simulator.Event;
import simulator.Resource;
import simulator.Simulator;

/**
 * Sends an input event on the mouse event channel for its widget when the component is clicked.
 */
public class ComponentMouseSender extends MouseAdapter {
	protected Simulator simulator;
	protected DataTransferChannel channel;
	protected ResourcePath resourcePath;
	protected Resource resource;

	public ComponentMouseSender(Simulator simulator, DataTransferChannel channel, ResourcePath resourcePath, Resource resource) {
		this.simulator = simulator;
		this.channel = channel;
		this.resourcePath = resourcePath;
		this.resource = resource;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// A click carries no value, so variables that are not selectors stay unbound.
		sendEvent(simulator, createEvent(channel, resourcePath, resource, null));
	}

	/**
	 * Builds an input event from the channel's own message expression: the selector variables
	 * take the values that the widget's resource gives them, and any other variable the value.
	 */
	static Event createEvent(DataTransferChannel channel, ResourcePath resourcePath, Resource resource, Expression value) {
		Expression message = null;
		for (ChannelMember out: channel.getOutputChannelMembers()) {
			// The last output member whose path equals resourcePath supplies the message
			// expression.
			if (out.getResource().equals(resourcePath)) message = out.getStateTransition().getMessageExpression();
		}
		Event event = new Event(channel, message, resourcePath, resource);
		Map<Variable, Expression> bindings = new HashMap<>();
		for (Map.Entry<Selector, Constant> selectorAndValue: event.getChannelSelectorAndValues()) {
			// The cast requires each selector's expression to be a plain Variable.
			bindings.put((Variable) selectorAndValue.getKey().getExpression(), selectorAndValue.getValue());
		}
		if (value != null) {
			for (Variable var: message.getVariables().values()) {
				// putIfAbsent keeps the selector bindings: with message put(k, v) and selector k,
				// only v takes the value.
				bindings.putIfAbsent(var, value);
			}
		}
		event.setMessage(DataTransferChannel.substitute(message, bindings));
		return event;
	}

	static void sendEvent(Simulator simulator, Event event) {
		try {
			simulator.transition(event);
		} catch (ParameterizedIdentifierIsFutureWork | ResolvingMultipleDefinitionIsFutureWork | InvalidMessage
				| UnificationFailed | ValueUndefined e) {
			// These model errors are printed, not rethrown, so they never leave the Swing
			// listener.
			e.printStackTrace();
		}
	}
}
