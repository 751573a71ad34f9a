package simulator.interfaces.swing;

import java.awt.Component;

import models.algebra.Expression;
import models.algebra.Term;
import simulator.Event;
import simulator.SystemState;
import simulator.interfaces.INativeReceiver;

/**
 * Shows or hides its component as the message's first argument, true or false, says.
 */
public class ComponentVisibilityReceiver implements INativeReceiver {
	protected Component component;

	public ComponentVisibilityReceiver(Component component) {
		this.component = component;
	}

	@Override
	public void onReceiveFromModel(Event event, SystemState nextSystemState) {
		Expression value = ((Term) event.getMessage()).getChild(0);
		component.setVisible("true".equals(value.toString()));
	}
}
