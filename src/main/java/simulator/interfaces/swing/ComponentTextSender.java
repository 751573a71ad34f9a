/*
 * Forwards every edit of a text document to the simulator. Each insert, removal or attribute
 * change reads the whole document and sends it as a string constant, using the mouse sender's
 * event building. Variables of the channel message that no selector binds take the full text.
 */
package simulator.interfaces.swing;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import models.algebra.Constant;
import models.dataConstraintModel.DataConstraintModel;
import models.dataConstraintModel.ResourcePath;
import models.dataFlowModel.DataTransferChannel;
import simulator.Resource;
import simulator.Simulator;

/**
 * Sends the field's whole text on the text event channel at every change.
 */
public class ComponentTextSender implements DocumentListener {
	protected Simulator simulator;
	protected DataTransferChannel channel;
	protected ResourcePath resourcePath;
	protected Resource resource;

	public ComponentTextSender(Simulator simulator, DataTransferChannel channel, ResourcePath resourcePath, Resource resource) {
		this.simulator = simulator;
		this.channel = channel;
		this.resourcePath = resourcePath;
		this.resource = resource;
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		sendText(e.getDocument());
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		sendText(e.getDocument());
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		// Attribute changes send the same, unchanged text again.
		sendText(e.getDocument());
	}

	private void sendText(Document document) {
		try {
			// Reading from 0 to getLength() takes the whole text, so typing c after ab sends
			// "abc", not "c".
			Constant text = new Constant(document.getText(0, document.getLength()), DataConstraintModel.typeString);
			ComponentMouseSender.sendEvent(simulator, ComponentMouseSender.createEvent(channel, resourcePath, resource, text));
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
