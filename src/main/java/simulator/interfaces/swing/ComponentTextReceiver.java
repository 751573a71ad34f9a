/*
 * Shows the first argument of a simulator event's message as the text of a button or a label.
 */
package simulator.interfaces.swing;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Term;
import simulator.Event;
import simulator.SystemState;
import simulator.interfaces.INativeReceiver;

/**
 * Sets the text of its button or label to the message's first argument.
 */
public class ComponentTextReceiver implements INativeReceiver {
	protected JComponent component;

	public ComponentTextReceiver(JComponent component) {
		this.component = component;
	}

	@Override
	public void onReceiveFromModel(Event event, SystemState nextSystemState) {
		Expression value = ((Term) event.getMessage()).getChild(0);
		// A Constant gives its raw value, which the cast requires to be a String; other
		// expressions show their printed form.
		String text = value instanceof Constant ? (String) ((Constant) value).getValue() : value.toString();
		// Other kinds of component are left unchanged.
		if (component instanceof AbstractButton) {
			((AbstractButton) component).setText(text);
		} else if (component instanceof JLabel) {
			((JLabel) component).setText(text);
		}
	}
}
