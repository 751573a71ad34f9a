/*
 * Drives SwingPresenter on a panel, without a window, through models/Screen.model. The widgets
 * appear after the model's first input event; a click on the button counts on the label, and
 * after text is typed into the field a click adds it as a row of the table. A widget of a type
 * that has no component can leave the screen.
 */
package tests;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

import org.junit.Assert;
import org.junit.Test;

import simulator.Simulator;
import simulator.interfaces.swing.SwingPresenter;
import simulator.interfaces.swing.SwingPresenterExample;

public class SwingPresenterTest {

	@Test
	public void test() throws Exception {
		JPanel panel = new JPanel();
		Assert.assertEquals(0, panel.getComponentCount());
		SwingPresenterExample.start("models/Screen.model", panel);
		
		// The first input event puts the four widgets on the panel.
		JTextField field = find(panel, JTextField.class);
		JButton button = find(panel, JButton.class);
		JLabel label = find(panel, JLabel.class);
		JTable table = (JTable) find(panel, JScrollPane.class).getViewport().getView();
		Assert.assertEquals(4, panel.getComponentCount());
		Assert.assertEquals("Add", button.getText());
		Assert.assertEquals("0", label.getText());
		Assert.assertEquals(0, table.getModel().getRowCount());
		
		// A click counts on the label, and adds the field's empty text as the first row.
		click(button);
		Assert.assertEquals("1", label.getText());
		Assert.assertEquals(1, table.getModel().getRowCount());
		
		// The typed text reaches the model, so the next click adds it as a row keyed by the count.
		field.setText("Alice");
		click(button);
		Assert.assertEquals("2", label.getText());
		TableModel rows = table.getModel();
		Assert.assertEquals(2, rows.getRowCount());
		Assert.assertEquals("2", rows.getValueAt(1, 0));
		Assert.assertEquals("Alice", rows.getValueAt(1, 1));
	}

	@Test
	public void testWidgetOfUnknownType() throws Exception {
		// A widget of a type the presenter does not show gets no component, and can leave the screen.
		Simulator simulator = new Simulator(ParserTest.parse(
				"channel Put { out screen.widgets(w:Map, put(id:Str, t:Str)) == insert(w, id, {\"type\": t}) }",
				"channel Drop { out screen.widgets(w:Map, drop(id:Str)) == delete(w, id) }",
				"channel ScreenUpdate { in screen(cur:Json, update(cur, next)) == next }",
				"init { screen := {\"layout\": false, \"widgets\": {}} }"));
		JPanel panel = new JPanel();
		new SwingPresenter(panel, simulator);
		simulator.init();
		SimulatorTransitionTest.send(simulator, "Put", "put(\"s\", \"slider\")");
		SimulatorTransitionTest.send(simulator, "Drop", "drop(\"s\")");
		Assert.assertEquals("{}", simulator.getCurState().getResource("screen.widgets").getState().getValue().toString());
		Assert.assertEquals(0, panel.getComponentCount());
	}

	private static <T extends Component> T find(JPanel panel, Class<T> type) {
		for (Component component: panel.getComponents()) {
			if (type.isInstance(component)) return type.cast(component);
		}
		Assert.fail("no " + type.getSimpleName() + " on the panel");
		return null;
	}

	private static void click(JButton button) {
		button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}
}
