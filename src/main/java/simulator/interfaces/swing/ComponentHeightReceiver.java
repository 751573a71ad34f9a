/*
 * Applies a simulator event to a component's height and keeps its current width.
 */
package simulator.interfaces.swing;

import java.awt.Component;

import models.algebra.Expression;
import models.algebra.Term;
import simulator.Event;
import simulator.SystemState;
import simulator.interfaces.INativeReceiver;

/**
 * Sets its component's height to the message's first argument.
 */
public class ComponentHeightReceiver implements INativeReceiver {
	protected Component component;

	public ComponentHeightReceiver(Component component) {
		this.component = component;
	}

	@Override
	public void onReceiveFromModel(Event event, SystemState nextSystemState) {
		Expression value = ((Term) event.getMessage()).getChild(0);
		// The argument's printed form must be a decimal integer, such as 120. Any other text makes
		// parseInt throw NumberFormatException.
		component.setSize(component.getWidth(), Integer.parseInt(value.toString()));
	}
}
