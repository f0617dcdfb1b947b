/*
 * Installs itself as both renderer and editor of one column, with two buttons: one is stamped to
 * paint every cell, and the other sits live in the edited cell. A click on the live button reaches
 * actionPerformed. That method reads the editing row, ends the edit, and only then calls the
 * action.
 */
package tellenex.gui.subelements;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows the cells of one column as buttons labelled with the cell value. A press calls the action
 * with the model row index as its action command.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
	private static final long serialVersionUID = 1L;

	private final JTable table;
	private final Action action;
	private final JButton renderButton = new JButton();
	private final JButton editButton = new JButton();
	private Object editorValue;

	public ButtonColumn(JTable table, Action action, int column) {
		this.table = table;
		this.action = action;
		editButton.addActionListener(this);
		table.getColumnModel().getColumn(column).setCellRenderer(this);
		table.getColumnModel().getColumn(column).setCellEditor(this);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		renderButton.setText(value == null ? "" : value.toString());
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editorValue = value;
		editButton.setText(value == null ? "" : value.toString());
		return editButton;
	}

	@Override
	public Object getCellEditorValue() {
		return editorValue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The row has to be read before fireEditingStopped, because stopping the edit resets the
		// table's editing row to -1. Converting it to the model index keeps the right row when the
		// view is sorted or filtered.
		int row = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "" + row));
	}
}
