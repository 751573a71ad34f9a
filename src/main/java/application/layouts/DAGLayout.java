/*
 * Lays out a JGraphX graph of resource hierarchies, channels and event channels in columns by
 * depth, left to right. execute sorts the top-level vertices by their style and collects the cells
 * nested under each hierarchy root. It then follows solid edges out of every event channel to
 * build paths, settles each cell's column in recalcDepths, and orders the paths so that those
 * touching the same hierarchy are placed together. layout1 or layout2 then places the cells and
 * corrects spacing. All working data lives in fields that are only ever added to, never cleared.
 */
package application.layouts;

import com.mxgraph.layout.mxGraphLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxCellState;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxGraphView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class DAGLayout extends mxGraphLayout{
	// graph related field
	private mxIGraphModel graphModel;
	private mxGraphView view;
	/**
	 * Maps each cell to the targets of its dashed outgoing edges. execute gives every cell an
	 * empty set before constructPaths fills them, and the layout methods read them to separate
	 * dashed edges that overlap.
	 */
	private Map<mxCell, Set<mxCell>> dotEdges;
	/**
	 * Each path starts at an event channel and follows solid edges. A branch point starts a new
	 * path that copies the prefix up to and including the branching cell.
	 */
	private List<List<mxCell>> paths;
	/**
	 * Path indices in the order they are placed, each appearing at most once, as built by
	 * sortPaths through addPath.
	 */
	private List<Integer> order;
	/**
	 * For a hierarchy root, its descendants in pre-order with the root left out. Channels and
	 * event channels get an empty list so that layout1 can iterate it for them as well.
	 */
	private Map<mxCell, List<mxCell>> orderInResourceHierarchy;
	private Set<Integer> usedPathIndex;
	/**
	 * Top-level vertices plus every cell nested under a hierarchy root.
	 */
	private List<mxCell> cells;
	private Set<mxCell> roots;
	private Map<mxCell, mxCell> resourceToRoot;
	private Set<mxCell> resources;
	private Set<mxCell> channels;
	private Set<mxCell> eventChannels;
	/**
	 * Two-element list per cell: index 0 is the column the cell is placed in, and index 1 is a
	 * further depth that its placement spans.
	 */
	private Map<mxCell, List<Integer>> vertexToDepths;
	private Map<mxCell, List<Integer>> cellToPathIndex;
	/**
	 * Absolute x and y of each placed cell. mxGeometry holds coordinates relative to the parent,
	 * and the relative value is found by subtracting the parent's entry here.
	 */
	private Map<mxCell, Map<String, Double>> cellGeo;
	// layout related field
	final double MOVE_X = 100;
	/**
	 * Vertical gap below the previous row, and the top offset of the first child inside its
	 * parent.
	 */
	final double MOVE_Y = 50;
	/**
	 * Default size given to every resource cell before placement. HEIGHT also sets the pitch of
	 * stacked event channels.
	 */
	final double WIDTH = 80;
	final double HEIGHT = 30;
	final double SHIFT = 20;
	/**
	 * Gap between stacked siblings and between stacked event channels.
	 */
	final double SPACE = 10;
	/**
	 * Padding a parent keeps to the right of and below its children, and the left indent of a
	 * child placed in its parent's column.
	 */
	final double MARGIN_WIDTH = 30;
	final double MARGIN_HEIGHT = 30;
	/**
	 * Tolerance of 0.001 used when comparing gradients in isStraightLine.
	 */
	final double delta = Math.pow(10, -3);

	public DAGLayout(mxGraph graph) {
		super(graph);
		this.graphModel = graph.getModel();
		this.view = graph.getView();
		this.dotEdges = new HashMap<>();
		this.paths = new ArrayList<>();
		this.order = new ArrayList<>();
		this.orderInResourceHierarchy = new HashMap<>();
		this.usedPathIndex = new HashSet<>();
		this.cells = new ArrayList<>();
		this.roots = new HashSet<>();
		this.resourceToRoot = new HashMap<>();
		this.resources = new HashSet<>();
		this.channels = new HashSet<>();
		this.eventChannels = new HashSet<>();
		this.vertexToDepths = new HashMap<>();
		this.cellToPathIndex = new HashMap<>();
		this.cellGeo = new HashMap<>();
	}

	/**
	 * Runs all preparation before the layout, because layout reads every map filled here. All
	 * changes happen in one model update, and endUpdate sits in finally so the update is closed
	 * even when an exception is thrown.
	 */
	public void execute(Object rootCell) {
		graphModel.beginUpdate();
		try {
			////////////////////////////////////////////////////////////////////////////////////
			// preparation
			////////////////////////////////////////////////////////////////////////////////////
			// get roots of resource hierarchy, channels and event channels
			for (int i = 0; i < graphModel.getChildCount(rootCell); ++i) {
				mxCell cell = (mxCell) graphModel.getChildAt(rootCell, i);
				if (graphModel.isVertex(cell)) {            
					mxCellState state = view.getState(cell);

					cells.add(cell);
					// root of resource hierarchy
					if ("ellipse".equals(state.getStyle().get("shape"))) {
						roots.add(cell);
						orderInResourceHierarchy.put(cell, new ArrayList<>());
						traverseResourceHierarchy(cell, cell, 0);
					}
					// channels, event channels
					if ("rectangle".equals(state.getStyle().get("shape")) && !"true".equals(state.getStyle().get("dashed"))) {
						// A non-dashed rectangle is a channel. If no edge targets it, it is an
						// event channel, which is where paths start.
						boolean bEventChannel = true;
						for (int j = 0; j < cell.getEdgeCount(); ++j) {
							mxCell edge = (mxCell) cell.getEdgeAt(j);
							if (edge.getTarget() == cell) {
								bEventChannel = false;
							}
						}
						if (bEventChannel) {
							eventChannels.add(cell);
						} else {
							channels.add(cell);
						}
						orderInResourceHierarchy.put(cell, new ArrayList<>());
					}
				}
			}

			// set all cells in position: (0, 0)
			for (mxCell c: cells) {
				c.getGeometry().setX(0);
				c.getGeometry().setY(0);
				if (resources.contains(c)) {
					view.getState(c).getStyle().put(mxConstants.STYLE_VERTICAL_ALIGN, mxConstants.ALIGN_TOP);
					c.getGeometry().setWidth(WIDTH);
					c.getGeometry().setHeight(HEIGHT);
				}
			}
			for (mxCell c: cells) {	dotEdges.put(c, new HashSet<>()); }
			
			// construct paths
			for (mxCell eventCh: eventChannels) {
				List<mxCell> newPath = new ArrayList<>();
				paths.add(newPath);
				constructPaths(eventCh, 0);
			}
			// recalculate depth
			recalcDepths();
			// record each cell's path index
			for (int pathIndex = 0; pathIndex < paths.size(); ++pathIndex) {
				for (mxCell cell: paths.get(pathIndex)) {
					if (cellToPathIndex.get(cell) == null) {
						cellToPathIndex.put(cell, new ArrayList<>());
					}
					cellToPathIndex.get(cell).add(pathIndex);
				}
			}
			// sequence paths with shared root vertices
			sortPaths();
			
			////////////////////////////////////////////////////////////////////////////////////
			// layout
			////////////////////////////////////////////////////////////////////////////////////
			boolean isVersion1 = true;
			System.out.println(vertexToDepths);
			if (isVersion1) {
				layout1((mxCell) rootCell);
			} else {
				layout2((mxCell) rootCell);
			}
		} finally {
			graphModel.endUpdate();
		}
	}
	
	// traverse nodes in resource hierarchy
	public void traverseResourceHierarchy(mxCell rootResourceCell, mxCell curResourceCell, int layer) {
		resourceToRoot.put(curResourceCell, rootResourceCell);
		resources.add(curResourceCell);
		if (rootResourceCell != curResourceCell) {
			orderInResourceHierarchy.get(rootResourceCell).add(curResourceCell);
		}
		int childNum = graphModel.getChildCount(curResourceCell);
		for (int i = 0; i < childNum; ++i) {
			mxCell childCell = (mxCell) graphModel.getChildAt(curResourceCell, i);
			cells.add(childCell);
			resources.add(childCell);
			traverseResourceHierarchy(rootResourceCell, childCell, layer + 1);
		}
	}
	
	/**
	 * Depth-first walk over edges. When a cell is reached again, index 0 keeps the larger depth
	 * and index 1 is copied from it; a cell reached at depth 2 and later at depth 4 ends as [4,
	 * 4]. Dashed edges are coloured and recorded but not followed. The first solid branch extends
	 * the current path, while each later branch starts a new path.
	 */
	public void constructPaths(mxCell curCell, int depth) {
		if (vertexToDepths.get(curCell) == null) {
			vertexToDepths.put(curCell, Arrays.asList(depth, depth));
		} else {
			List<Integer> depths = vertexToDepths.get(curCell);
			depths.set(0, Math.max(depths.get(0), depth));
			depths.set(1, depths.get(0));
		}
		paths.get(paths.size() - 1).add(curCell);
		int branchCount = 0;
		for(int i = 0; i < curCell.getEdgeCount(); i++) {
			mxCell edge = (mxCell) curCell.getEdgeAt(i);
			mxCellState state = view.getState(edge);
			mxCell dstCell = (mxCell) edge.getTarget();
			// Skips edges that target this cell or have no target, so only outgoing edges are
			// walked.
			if (curCell != dstCell && dstCell != null) {
				if ("true".equals(state.getStyle().get(mxConstants.STYLE_DASHED))) {
					state.getStyle().put(mxConstants.STYLE_STROKECOLOR, "#800080");
					dotEdges.get(curCell).add(dstCell);
				} else {
					++branchCount;
					if (branchCount > 1) {
						// The previous branch's recursion may have extended the last path, so it
						// is copied and cut back until curCell is at its end.
						List<mxCell> newPath = new ArrayList<>(paths.get(paths.size() - 1));
						while (newPath.get(newPath.size() - 1).getId() != curCell.getId()) {
							newPath.remove(newPath.size() - 1);
						}
						paths.add(newPath);
						constructPaths(dstCell, depth + 1);
					} else {
						constructPaths(dstCell, depth + 1);
					}
				}
			}
		}
	}
	
	/**
	 * Repeats two relaxations until a full pass changes nothing. The path rule pushes a cell to at
	 * least one column past the previous cell's index 1 and keeps its old value in index 1; for
	 * example, prev [2, 3] and cur [3, 3] gives cur [4, 3]. The rule does not apply when both
	 * neighbours are resources. The hierarchy rule makes a child inherit its parent's column if it
	 * has none, raises a child to its parent's column, and extends the parent's index 1 to the
	 * child's.
	 */
	public void recalcDepths() {
		while(true) {
			boolean isUpdated = false;
			for (List<mxCell> path: paths) {
				for (int i = 1; i < path.size(); ++i) {
					mxCell curCell = path.get(i);
					mxCell prevCell = path.get(i - 1);
					if ((!resources.contains(curCell) || !resources.contains(prevCell)) && vertexToDepths.get(curCell).get(0) < vertexToDepths.get(prevCell).get(1) + 1) {
						List<Integer> dists = vertexToDepths.get(curCell);
						dists.set(1, Math.max(dists.get(0), dists.get(1)));
						dists.set(0, vertexToDepths.get(prevCell).get(1) + 1);
						isUpdated = true;
					}
				}
			}
			for (mxCell rootCell: roots) {
				for (mxCell cell: orderInResourceHierarchy.get(rootCell)) {
					mxCell parentCell = (mxCell) graphModel.getParent(cell);
					if (!vertexToDepths.containsKey(cell)) {
						if (vertexToDepths.get(parentCell) != null) {
							vertexToDepths.put(cell, Arrays.asList(vertexToDepths.get(parentCell).get(0), vertexToDepths.get(parentCell).get(0)));
						}
					} else {
						if (vertexToDepths.get(parentCell) != null && vertexToDepths.get(parentCell).get(0) > vertexToDepths.get(cell).get(0)) {
							List<Integer> dists = vertexToDepths.get(cell);
							dists.set(1, Math.max(dists.get(0), dists.get(1)));
							dists.set(0, vertexToDepths.get(parentCell).get(0));
							isUpdated = true;
						}
						if (vertexToDepths.get(parentCell) != null && vertexToDepths.get(parentCell).get(1) < vertexToDepths.get(cell).get(1)) {
							List<Integer> dists = vertexToDepths.get(parentCell);
							dists.set(1, vertexToDepths.get(cell).get(1));
							isUpdated = true;
						}
					}
				}
			}
			if (!isUpdated) {
				break;
			}
		}
	}
	
	/**
	 * Only paths whose second cell is a hierarchy root seed the order. Walking their cells and all
	 * nested children makes paths that share a hierarchy follow each other, in the order they are
	 * first met.
	 */
	public void sortPaths() {
		for (int i = 0; i < paths.size(); ++i) {
			List<mxCell> path = paths.get(i);
			if (path.size() > 1 && roots.contains(path.get(1))) {
				for (mxCell c: path) {
					addPath(c);
				}
			}
		}
	}
	
	/**
	 * Appends every path through c that is not yet used, then recurses into c's model children so
	 * that paths through nested resources come next.
	 */
	public void addPath(mxCell c) {
		if (cellToPathIndex.get(c) != null) {
			for (int i: cellToPathIndex.get(c)) {
				if (!usedPathIndex.contains(i)) {
					order.add(i);
				}
				usedPathIndex.add(i);
			}
		}
		for (int i = 0; i < graphModel.getChildCount(c); ++i) {
			mxCell child = (mxCell) graphModel.getChildAt(c, i);
			addPath(child);
		}
	}

	public void layout1(mxCell rootCell) {
		Set<mxCell> movedSet = new HashSet<>(); // put moved cells in this set
		Map<Integer, List<mxCell>> movedMap = new TreeMap<>(); // put moved cells in this map according depths
		Map<Integer, Double> distToMaxX = new HashMap<>(); // maximal position for each depth
		double maxY = 0;
		int maxD = 0;
		
		putCellGeo(rootCell, 0, 0);
		
		for (mxCell c: cells) {
			if (vertexToDepths.get(c) != null) {
				maxD = Math.max(maxD, vertexToDepths.get(c).get(1));
			}
		}
		// Column -1 ends at 0 so column 0 starts at MOVE_X. The value -1 marks a column where
		// nothing has been placed yet.
		distToMaxX.put(-1, 0.0);
		for (int d = 0; d <= maxD; ++d) {
			movedMap.put(d, new ArrayList<>());
			distToMaxX.put(d, -1.0);
		}
		
		for (int i: order) {
			// Resets for each path. The first root, channel or event channel placed on a path
			// opens a new row below maxY, and later ones on the same path share that centre.
			double centerY = -1;
			
			for (mxCell cur: paths.get(i)) {
				// A cell shared by several paths keeps the position from the first path in order.
				if (movedSet.contains(cur)) {
					continue;
				}
				int d = vertexToDepths.get(cur).get(0);
				// For example, a cell in column 1 with distToMaxX[0] = 180 gets x = 280.
				double x = distToMaxX.get(d - 1) + MOVE_X;
				double endX = 0, endY = 0;
				
				if (roots.contains(cur) || channels.contains(cur) || eventChannels.contains(cur)) { 
					// if this is a root of resource hierarchy, a channel, or an event channel
					// perform its layout as well as its descendant in resource hierarchy
					// and location must avoid overlapping with other cells
					if (centerY == -1) {
						centerY = maxY + MOVE_Y + cur.getGeometry().getHeight() / 2;
					}
					double y = centerY - cur.getGeometry().getHeight() / 2;
					double ny = y, nx = x;
					// Moves the cell down below an overlapping placed root or channel. The test
					// uses the original y, and when several overlap, the last one met in the set's
					// iteration sets ny.
					for (mxCell m: movedSet) {
						if ((roots.contains(m) || channels.contains(m)) 
								&& cellOverlap(m.getGeometry().getX(), m.getGeometry().getY(), 
										m.getGeometry().getWidth(), m.getGeometry().getHeight(),
																	x, y, cur.getGeometry().getWidth(), cur.getGeometry().getHeight())) {
							ny = m.getGeometry().getY() + m.getGeometry().getHeight() + MOVE_Y;
						}
					}
					cur.getGeometry().setX(nx);
					cur.getGeometry().setY(ny);
					
					endX = nx + cur.getGeometry().getWidth();
					endY = ny + cur.getGeometry().getHeight();
					
					putCellGeo(cur, nx, ny);
					addMoved(movedSet, movedMap, cur, d);
					graphModel.setGeometry(cur, (mxGeometry)cur.getGeometry().clone());
					// Widening a column shifts every cell already placed in deeper columns to the
					// right.
					if (distToMaxX.get(d) < endX) {
						updateDistToMaxX(distToMaxX, movedSet, movedMap, d, maxD, endX);
					}
					maxY = Math.max(maxY, endY);
					
										
					// Pre-order means a parent always has its cellGeo entry before its children
					// are placed.
					for (mxCell c: orderInResourceHierarchy.get(cur)) {
						d = vertexToDepths.get(c).get(0);
						nx = x;
						mxCell parent = (mxCell) graphModel.getParent(c);
						// A child in its parent's column is nested with a MARGIN_WIDTH indent;
						// otherwise it starts at its own column's x.
						if (d == vertexToDepths.get(parent).get(0)) {
							nx = cellGeo.get(parent).get("x") + MARGIN_WIDTH;
						} else {
							nx = distToMaxX.get(d - 1) + MOVE_X;
						}
						
						// Stacks the child below any placed sibling whose depth range covers d, or
						// at MOVE_Y inside the parent if none does.
						double brotherMaxY = MOVE_Y;
						for (int j = 0; j < graphModel.getChildCount(parent); ++j) {
							mxCell child = (mxCell) graphModel.getChildAt(parent, j);
							if (child != c && movedSet.contains(child) 
									&& vertexToDepths.get(child).get(0) <= d && d <= vertexToDepths.get(child).get(1)) {
								brotherMaxY = Math.max(brotherMaxY, child.getGeometry().getY() + child.getGeometry().getHeight() + SPACE);
							}
						}
						
						// For example, a parent at absolute (100, 80) and a first child in the
						// same column give a relative (30, 50) and an absolute (130, 130).
						c.getGeometry().setX(nx - cellGeo.get(parent).get("x"));
						c.getGeometry().setY(brotherMaxY);
						graphModel.setGeometry(c, (mxGeometry)c.getGeometry().clone());
						addMoved(movedSet, movedMap, c, d);
						putCellGeo(c, nx, cellGeo.get(parent).get("y") + brotherMaxY);
						endX = cellGeo.get(c).get("x") + c.getGeometry().getWidth();
						endY = cellGeo.get(c).get("y") + c.getGeometry().getHeight();
						// Grows every ancestor up to the root to contain the child and returns the
						// root's bottom, which feeds maxY.
						endY = resize(parent, endX, endY);
						
						if (distToMaxX.get(d) < endX) {
							updateDistToMaxX(distToMaxX, movedSet, movedMap, d, maxD, endX);
						}
						maxY = Math.max(maxY, endY);
					}
				} 
			}
		}

		// For each dashed edge from a resource, compares it with every other dashed edge by the
		// centres of their end cells. If the two lie on one line and touch or overlap, both end
		// cells of the first edge move SHIFT to the right, in the geometry and in cellGeo.
		for (mxCell c: resources) {
			for (mxCell cc: dotEdges.get(c)) {
				for (Entry<mxCell, Set<mxCell>> entry: dotEdges.entrySet()) {
					mxCell u = entry.getKey();
					for (mxCell v: entry.getValue()) {
						if ((c == u && cc == v) || 
								(c == v && cc == u)) {
							continue;
						}
						double[] posC = {cellGeo.get(c).get("x") + c.getGeometry().getWidth() / 2, cellGeo.get(c).get("y") + c.getGeometry().getHeight() / 2};
						double[] posCC = {cellGeo.get(cc).get("x") + cc.getGeometry().getWidth() / 2, cellGeo.get(cc).get("y") + cc.getGeometry().getHeight() / 2};
						double[] posU = {cellGeo.get(u).get("x") + u.getGeometry().getWidth() / 2, cellGeo.get(u).get("y") + u.getGeometry().getHeight() / 2};
						double[] posV = {cellGeo.get(v).get("x") + v.getGeometry().getWidth() / 2, cellGeo.get(v).get("y") + v.getGeometry().getHeight() / 2};
						if (isStraightLine(posC, posCC, posU, posV)) {
							c.getGeometry().setX(c.getGeometry().getX() + SHIFT);
							cellGeo.get(c).replace("x", cellGeo.get(c).get("x") + SHIFT);
							cc.getGeometry().setX(cc.getGeometry().getX() + SHIFT);
							cellGeo.get(cc).replace("x", cellGeo.get(cc).get("x") + SHIFT);
							graphModel.setGeometry(c, c.getGeometry());
							graphModel.setGeometry(cc, cc.getGeometry());
						}
					}
				}
			}
		}
		
		// Gathers the distinct event channels whose paths enter the same second cell, then stacks
		// them vertically centred on that cell.
		for (int i: order) {
			mxCell cur = paths.get(i).get(1);
			
			List<mxCell> ecs = new ArrayList<>();
			for (int j: cellToPathIndex.get(cur)) {
				if (!ecs.contains(paths.get(j).get(0)) && cur == paths.get(j).get(1)) {
					ecs.add(paths.get(j).get(0));
				}
			}
			double centerY = cellGeo.get(cur).get("y") + cur.getGeometry().getHeight() / 2;
			double y = 0;
			// Total stack height is n*HEIGHT + (n-1)*SPACE. For n = 3 and centerY = 100, y starts
			// at 45, giving 45, 85 and 125 with a centre of 100. For n = 2, y starts at 65.
			if (ecs.size() % 2 != 0) {
				y = centerY - ecs.size() * HEIGHT / 2 - (ecs.size() - 1) / 2 * SPACE;
			} else {
				y =  centerY - ecs.size() * HEIGHT / 2 - (ecs.size() - 1) * SPACE / 2;
			}
			for (int j: order) {
				mxCell other = paths.get(j).get(0);
				if (ecs.contains(other)) {
				
				}
			}
			// Setting the relative y to an absolute value holds because event channels are
			// children of rootCell, whose cellGeo is (0, 0).
			for (mxCell ec: ecs) {
				ec.getGeometry().setY(y);
				graphModel.setGeometry(ec, ec.getGeometry());
				cellGeo.get(ec).replace("y", y);
				y += HEIGHT + SPACE;
			}
		}
		
		// Selection sort of the column-0 cells by absolute y. Each round picks the unused cell
		// with the smallest y.
		List<mxCell> sortedEcs = new ArrayList<>();
		Set<mxCell> usedEcs = new HashSet<>();
		for (int i = 0; i < movedMap.get(0).size(); ++i) {
			mxCell minEc = movedMap.get(0).get(0);
			double ecMinY = Double.MAX_VALUE;
			for (mxCell ec: movedMap.get(0)) {
				if (!usedEcs.contains(ec)) {
					if (cellGeo.get(ec).get("y") < ecMinY) {
						minEc = ec;
						ecMinY = cellGeo.get(ec).get("y");
					}
				}
			}
			sortedEcs.add(minEc);
			usedEcs.add(minEc);
		}
		
		// Pushes each cell down to sit at least SPACE below its predecessor. With pre at y 40 and
		// height 30 and cur at y 70, dy is 10 and cur moves to 80.
		for (int i = 1; i < sortedEcs.size(); ++i) {
			mxCell cur = sortedEcs.get(i), pre = sortedEcs.get(i - 1);
			if (cellGeo.get(cur).get("y") < cellGeo.get(pre).get("y") + pre.getGeometry().getHeight() + SPACE) {
				double dy = cellGeo.get(pre).get("y") + pre.getGeometry().getHeight() + SPACE - cellGeo.get(cur).get("y");
				cur.getGeometry().setY(cur.getGeometry().getY() + dy);
				cellGeo.get(cur).replace("y", cellGeo.get(cur).get("y") + dy);
				graphModel.setGeometry(cur, cur.getGeometry());
			}
		}
	}
	
	/**
	 * Same pipeline as layout1, except that only roots and event channels open rows, there is no
	 * overlap test, and channels are centred on the cell before them in the path. It expects every
	 * collected cell to have a depth entry.
	 */
	public void layout2(mxCell rootCell) {
		Set<mxCell> movedSet = new HashSet<>(); // put moved cells in this set
		Map<Integer, List<mxCell>> movedMap = new TreeMap<Integer, List<mxCell>>(); // put moved cells in this map according depths
		Map<Integer, Double> distToMaxX = new HashMap<>(); // maximal position for each depth
		double maxY = 0;
		int maxD = 0;
		
		putCellGeo(rootCell, 0, 0);
		
		for (mxCell c: cells) {
			maxD = Math.max(maxD, vertexToDepths.get(c).get(1));
		}
		distToMaxX.put(-1, 0.0);
		for (int d = 0; d <= maxD; ++d) {
			movedMap.put(d, new ArrayList<>());
			distToMaxX.put(d, -1.0);
		}
		
		for (int i: order) {
			double centerY = -1;
			
			for (int j = 0; j < paths.get(i).size(); ++j) {
				mxCell cur = paths.get(i).get(j);
				if (!movedSet.contains(cur)) {
					int d = vertexToDepths.get(cur).get(0);
					double x = distToMaxX.get(d - 1) + MOVE_X;
					double endX = 0, endY = 0;
					if (roots.contains(cur) || eventChannels.contains(cur)) { 
						// if this is a root of resource hierarchy or an event channel
						// perform its layout as well as its descendant in resource hierarchy
						if (centerY == -1) {
							centerY = maxY + MOVE_Y + cur.getGeometry().getHeight() / 2;
						}
						double y = centerY - cur.getGeometry().getHeight() / 2;
						double ny = y, nx = x;
						
						cur.getGeometry().setX(nx);
						cur.getGeometry().setY(ny);
						
						endX = nx + cur.getGeometry().getWidth();
						endY = ny + cur.getGeometry().getHeight();
						
						putCellGeo(cur, nx, ny);
						addMoved(movedSet, movedMap, cur, d);
						graphModel.setGeometry(cur, (mxGeometry)cur.getGeometry().clone());
						
						if (distToMaxX.get(d) < endX) {
							updateDistToMaxX(distToMaxX, movedSet, movedMap, d, maxD, endX);
						}
						maxY = Math.max(maxY, endY);
											
						for (mxCell c: orderInResourceHierarchy.get(cur)) {
							d = vertexToDepths.get(c).get(0);
							nx = x;
							mxCell parent = (mxCell) graphModel.getParent(c);
							if (d == vertexToDepths.get(parent).get(0)) {
								nx = cellGeo.get(parent).get("x") + MARGIN_WIDTH;
							} else {
								nx = distToMaxX.get(d - 1) + MOVE_X;
							}
							
							double brotherMaxY = MOVE_Y;
							for (int k = 0; k < graphModel.getChildCount(parent); ++k) {
								mxCell child = (mxCell) graphModel.getChildAt(parent, k);
								if (child != c && movedSet.contains(child) 
										&& vertexToDepths.get(child).get(0) <= d && d <= vertexToDepths.get(child).get(1)) {
									brotherMaxY = Math.max(brotherMaxY, child.getGeometry().getY() + child.getGeometry().getHeight() + SPACE);
								}
							}
							
							c.getGeometry().setX(nx - cellGeo.get(parent).get("x"));
							c.getGeometry().setY(brotherMaxY);
							graphModel.setGeometry(c, (mxGeometry)c.getGeometry().clone());
							addMoved(movedSet, movedMap, c, d);
							putCellGeo(c, nx, cellGeo.get(parent).get("y") + brotherMaxY);
							endX = cellGeo.get(c).get("x") + c.getGeometry().getWidth();
							endY = cellGeo.get(c).get("y") + c.getGeometry().getHeight();
							endY = resize(parent, endX, endY);
							
							if (distToMaxX.get(d) < endX) {
								updateDistToMaxX(distToMaxX, movedSet, movedMap, d, maxD, endX);
							}
							maxY = Math.max(maxY, endY);
						}
					} 
					// A channel has an incoming edge, so it is never the first cell of a path, and
					// j - 1 is at least 0.
					if (channels.contains(cur)) {
						mxCell pre = paths.get(i).get(j - 1);
						centerY = cellGeo.get(pre).get("y") + pre.getGeometry().getHeight() / 2;
						double y = centerY - cur.getGeometry().getHeight() / 2;
						
						cur.getGeometry().setX(x);
						cur.getGeometry().setY(y);
						
						endX = x + cur.getGeometry().getWidth();
						endY = y + cur.getGeometry().getHeight();
						
						putCellGeo(cur, x, y);
						addMoved(movedSet, movedMap, cur, d);
						graphModel.setGeometry(cur, (mxGeometry)cur.getGeometry().clone());
						
						if (distToMaxX.get(d) < endX) {
							updateDistToMaxX(distToMaxX, movedSet, movedMap, d, maxD, endX);
						}
						maxY = Math.max(maxY, endY);
					}
				}
			}
		}
		
		// Same dashed-edge separation, event-channel stacking and column-0 spacing as in layout1.
		for (mxCell c: resources) {
			for (mxCell cc: dotEdges.get(c)) {
				for (Entry<mxCell, Set<mxCell>> entry: dotEdges.entrySet()) {
					mxCell u = entry.getKey();
					for (mxCell v: entry.getValue()) {
						if ((c == u && cc == v) || 
								(c == v && cc == u)) {
							continue;
						}
						double[] posC = {cellGeo.get(c).get("x") + c.getGeometry().getWidth() / 2, cellGeo.get(c).get("y") + c.getGeometry().getHeight() / 2};
						double[] posCC = {cellGeo.get(cc).get("x") + cc.getGeometry().getWidth() / 2, cellGeo.get(cc).get("y") + cc.getGeometry().getHeight() / 2};
						double[] posU = {cellGeo.get(u).get("x") + u.getGeometry().getWidth() / 2, cellGeo.get(u).get("y") + u.getGeometry().getHeight() / 2};
						double[] posV = {cellGeo.get(v).get("x") + v.getGeometry().getWidth() / 2, cellGeo.get(v).get("y") + v.getGeometry().getHeight() / 2};
						if (isStraightLine(posC, posCC, posU, posV)) {
							c.getGeometry().setX(c.getGeometry().getX() + SHIFT);
							cellGeo.get(c).replace("x", cellGeo.get(c).get("x") + SHIFT);
							cc.getGeometry().setX(cc.getGeometry().getX() + SHIFT);
							cellGeo.get(cc).replace("x", cellGeo.get(cc).get("x") + SHIFT);
							graphModel.setGeometry(c, c.getGeometry());
							graphModel.setGeometry(cc, cc.getGeometry());
						}
					}
				}
			}
		}
		
		for (int i: order) {
			mxCell cur = paths.get(i).get(1);
			
			List<mxCell> ecs = new ArrayList<>();
			for (int j: cellToPathIndex.get(cur)) {
				if (!ecs.contains(paths.get(j).get(0)) && cur == paths.get(j).get(1)) {
					ecs.add(paths.get(j).get(0));
				}
			}
			
			double centerY = cellGeo.get(cur).get("y") + cur.getGeometry().getHeight() / 2;
			double y = 0;
			if (ecs.size() % 2 != 0) {
				y = centerY - ecs.size() * HEIGHT / 2 - (ecs.size() - 1) / 2 * SPACE;
			} else {
				y =  centerY - ecs.size() * HEIGHT / 2 - (ecs.size() - 1) * SPACE / 2;
			}
			
			for (int j: order) {
				mxCell other = paths.get(j).get(0);
				if (ecs.contains(other)) {
					
				}
			}
			
			for (mxCell ec: ecs) {
				ec.getGeometry().setY(y);
				graphModel.setGeometry(ec, ec.getGeometry());
				cellGeo.get(ec).replace("y", y);
				y += HEIGHT + SPACE;
			}
		}
		
		List<mxCell> sortedEcs = new ArrayList<>();
		Set<mxCell> usedEcs = new HashSet<>();
		for (int i = 0; i < movedMap.get(0).size(); ++i) {
			mxCell minEc = movedMap.get(0).get(0);
			double ecMinY = Double.MAX_VALUE;
			for (mxCell ec: movedMap.get(0)) {
				if (!usedEcs.contains(ec)) {
					if (cellGeo.get(ec).get("y") < ecMinY) {
						minEc = ec;
						ecMinY = cellGeo.get(ec).get("y");
					}
				}
			}
			sortedEcs.add(minEc);
			usedEcs.add(minEc);
		}
		
		for (int i = 1; i < sortedEcs.size(); ++i) {
			mxCell cur = sortedEcs.get(i), pre = sortedEcs.get(i - 1);
			if (cellGeo.get(cur).get("y") < cellGeo.get(pre).get("y") + pre.getGeometry().getHeight() + SPACE) {
				double dy = cellGeo.get(pre).get("y") + pre.getGeometry().getHeight() + SPACE - cellGeo.get(cur).get("y");
				cur.getGeometry().setY(cur.getGeometry().getY() + dy);
				cellGeo.get(cur).replace("y", cellGeo.get(cur).get("y") + dy);
				graphModel.setGeometry(cur, cur.getGeometry());
			}
		}
	}
	
	/**
	 * Replaces any earlier entry for c with a new map holding the absolute coordinates.
	 */
	public void putCellGeo(mxCell c, double x, double y) {
		cellGeo.put(c, new HashMap<String, Double>());
		cellGeo.get(c).put("x", x);
		cellGeo.get(c).put("y", y);
	}
	
	/**
	 * Keeps the set and the per-depth lists in step. d must be a key of mm, that is, 0 to maxD.
	 */
	public void addMoved(Set<mxCell> ms, Map<Integer, List<mxCell>> mm, mxCell c, int d) {
		ms.add(c);
		mm.get(d).add(c);
	}
	
	// checks whether two segments lie on one straight line
	public boolean isStraightLine(double[] u1, double[] v1, double[] u2, double[] v2) {
		double gradient1 = 0, length1 = Math.pow(u1[0] - v1[0], 2) + Math.pow(u1[1] - v1[1], 2);
		double gradient2 = 0, length2 = Math.pow(u2[0] - v2[0], 2) + Math.pow(u2[1] - v2[1], 2);
		boolean isVertical = false;
		
		if (u1[0] == v1[0]) {
			isVertical = true;
		} else {
			gradient1 = (u1[1] - v1[1]) / (u1[0] - v1[0]);
		}
		if (isVertical) {
			if (u2[0] == v2[0]) {
				gradient2 = (u2[1] - v2[1]) / (u2[0] - v2[0]);
			} else {
				return false;
			}
		} else {
			gradient2 = (u2[1] - v2[1]) / (u2[0] - v2[0]);
			if (Math.abs(gradient1 - gradient2) > delta) {
				return false;
			}
		}
		double[][] firstPair = {u1, v1};
		double[][] secondPair = {u2, v2};
		double maxLength = 0;
		for (double[] p1: firstPair) {
			for (double[] p2: secondPair) {
				double gradient3 = 0, distSq = Math.pow(p1[0] - p2[0], 2) + Math.pow(p1[1] - p2[1], 2);
				if (isVertical) {
					if (p1[0] == p2[0]) {
						maxLength = Math.max(maxLength, distSq);
					} else {
						return false;
					}
				} else {
					if (p1[0] == p2[0]) {
						return false;
					}
					gradient3 = (p2[1] - p1[1]) / (p2[0] - p1[0]);
					if (gradient1 - gradient3 > delta) {
						return false;
					} else {
						maxLength = Math.max(maxLength, distSq);
					}
				}
			}
		}
		if (Math.sqrt(length1) + Math.sqrt(length2) < Math.sqrt(maxLength)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Axis-aligned rectangle test that includes touching edges: a at x 0 with width 80 and b at x
	 * 80 overlap horizontally.
	 */
	public boolean cellOverlap(double ax, double ay, double aw, double ah, double bx, double by, double bw, double bh) {
		if (((ax <= bx && bx <= ax + aw) || (bx <= ax && ax <= bx + bw)) &&
				((ay <= by && by <= ay + ah) || (by <= ay && ay <= by + bh))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Sets column d's right end to endX and fills any deeper column still at -1 with the same
	 * value. Every cell placed in deeper columns, visited in ascending depth through the TreeMap,
	 * shifts right by endX - preEndX; for example, 200 to 260 moves them 60. Shifted cells that
	 * are not roots or channels grow their ancestors, and each column's right end is raised as
	 * needed.
	 */
	public void updateDistToMaxX(Map<Integer, Double> distToMaxX, Set<mxCell> movedSet, Map<Integer, List<mxCell>> movedMap, int d, int md, double endX) {
		double preEndX = distToMaxX.get(d);
		distToMaxX.replace(d, endX);
		for (int i = d + 1; i <= md; ++i) {
			if (distToMaxX.get(i) == -1) {
				distToMaxX.replace(i, endX);
			}
		}
		for (Entry<Integer, List<mxCell>> entry: movedMap.entrySet()) {
			if (entry.getKey() <= d) {
				continue;
			}
			for (mxCell cell: entry.getValue()) {
				double newX = cellGeo.get(cell).get("x") + endX - preEndX;
				mxCell cp = (mxCell) cell.getParent();
				relocateX(cell, newX, cellGeo.get(cp).get("x"));
				
				if (!roots.contains(cell) && !channels.contains(cell)) {
					mxCell ancestor = (mxCell) graphModel.getParent(cell);
					resize(ancestor, cellGeo.get(cell).get("x") + cell.getGeometry().getWidth(), cellGeo.get(cell).get("y") + cell.getGeometry().getHeight());
				}
				
				if (distToMaxX.get(entry.getKey()) < cellGeo.get(cell).get("x") + cell.getGeometry().getWidth()) {
					distToMaxX.replace(entry.getKey(), cellGeo.get(cell).get("x") + cell.getGeometry().getWidth());
					for (int i = entry.getKey() + 1; i <= md; ++i) {
						if (distToMaxX.get(i) == -1) {
							distToMaxX.replace(i, cellGeo.get(cell).get("x") + cell.getGeometry().getWidth());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Grows ancestor so its right and bottom edges sit a margin beyond (endX, endY), then repeats
	 * with the ancestor's own bottom-right on its parent. It stops after a hierarchy root and
	 * returns that root's bottom. The chain from ancestor is expected to reach a root.
	 */
	public double resize(mxCell ancestor, double endX, double endY) {
		while(true) {
			boolean isChanging = false;
			if (ancestor.getGeometry().getWidth() < endX - cellGeo.get(ancestor).get("x") + MARGIN_WIDTH) {
				ancestor.getGeometry().setWidth(endX - cellGeo.get(ancestor).get("x") + MARGIN_WIDTH);
				isChanging = true;
			}
			if (ancestor.getGeometry().getHeight() < endY - cellGeo.get(ancestor).get("y") + MARGIN_HEIGHT){
				ancestor.getGeometry().setHeight(endY - cellGeo.get(ancestor).get("y") + MARGIN_HEIGHT);
 				isChanging = true;
			}
			if (isChanging) {
				graphModel.setGeometry(ancestor, ancestor.getGeometry());
			}
			endX = cellGeo.get(ancestor).get("x") + ancestor.getGeometry().getWidth();
			endY = cellGeo.get(ancestor).get("y") + ancestor.getGeometry().getHeight();
			
			if (roots.contains(ancestor)) {
				break;
			} else {
				ancestor = (mxCell) ancestor.getParent();
			}
		}
		return endY;
	}
	
	/**
	 * nx is the new absolute x and dx the parent's absolute x. The geometry takes the relative
	 * value and cellGeo the absolute one.
	 */
	public void relocateX(mxCell c, double nx, double dx) {
		c.getGeometry().setX(nx - dx);
		graphModel.setGeometry(c, (mxGeometry)c.getGeometry().clone());
		cellGeo.get(c).replace("x", nx);
	}
}
