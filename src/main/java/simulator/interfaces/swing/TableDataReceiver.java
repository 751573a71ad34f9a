package simulator.interfaces.swing;

import javax.swing.table.DefaultTableModel;

import models.algebra.Constant;
import models.algebra.Expression;
import models.algebra.Term;
import models.dataConstraintModel.JsonTerm;
import models.dataConstraintModel.MapTerm;
import simulator.Event;
import simulator.SystemState;
import simulator.interfaces.INativeReceiver;

/**
 * Fills its table model with the rows of the map that the message's first argument gives: the
 * key in the key column when it is shown, then each row's members in the column order.
 */
public class TableDataReceiver implements INativeReceiver {
	protected DefaultTableModel tableModel;
	protected String[] columns;
	protected String primaryKeyName;

	public TableDataReceiver(DefaultTableModel tableModel, String[] columns, String primaryKeyName) {
		this.tableModel = tableModel;
		this.columns = columns;
		this.primaryKeyName = primaryKeyName;
	}

	@Override
	public void onReceiveFromModel(Event event, SystemState nextSystemState) {
		Expression data = ((Term) event.getMessage()).getChild(0);
		if (!(data instanceof MapTerm)) return;
		boolean primaryKeyVisible = !primaryKeyName.equals("");
		tableModel.setRowCount(0);
		for (String key: ((MapTerm) data).keySet()) {
			Expression rowData = ((MapTerm) data).get(key);
			String[] row = new String[columns.length];
			for (int j = 0; j < columns.length; j++) {
				Expression cellValue = rowData instanceof JsonTerm ? ((JsonTerm) rowData).get(columns[j]) : null;
				row[j] = primaryKeyVisible && j == 0 ? key : cellValue instanceof Constant ? (String) ((Constant) cellValue).getValue() : "error";
			}
			tableModel.addRow(row);
		}
	}
}
