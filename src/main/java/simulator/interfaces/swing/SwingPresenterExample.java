/*
 * Shows a model's screen in a window: the model file (models/Screen.model, or the path given as
 * the argument) is simulated, a SwingPresenter keeps a panel in step with its screen resource, and
 * the model's first input event puts the widgets on the screen.
 */
package simulator.interfaces.swing;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.swing.JFrame;
import javax.swing.JPanel;

import models.dataConstraintModel.ChannelMember;
import models.dataFlowModel.DataTransferChannel;
import models.dataFlowModel.DataTransferModel;
import parser.Parser;
import simulator.Event;
import simulator.Resource;
import simulator.ResourceIdentifier;
import simulator.Simulator;

public class SwingPresenterExample {

	/**
	 * Parses the model file, lets a SwingPresenter drive the panel, initialises the simulator and
	 * sends the model's first input event, its message being the channel's own message expression.
	 */
	public static Simulator start(String modelFile, JPanel panel) throws Exception {
		DataTransferModel model = new Parser(new BufferedReader(new FileReader(modelFile))).doParse();
		Simulator simulator = new Simulator(model);
		new SwingPresenter(panel, simulator);
		simulator.init();
		DataTransferChannel channel = (DataTransferChannel) model.getInputChannels().iterator().next();
		ChannelMember out = channel.getOutputChannelMembers().iterator().next();
		Resource resource = simulator.getCurState().getResource(ResourceIdentifier.createFrom(out.getResource()));
		simulator.transition(new Event(channel, out.getStateTransition().getMessageExpression(), out.getResource(), resource));
		return simulator;
	}

	public static void main(String[] args) throws Exception {
		JPanel panel = new JPanel();
		start(args.length > 0 ? args[0] : "models/Screen.model", panel);
		JFrame frame = new JFrame("SwingPresenter example");
		frame.getContentPane().add(panel);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(400, 270);
		frame.setVisible(true);
	}
}
