/*
 * A small example of DAGLayout: three resource hierarchies, two event channels and one channel
 * that also reads a resource by reference, laid out and shown in a window.
 */
package application.layouts;

import javax.swing.JFrame;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

public class DAGLayoutExample {
	
	public static final String RESOURCE = "shape=ellipse";
	public static final String CHANNEL = "shape=rectangle";
	public static final String REFERENCE = "dashed=true";

	/**
	 * Event channel open writes accounts, and event channel deposit writes accounts.balance.
	 * Channel log reads balance, refers to accounts.name and writes history and audit.
	 */
	public static mxGraph createGraph() {
		mxGraph graph = new mxGraph();
		Object parent = graph.getDefaultParent();
		graph.getModel().beginUpdate();
		try {
			Object accounts = graph.insertVertex(parent, null, "accounts", 0, 0, 80, 30, RESOURCE);
			Object name = graph.insertVertex(accounts, null, "name", 0, 0, 80, 30, RESOURCE);
			Object balance = graph.insertVertex(accounts, null, "balance", 0, 0, 80, 30, RESOURCE);
			Object history = graph.insertVertex(parent, null, "history", 0, 0, 80, 30, RESOURCE);
			Object audit = graph.insertVertex(parent, null, "audit", 0, 0, 80, 30, RESOURCE);
			Object open = graph.insertVertex(parent, null, "open", 0, 0, 80, 30, CHANNEL);
			Object deposit = graph.insertVertex(parent, null, "deposit", 0, 0, 80, 30, CHANNEL);
			Object log = graph.insertVertex(parent, null, "log", 0, 0, 80, 30, CHANNEL);
			graph.insertEdge(parent, null, null, open, accounts);
			graph.insertEdge(parent, null, null, deposit, balance);
			graph.insertEdge(parent, null, null, balance, log);
			graph.insertEdge(parent, null, null, name, log, REFERENCE);
			graph.insertEdge(parent, null, null, log, history);
			graph.insertEdge(parent, null, null, log, audit);
		} finally {
			graph.getModel().endUpdate();
		}
		return graph;
	}

	public static void main(String[] args) {
		mxGraph graph = createGraph();
		new DAGLayout(graph).execute(graph.getDefaultParent());
		JFrame frame = new JFrame("DAGLayout example");
		frame.getContentPane().add(new mxGraphComponent(graph));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(800, 600);
		frame.setVisible(true);
	}
}
