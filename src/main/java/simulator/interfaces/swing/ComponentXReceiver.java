/*
 * Moves a component horizontally to the position in a simulator event and keeps its y coordinate.
 */
package simulator.interfaces.swing;

import java.awt.Component;

import models.algebra.Expression;
import models.algebra.Term;
import simulator.Event;
import simulator.SystemState;
import simulator.interfaces.INativeReceiver;

/**
 * Moves its component to the x position that the message's first argument gives.
 */
public class ComponentXReceiver implements INativeReceiver {
	protected Component component;

	public ComponentXReceiver(Component component) {
		this.component = component;
	}

	@Override
	public void onReceiveFromModel(Event event, SystemState nextSystemState) {
		Expression value = ((Term) event.getMessage()).getChild(0);
		// The argument's printed form must be a decimal integer, such as 40. Any other text makes
		// parseInt throw NumberFormatException.
		component.setLocation(Integer.parseInt(value.toString()), component.getY());
	}
}
