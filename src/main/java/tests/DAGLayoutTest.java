/*
 * Lays out the graph of DAGLayoutExample and checks the result. Along every path of solid edges
 * from an event channel (a rectangle with no incoming edge), each cell starts right of where the
 * one before it ends, so the path runs through columns of increasing x. Every child resource lies
 * inside its parent's box, and no two top-level boxes (channels and root resources) overlap.
 * Segments are on one straight line when their slopes agree and they overlap; a channel with no
 * edges leaves the others' places alone.
 */
package tests;

import java.awt.geom.Rectangle2D;

import application.layouts.DAGLayout;
import application.layouts.DAGLayoutExample;

import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxGraph;

import org.junit.Assert;
import org.junit.Test;

public class DAGLayoutTest {

	@Test
	public void test() {
		mxGraph graph = DAGLayoutExample.createGraph();
		mxIGraphModel model = graph.getModel();
		Object parent = graph.getDefaultParent();
		new DAGLayout(graph).execute(parent);
		
		Object[] boxes = mxGraphModel.getChildVertices(model, parent);
		int steps = 0;
		for (Object cell: boxes) {
			checkInside(model, cell);
			if ("rectangle".equals(graph.getCellStyle(cell).get(mxConstants.STYLE_SHAPE))
					&& mxGraphModel.getIncomingEdges(model, cell).length == 0) {
				steps += checkPaths(graph, cell);
			}
		}
		// All five solid edges of the example lie on paths from its two event channels.
		Assert.assertEquals(5, steps);
		
		// Top-level geometries are absolute. Boxes that only touch do not count as overlapping.
		for (int i = 0; i < boxes.length; ++i) {
			for (int j = i + 1; j < boxes.length; ++j) {
				Assert.assertFalse(model.getValue(boxes[i]) + " overlaps " + model.getValue(boxes[j]),
						rectangle(model, boxes[i]).intersects(rectangle(model, boxes[j])));
			}
		}
	}
	
	@Test
	public void testStraightLines() {
		DAGLayout layout = new DAGLayout(new mxGraph());
		// Two overlapping segments on a line of positive slope.
		Assert.assertTrue(layout.isStraightLine(new double[] {0, 0}, new double[] {10, 10}, new double[] {2, 2}, new double[] {12, 12}));
		// Two equal horizontal segments that overlap by 4 of their 10.
		Assert.assertTrue(layout.isStraightLine(new double[] {0, 0}, new double[] {10, 0}, new double[] {6, 0}, new double[] {16, 0}));
		// Segments apart on one line, and segments of different slopes.
		Assert.assertFalse(layout.isStraightLine(new double[] {0, 0}, new double[] {10, 0}, new double[] {25, 0}, new double[] {35, 0}));
		Assert.assertFalse(layout.isStraightLine(new double[] {0, 0}, new double[] {10, 0}, new double[] {5, 0}, new double[] {15, 10}));
	}
	
	@Test
	public void testUnconnectedChannel() {
		// A rectangle with no edges is an event channel that no path lays out; the others keep
		// their places.
		mxGraph graph = DAGLayoutExample.createGraph();
		new DAGLayout(graph).execute(graph.getDefaultParent());
		mxGraph withIdle = DAGLayoutExample.createGraph();
		withIdle.insertVertex(withIdle.getDefaultParent(), null, "idle", 0, 0, 80, 30, DAGLayoutExample.CHANNEL);
		new DAGLayout(withIdle).execute(withIdle.getDefaultParent());
		Object[] boxes = mxGraphModel.getChildVertices(graph.getModel(), graph.getDefaultParent());
		Object[] boxesWithIdle = mxGraphModel.getChildVertices(withIdle.getModel(), withIdle.getDefaultParent());
		for (int i = 0; i < boxes.length; ++i) {
			Assert.assertEquals(graph.getModel().getValue(boxes[i]).toString(), rectangle(graph.getModel(), boxes[i]), rectangle(withIdle.getModel(), boxesWithIdle[i]));
		}
	}
	
	/**
	 * Follows the solid edges out of cell and returns the number of edges checked.
	 */
	private int checkPaths(mxGraph graph, Object cell) {
		mxIGraphModel model = graph.getModel();
		int steps = 0;
		for (Object edge: mxGraphModel.getOutgoingEdges(model, cell)) {
			if ("true".equals(graph.getCellStyle(edge).get(mxConstants.STYLE_DASHED))) {
				continue;
			}
			Object next = model.getTerminal(edge, false);
			Assert.assertTrue(model.getValue(next) + " is not right of " + model.getValue(cell),
					absoluteX(model, next) > absoluteX(model, cell) + model.getGeometry(cell).getWidth());
			steps += 1 + checkPaths(graph, next);
		}
		return steps;
	}
	
	/**
	 * A child's geometry is relative to its parent, so it must lie within 0..width and 0..height.
	 */
	private void checkInside(mxIGraphModel model, Object cell) {
		mxGeometry p = model.getGeometry(cell);
		for (Object child: mxGraphModel.getChildVertices(model, cell)) {
			mxGeometry c = model.getGeometry(child);
			Assert.assertTrue(model.getValue(child) + " is outside " + model.getValue(cell),
					c.getX() >= 0 && c.getY() >= 0
					&& c.getX() + c.getWidth() <= p.getWidth() && c.getY() + c.getHeight() <= p.getHeight());
			checkInside(model, child);
		}
	}
	
	private double absoluteX(mxIGraphModel model, Object cell) {
		double x = 0;
		for (Object c = cell; model.getGeometry(c) != null; c = model.getParent(c)) {
			x += model.getGeometry(c).getX();
		}
		return x;
	}
	
	private Rectangle2D rectangle(mxIGraphModel model, Object cell) {
		mxGeometry g = model.getGeometry(cell);
		return new Rectangle2D.Double(g.getX(), g.getY(), g.getWidth(), g.getHeight());
	}
}
