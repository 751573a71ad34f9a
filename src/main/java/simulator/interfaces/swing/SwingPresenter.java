/*
 * Mirrors a simulated screen's state into a Swing panel and wires each created component back to
 * the simulator. The constructor looks up the model's channels by name and registers this
 * presenter for screen updates and the inner SwingLayout for layout changes. Each screen update
 * compares the widget keys of the current and next screen JSON. Components whose keys vanished are
 * removed, and their receivers are unregistered through channelAndResourcesForReceiving.
 * Components for new keys are created, with receivers that push later changes of visibility, text,
 * position, size or table data into them, and with senders that feed button clicks and typed text
 * back to the simulator.
 */
package simulator.interfaces.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Term;
import models.dataConstraintModel.JsonTerm;
import models.dataConstraintModel.ListTerm;
import models.dataConstraintModel.MapTerm;
import models.dataConstraintModel.ResourcePath;
import models.dataFlowModel.DataTransferChannel;

import simulator.Event;
import simulator.Resource;
import simulator.Simulator;
import simulator.SystemState;
import simulator.interfaces.INativeReceiver;

/**
 * The simulator calls onReceiveFromModel on this instance for events on the ScreenUpdate channel;
 * per-widget changes arrive at the separate receiver objects registered while widgets are added.
 */
public class SwingPresenter implements INativeReceiver {
	
	/**
	 * These names must match channel names in the simulator's model, because the constructor looks
	 * each channel up by exactly this string.
	 */
	public final String screenUpdateChannelName = "ScreenUpdate";
	public final String setLayoutChannelName = "SetLayout";
	public final String setVisibleChannelName = "SetVisible";
	public final String setTextChannelName = "SetText";
	public final String setXChannelName = "SetX";
	public final String setYChannelName = "SetY";
	public final String setWidthChannelName = "SetWidth";
	public final String setHeightChannelName = "SetHeight";

	/**
	 * MouseEvent and TextEvent are looked up with getInputChannel, unlike the other names, which
	 * go through getChannel; these two channels carry user input from the components into the
	 * model.
	 */
	public final String mouseEventChannelName = "MouseEvent";
	public final String textEventChannelName = "TextEvent";
	public final String OnTableChangedChannelName="OnTableChanged";

	protected JPanel mainPanel;
	protected Simulator simulator;
	/**
	 * Maps a widget key to the Swing component added to mainPanel for it. Removal looks the key up
	 * here, so a key skipped when it was added simply has no entry.
	 */
	protected Map<String, Component> components;

	protected DataTransferChannel screenUpdateChannel;
	protected DataTransferChannel setLayoutChannel;
	protected DataTransferChannel setVisibleChannel;
	protected DataTransferChannel setTextChannel;
	protected DataTransferChannel setXChannel;
	protected DataTransferChannel setYChannel;
	protected DataTransferChannel setWidthChannel;
	protected DataTransferChannel setHeightChannel;
	protected DataTransferChannel mouseEventChannel;
	protected DataTransferChannel textEventChannel;
	protected DataTransferChannel onTableChangedChannel;
	/**
	 * Registry of per-widget receivers: for each receiving channel, widget key to the resource
	 * stored when that widget's receiver was registered. Removal walks every channel here and
	 * passes the stored resource to removeNativeReceiver, so each registration made while adding
	 * must also be recorded here.
	 */
	protected Map<DataTransferChannel, Map<String, Resource>> channelAndResourcesForReceiving = new HashMap<DataTransferChannel, Map<String, Resource>>();

	/**
	 * All channel fields are assigned before any receiver is registered, because
	 * onReceiveFromModel reads them when widgets are added. Only the screen-wide receivers are
	 * registered here; per-widget ones follow as widgets appear.
	 */
	public SwingPresenter(JPanel mainPanel, Simulator simulator) {

		this.mainPanel = mainPanel;
		this.simulator = simulator;
		components = new HashMap<>();
		screenUpdateChannel = (DataTransferChannel)simulator.getModel().getChannel(screenUpdateChannelName);
		setLayoutChannel = (DataTransferChannel)simulator.getModel().getChannel(setLayoutChannelName);
		setVisibleChannel = (DataTransferChannel)simulator.getModel().getChannel(setVisibleChannelName);
		setTextChannel = (DataTransferChannel)simulator.getModel().getChannel(setTextChannelName);
		setXChannel = (DataTransferChannel)simulator.getModel().getChannel(setXChannelName);
		setYChannel = (DataTransferChannel)simulator.getModel().getChannel(setYChannelName);
		setWidthChannel = (DataTransferChannel)simulator.getModel().getChannel(setWidthChannelName);
		setHeightChannel = (DataTransferChannel)simulator.getModel().getChannel(setHeightChannelName);
		mouseEventChannel = (DataTransferChannel)simulator.getModel().getInputChannel(mouseEventChannelName);
		textEventChannel = (DataTransferChannel)simulator.getModel().getInputChannel(textEventChannelName);
		onTableChangedChannel = (DataTransferChannel)simulator.getModel().getChannel(OnTableChangedChannelName);

		// The presenter handles whole-screen updates, while layout-only changes go through
		// SwingLayout on the SetLayout channel; both set the same mainPanel.
		simulator.addNativeReceiver(this, screenUpdateChannel);
		simulator.addNativeReceiver(new SwingLayout(), setLayoutChannel);

	}

	@Override
	public void onReceiveFromModel(Event event, SystemState nextSystemState) {

		// The message must be a Term whose first two children are the current and the next screen
		// as JSON; anything shorter or of another shape is ignored without touching the panel.
		Expression message = event.getMessage();
		if(!(message instanceof Term) || ((Term) message).getChildren().size() < 2)
			return;
		
		Expression curScExp = ((Term) message).getChild(0);
		Expression nextScExp = ((Term) message).getChild(1);
		if(!(curScExp instanceof JsonTerm) || !(nextScExp instanceof JsonTerm))
			return;

		JsonTerm curSc = (JsonTerm) curScExp;
		JsonTerm nextSc = (JsonTerm) nextScExp;

		{
			// ProcessUpdate layout info
			Expression newLayout = nextSc.get("layout");
			// "true" installs a FlowLayout, which arranges the components itself. "false" removes
			// the layout manager, so the coordinates and sizes set below are used as given. Any
			// other value keeps the current layout.
			if(newLayout != null) {
				if(newLayout.toString().equals("true"))
					mainPanel.setLayout(new FlowLayout());
				else if(newLayout.toString().equals("false"))
					mainPanel.setLayout(null);
			}
		}
		
		// Both widget collections must be maps. Otherwise the method returns here, and a layout
		// change made above is left without validate or repaint.
		Expression oldWidgets = curSc.get("widgets");
		Expression newWidgets = nextSc.get("widgets");
		if(!(oldWidgets instanceof MapTerm) || !(newWidgets instanceof MapTerm))
			return;

		// The copies make removeAll act on new sets and not on the maps. Example: old keys {a, b}
		// and new keys {b, c} leave oldWidSet = {a} (to remove) and newWidSet = {c} (to add); b
		// keeps its component and receivers even if its contents changed.
		Set<String> oldWidSet = new HashSet<String>(((MapTerm) oldWidgets).keySet());
		Set<String> newWidSet = new HashSet<String>(((MapTerm) newWidgets).keySet());
		oldWidSet.removeAll(((MapTerm) newWidgets).keySet());
		newWidSet.removeAll(((MapTerm) oldWidgets).keySet());
		// When no widget key was added or removed, only a layout change made above is laid out and
		// redrawn.
		if(oldWidSet.isEmpty() && newWidSet.isEmpty()) {
			mainPanel.validate();
			mainPanel.repaint();
			return; // nothing to do
		}

		// remove widgets
		for(String oldWid : oldWidSet) {
			// A key that was skipped when added (not a JSON value, or of an unknown type) has no
			// component.
			Component component = components.get(oldWid);
			if(component != null)
				mainPanel.remove(component);
		}
		// Every channel's map is checked for every removed key; a null from remove means that
		// widget registered nothing on that channel (for example no text receiver for a table), so
		// nothing is unregistered.
		for(DataTransferChannel channel : channelAndResourcesForReceiving.keySet()) {
			Map<String, Resource> widToResource = channelAndResourcesForReceiving.get(channel);
			for(String oldWid : oldWidSet) {
				Resource resource = widToResource.remove(oldWid);
				if(resource != null) {
					simulator.removeNativeReceiver(channel, resource);
				}
			}
		}

		// add widgets
		{
			// Widget resources come from nextSystemState: the screen resource is found by the
			// event's input resource identifier, then its "widgets" child, then the child named by
			// each new key.
			Resource screenResource = nextSystemState.getResource(event.getInputResource().getResourceIdentifier());
			Resource widgetsResource = screenResource.getChildrenMap().get("widgets");
			for(String newWid : newWidSet) {
				Expression value = ((MapTerm) newWidgets).get(newWid);
				// Values that are not JSON objects get no component, no components entry and no
				// receivers.
				if(!(value instanceof JsonTerm))
					continue;

				JsonTerm widget = (JsonTerm) value;
				Resource widgetResource = widgetsResource.getChildrenMap().get(newWid);
				Expression type = widget.get("type");
				// The widget's type must be a Constant holding a String. "button", "label",
				// "table" and "textInput" each build a component; any other type is skipped
				// silently.
				if(type instanceof Constant && ((String)((Constant)type).getValue()).equals("button")) {

					Expression text = widget.get("text");
					Expression x = widget.get("x");
					Expression y = widget.get("y");
					Expression width = widget.get("width");
					Expression height = widget.get("height");

					// text must be a Constant holding a String. The coordinates and sizes are
					// parsed from their printed form, so they must print as plain integers or
					// parseInt throws NumberFormatException.
					JButton button = new JButton((String) ((Constant) text).getValue());
					// Location is applied only when both x and y are present, and size only when
					// both width and height are. Under a FlowLayout the layout manager replaces
					// both on the next layout.
					if (x != null && y != null) {
						button.setLocation(Integer.parseInt(x.toString()), Integer.parseInt(y.toString()));
					}

					if (width != null && height != null) {
						button.setSize(Integer.parseInt(width.toString()), Integer.parseInt(height.toString()));
					}
					mainPanel.add(button);

					// Recorded so that a later update that drops this key can remove the button
					// from the panel.
					components.put(newWid, button);

					// add to registry
					{
						// add send native receiver
						ResourcePath resPath = mouseEventChannel.getOutputResources().iterator().next();
						// Mouse events on the button are sent to the MouseEvent channel, addressed
						// to the first output resource path of that channel and carrying this
						// widget's resource.
						button.addMouseListener(new ComponentMouseSender(simulator, mouseEventChannel, resPath, widgetResource));

						// add receive native receiver
						ComponentVisibilityReceiver nativeVisibilityReceiver = new ComponentVisibilityReceiver(button);
						// The visibility receiver listens on the widget's "visible" child, while
						// the registry keeps the widget resource itself under this key for later
						// removal.
						simulator.addNativeReceiver(nativeVisibilityReceiver, setVisibleChannel, widgetResource.getChildrenMap().get("visible"));
						Map<String, Resource> resources = channelAndResourcesForReceiving.get(setVisibleChannel);
						if(resources == null) {
							resources = new HashMap<>();
							channelAndResourcesForReceiving.put(setVisibleChannel, resources);
						}
						resources.put(newWid, widgetResource);

						ComponentTextReceiver nativeTextReceiver = new ComponentTextReceiver(button);
						simulator.addNativeReceiver(nativeTextReceiver, setTextChannel, widgetResource.getChildrenMap().get("text"));
						resources = channelAndResourcesForReceiving.get(setTextChannel);
						if(resources == null) {
							resources = new HashMap<>();
							channelAndResourcesForReceiving.put(setTextChannel, resources);
						}
						resources.put(newWid, widgetResource);

						{
							// Position and size receivers are registered only when the widget
							// resource has the matching child, so a widget without an "x" entry
							// never reacts to SetX.
							Resource widgetXResource = widgetResource.getChildrenMap().get("x");
							if(widgetXResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentXReceiver nativeXReceiver = new ComponentXReceiver(button);
								simulator.addNativeReceiver(nativeXReceiver, setXChannel, widgetXResource);
								resources = channelAndResourcesForReceiving.get(setXChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setXChannel, resources);
								}
								resources.put(newWid, widgetXResource);
							}
						}
						{
							Resource widgetYResource = widgetResource.getChildrenMap().get("y");
							if(widgetYResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentYReceiver nativeYReceiver = new ComponentYReceiver(button);
								simulator.addNativeReceiver(nativeYReceiver, setYChannel, widgetYResource);
								resources = channelAndResourcesForReceiving.get(setYChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setYChannel, resources);
								}
								resources.put(newWid, widgetYResource);
							}
						}
						{
							Resource widgetWidthResource = widgetResource.getChildrenMap().get("width");
							if(widgetWidthResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentWidthReceiver nativeWidthReceiver = new ComponentWidthReceiver(button);
								simulator.addNativeReceiver(nativeWidthReceiver, setWidthChannel, widgetWidthResource);
								resources = channelAndResourcesForReceiving.get(setWidthChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setWidthChannel, resources);
								}
								resources.put(newWid, widgetWidthResource);
							}
						}
						{
							Resource widgetHeightResource = widgetResource.getChildrenMap().get("height");
							if(widgetHeightResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentHeightReceiver nativeHeightReceiver = new ComponentHeightReceiver(button);
								simulator.addNativeReceiver(nativeHeightReceiver, setHeightChannel, widgetHeightResource);
								resources = channelAndResourcesForReceiving.get(setHeightChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setHeightChannel, resources);
								}
								resources.put(newWid, widgetHeightResource);
							}
						}

					}
				}
				else if(type instanceof Constant && ((String)((Constant)type).getValue()).equals("label")) {

					Expression text = widget.get("text");
					Expression x = widget.get("x");
					Expression y = widget.get("y");
					Expression width = widget.get("width");
					Expression height = widget.get("height");

					// A label is built and registered like a button, with the same text, position,
					// size, visibility and text receivers, but with no sender, because it produces
					// no input events.
					JLabel label = new JLabel((String) ((Constant) text).getValue());
					if (x != null && y != null) {
						label.setLocation(Integer.parseInt(x.toString()), Integer.parseInt(y.toString()));
					}

					if (width != null && height != null) {
						label.setSize(Integer.parseInt(width.toString()), Integer.parseInt(height.toString()));
					}
					mainPanel.add(label);

					components.put(newWid, label);

					// add to registry
					{

						// add receive native receiver
						ComponentVisibilityReceiver nativeVisibilityReceiver = new ComponentVisibilityReceiver(label);
						// Same pattern as for buttons: listen on the "visible" child, record the
						// widget resource under this key.
						simulator.addNativeReceiver(nativeVisibilityReceiver, setVisibleChannel, widgetResource.getChildrenMap().get("visible"));
						Map<String, Resource> resources = channelAndResourcesForReceiving.get(setVisibleChannel);
						if(resources == null) {
							resources = new HashMap<>();
							channelAndResourcesForReceiving.put(setVisibleChannel, resources);
						}
						resources.put(newWid, widgetResource);

						ComponentTextReceiver nativeTextReceiver = new ComponentTextReceiver(label);
						simulator.addNativeReceiver(nativeTextReceiver, setTextChannel, widgetResource.getChildrenMap().get("text"));
						resources = channelAndResourcesForReceiving.get(setTextChannel);
						if(resources == null) {
							resources = new HashMap<>();
							channelAndResourcesForReceiving.put(setTextChannel, resources);
						}
						resources.put(newWid, widgetResource);

						{
							Resource widgetXResource = widgetResource.getChildrenMap().get("x");
							if(widgetXResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentXReceiver nativeXReceiver = new ComponentXReceiver(label);
								simulator.addNativeReceiver(nativeXReceiver, setXChannel, widgetXResource);
								resources = channelAndResourcesForReceiving.get(setXChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setXChannel, resources);
								}
								resources.put(newWid, widgetXResource);
							}
						}
						{
							Resource widgetYResource = widgetResource.getChildrenMap().get("y");
							if(widgetYResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentYReceiver nativeYReceiver = new ComponentYReceiver(label);
								simulator.addNativeReceiver(nativeYReceiver, setYChannel, widgetYResource);
								resources = channelAndResourcesForReceiving.get(setYChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setYChannel, resources);
								}
								resources.put(newWid, widgetYResource);
							}
						}
						{
							Resource widgetWidthResource = widgetResource.getChildrenMap().get("width");
							if(widgetWidthResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentWidthReceiver nativeWidthReceiver = new ComponentWidthReceiver(label);
								simulator.addNativeReceiver(nativeWidthReceiver, setWidthChannel, widgetWidthResource);
								resources = channelAndResourcesForReceiving.get(setWidthChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setWidthChannel, resources);
								}
								resources.put(newWid, widgetWidthResource);
							}
						}
						{
							Resource widgetHeightResource = widgetResource.getChildrenMap().get("height");
							if(widgetHeightResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentHeightReceiver nativeHeightReceiver = new ComponentHeightReceiver(label);
								simulator.addNativeReceiver(nativeHeightReceiver, setHeightChannel, widgetHeightResource);
								resources = channelAndResourcesForReceiving.get(setHeightChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setHeightChannel, resources);
								}
								resources.put(newWid, widgetHeightResource);
							}
						}

					}
					
				}
				
				else if(type instanceof Constant && ((String)((Constant)type).getValue()).equals("table")) {
					Expression x = widget.get("x");
					Expression y = widget.get("y");
					Expression width = widget.get("width");
					Expression height = widget.get("height");

					// A table needs "data" as a map, "columns" as a list and "primaryKeyName" as a
					// Constant. A missing or differently typed entry makes these casts or later
					// calls throw before any component is added.
					MapTerm data= (MapTerm) widget.get("data");
					ListTerm columnsList= (ListTerm) widget.get("columns");
					Constant rowNumExp= (Constant) widget.get("rowNum");
					Constant rowHeightExp=(Constant) widget.get("rowHeight");
					Constant primaryKeyNameExp=(Constant) widget.get("primaryKeyName");

					// A non-empty primaryKeyName adds a leading column that shows each row's map
					// key under that header.
					boolean primaryKeyVisible=!primaryKeyNameExp.getValue().equals("");
					
					// Example: columns [name, age] with primaryKeyName "id" give colNum 3 and
					// headers [id, name, age]; with an empty name, colNum is 2 and the headers are
					// [name, age].
					int colNum=columnsList.size()+(primaryKeyVisible?1:0);
					String[] columns =new String[colNum]; // First line is headers of table 
	    			// One row for each data key, filled in the iteration order of data.keySet().
	    			String [][] tableDatas=new String[data.keySet().size()][colNum];
	    			if (primaryKeyVisible) {
	    				columns[0]=(String) primaryKeyNameExp.getValue();
	    				for (int i = 1; i < colNum; i++) {
	    					columns[i]=(String) ((Constant)columnsList.get(i-1)).getValue();
	    				}
	    			}else {
	    				for (int i = 0; i < colNum; i++) {
	    					columns[i]=(String) ((Constant)columnsList.get(i)).getValue();
	    				}
	    			}
	    			int dataCount=0;
	    			// Each row's cells are looked up by header in that row's JSON; a missing field
	    			// shows "error". Example: data {k1: {name: "A"}} with headers [id, name, age]
	    			// gives the row [k1, A, error].
	    			for (String dataKey:data.keySet()) {
	    				JsonTerm rowData=(JsonTerm) data.get(dataKey);
	    				if (primaryKeyVisible) {
	    					tableDatas[dataCount][0]=dataKey;
		    				for (int j = 1; j < columns.length; j++) {
		    					// Row values must be JSON objects whose fields are String
		    					// Constants, or the casts here throw.
		    					Constant cellValue=(Constant)rowData.get(columns[j]);
		    					if(cellValue==null) {
		    						tableDatas[dataCount][j]="error";
		    					}else {
		    						tableDatas[dataCount][j]=(String)((Constant)rowData.get(columns[j])).getValue();
		    					}
		    				}
	    				}else {
		    				for (int j = 0; j < columns.length; j++) {
		    					Constant cellValue=(Constant)rowData.get(columns[j]);
		    					if(cellValue==null) {
		    						tableDatas[dataCount][j]="error";
		    					}else {
		    						tableDatas[dataCount][j]=(String)((Constant)rowData.get(columns[j])).getValue();
		    					}
		    				}
	    				}
	    				dataCount++;
	    			}
	    			
	    			// The same model object is later handed to TableDataReceiver, so changes it
	    			// makes to the model appear in this table.
	    			DefaultTableModel tableModel = new DefaultTableModel(tableDatas,columns);
	    			JTable table=new JTable(tableModel) {
	    				/**
	    				 * boolean cellEditable to disable manipulation of cells
	    				 */
	    				@Override
	    				public boolean isCellEditable(int row,int col) {
	    					return false; // always false to disable manipulation of cells
	    				}
                    	
	    			};
		            
	    			// The scroll pane, not the table, is the component that is positioned, stored
	    			// in components and hidden or shown, so all receivers below target it.
	    			JScrollPane scroll=new JScrollPane(table);
	    			if (x != null && y != null) {
						scroll.setLocation(Integer.parseInt(x.toString()), Integer.parseInt(y.toString()));
					}
	    			
					if (width != null && height != null) {
						scroll.setSize(Integer.parseInt(width.toString()), Integer.parseInt(height.toString()));
					}
					mainPanel.add(scroll);
					
					components.put(newWid, scroll);
					// add to registry
					{
						// no send native receiver
						// add receive native receiver
						ComponentVisibilityReceiver nativeVisibilityReceiver = new ComponentVisibilityReceiver(scroll);
						// Tables register a visibility receiver but no text receiver, so they have
						// no entry in the SetText registry.
						simulator.addNativeReceiver(nativeVisibilityReceiver, setVisibleChannel, widgetResource.getChildrenMap().get("visible"));
						Map<String, Resource> resources = channelAndResourcesForReceiving.get(setVisibleChannel);
						if(resources == null) {
							resources = new HashMap<>();
							channelAndResourcesForReceiving.put(setVisibleChannel, resources);
						}
						resources.put(newWid, widgetResource);
						
						// no text change for table
						
						{
							Resource widgetXResource = widgetResource.getChildrenMap().get("x");
							if(widgetXResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentXReceiver nativeXReceiver = new ComponentXReceiver(scroll);
								simulator.addNativeReceiver(nativeXReceiver, setXChannel, widgetXResource);
								resources = channelAndResourcesForReceiving.get(setXChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setXChannel, resources);
								}
								resources.put(newWid, widgetXResource);
							}
						}
						{
							Resource widgetYResource = widgetResource.getChildrenMap().get("y");
							if(widgetYResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentYReceiver nativeYReceiver = new ComponentYReceiver(scroll);
								simulator.addNativeReceiver(nativeYReceiver, setYChannel, widgetYResource);
								resources = channelAndResourcesForReceiving.get(setYChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setYChannel, resources);
								}
								resources.put(newWid, widgetYResource);
							}
						}
						{
							Resource widgetWidthResource = widgetResource.getChildrenMap().get("width");
							if(widgetWidthResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentWidthReceiver nativeWidthReceiver = new ComponentWidthReceiver(scroll);
								simulator.addNativeReceiver(nativeWidthReceiver, setWidthChannel, widgetWidthResource);
								resources = channelAndResourcesForReceiving.get(setWidthChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setWidthChannel, resources);
								}
								resources.put(newWid, widgetWidthResource);
							}
						}
						{
							Resource widgetHeightResource = widgetResource.getChildrenMap().get("height");
							if(widgetHeightResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentHeightReceiver nativeHeightReceiver = new ComponentHeightReceiver(scroll);
								simulator.addNativeReceiver(nativeHeightReceiver, setHeightChannel, widgetHeightResource);
								resources = channelAndResourcesForReceiving.get(setHeightChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setHeightChannel, resources);
								}
								resources.put(newWid, widgetHeightResource);
							}
						}
						// set data is not in setData but directly on onTableChangedChannel
						{
							// Data changes arrive on the OnTableChanged channel through the "data"
							// child. The receiver gets the model, the headers and the primary key
							// name so it can fill rows in the same column layout as built above.
							Resource widgetDataResource= widgetResource.getChildrenMap().get("data");
							if(widgetDataResource != null) {
								TableDataReceiver tableDataReceiver=new TableDataReceiver(tableModel, columns,(String) primaryKeyNameExp.getValue());
								simulator.addNativeReceiver(tableDataReceiver, onTableChangedChannel,widgetDataResource);
								resources = channelAndResourcesForReceiving.get(onTableChangedChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(onTableChangedChannel, resources);
								}
								resources.put(newWid, widgetDataResource);
							}
						}

					}

				}
				else if(type instanceof Constant && ((String)((Constant)type).getValue()).equals("textInput")) {

					Expression x = widget.get("x");
					Expression y = widget.get("y");
					Expression width = widget.get("width");
					Expression height = widget.get("height");
					// The field is created 10 columns wide and empty. Its initial text is not read
					// from the widget, and no text receiver is registered for it.
					JTextField textField = new JTextField(10);
					if (x != null && y != null) {
						textField.setLocation(Integer.parseInt(x.toString()), Integer.parseInt(y.toString()));
					}

					if (width != null && height != null) {
						textField.setSize(Integer.parseInt(width.toString()), Integer.parseInt(height.toString()));
					}
					mainPanel.add(textField);
					
					components.put(newWid, textField);

					// add to registry
					{
						// add send native receiver
						ResourcePath resPath = textEventChannel.getOutputResources().iterator().next();
						// Each document change in the field is sent on the TextEvent channel to
						// the first output resource path of that channel, carrying this widget's
						// resource.
						textField.getDocument().addDocumentListener(new ComponentTextSender(simulator, textEventChannel, resPath, widgetResource));

						// add receive native receiver
						ComponentVisibilityReceiver nativeReceiver = new ComponentVisibilityReceiver(textField);
						// Same visibility pattern as the other widget types: listen on the
						// "visible" child, record the widget resource.
						simulator.addNativeReceiver(nativeReceiver, setVisibleChannel, widgetResource.getChildrenMap().get("visible"));
						Map<String, Resource> resources = channelAndResourcesForReceiving.get(setVisibleChannel);
						if(resources == null) {
							resources = new HashMap<>();
							channelAndResourcesForReceiving.put(setVisibleChannel, resources);
						}
						resources.put(newWid, widgetResource);

						{
							// Position receiver only if the widget has an "x" child; the same
							// holds for y, width and height below.
							Resource widgetXResource = widgetResource.getChildrenMap().get("x");
							if(widgetXResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentXReceiver nativeXReceiver = new ComponentXReceiver(textField);
								simulator.addNativeReceiver(nativeXReceiver, setXChannel, widgetXResource);
								resources = channelAndResourcesForReceiving.get(setXChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setXChannel, resources);
								}
								resources.put(newWid, widgetXResource);
							}
						}
						{
							Resource widgetYResource = widgetResource.getChildrenMap().get("y");
							if(widgetYResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentYReceiver nativeYReceiver = new ComponentYReceiver(textField);
								simulator.addNativeReceiver(nativeYReceiver, setYChannel, widgetYResource);
								resources = channelAndResourcesForReceiving.get(setYChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setYChannel, resources);
								}
								resources.put(newWid, widgetYResource);
							}
						}
						{
							Resource widgetWidthResource = widgetResource.getChildrenMap().get("width");
							if(widgetWidthResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentWidthReceiver nativeWidthReceiver = new ComponentWidthReceiver(textField);
								simulator.addNativeReceiver(nativeWidthReceiver, setWidthChannel, widgetWidthResource);
								resources = channelAndResourcesForReceiving.get(setWidthChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setWidthChannel, resources);
								}
								resources.put(newWid, widgetWidthResource);
							}
						}
						{
							Resource widgetHeightResource = widgetResource.getChildrenMap().get("height");
							if(widgetHeightResource != null) {
								// values inside widget component may change, which should trigger layout update of panel.
								ComponentHeightReceiver nativeHeightReceiver = new ComponentHeightReceiver(textField);
								simulator.addNativeReceiver(nativeHeightReceiver, setHeightChannel, widgetHeightResource);
								resources = channelAndResourcesForReceiving.get(setHeightChannel);
								if(resources == null) {
									resources = new HashMap<>();
									channelAndResourcesForReceiving.put(setHeightChannel, resources);
								}
								resources.put(newWid, widgetHeightResource);
							}
						}

					}
				}
				

			}
		}

		// Components were added or removed, so the panel is marked invalid and laid out again
		// before it is repainted.
		mainPanel.invalidate();
		mainPanel.validate();
		mainPanel.repaint();

	}

	/**
	 * A non-static inner class so that it can change the presenter's mainPanel; the constructor
	 * registers it on the SetLayout channel.
	 */
	public class SwingLayout implements INativeReceiver{

		@Override
		public void onReceiveFromModel(Event event, SystemState nextSystemState) {

			Expression message = event.getMessage();
			// The message must be a Term with at least one child, which holds the new layout flag.
			if(!(message instanceof Term) || ((Term) message).getChildren().size() < 1)
				return;

			Expression newLayout = ((Term) message).getChild(0);
			// Only a Constant is used: "true" selects FlowLayout and "false" selects absolute
			// positioning, as in the screen update path.
			if(newLayout instanceof Constant) {
				if(newLayout.toString().equals("true"))
					mainPanel.setLayout(new FlowLayout());
				else if(newLayout.toString().equals("false"))
					mainPanel.setLayout(null);
				// Laying out and repainting run for any Constant, even one that changed nothing,
				// so the panel reflects the current layout.
				mainPanel.validate();
				mainPanel.repaint();
			}

		}

	}

	
}
