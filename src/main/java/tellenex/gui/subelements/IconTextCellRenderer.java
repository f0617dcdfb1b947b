/*
 * Renders table cells holding a TextAndIcon as icon plus text, with an HTML tooltip giving the
 * connection state and the object's own tooltip. Restore-only rows get a pink background, and
 * other values keep the default rendering.
 */
package tellenex.gui.subelements;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import tellenex.gui.other.Images;

public class IconTextCellRenderer extends DefaultTableCellRenderer {
	
	// This method is called each time a cell in a column
    // using this renderer needs to be rendered.
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        // 'value' is value contained in the cell located at
        // (row, column)

        Component cell = super.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
        
        if (value instanceof TextAndIcon)
        {
        	TextAndIcon tai = (TextAndIcon)value;
        	
        	String s = "";
        	// Icons are compared by identity with the shared Images instances; any other icon
        	// leaves the status text empty.
        	if (tai.icon == Images.offline)
        	{
        		s = "Offline";
        	}
        	else if (tai.icon == Images.online)
        	{
        		s = "Online";
        	}
        	else if (tai.icon == Images.error)
        	{
        		s = "Wrong access key";
        	}
        	if (tai.obj != null)
        	{
        		s += "<br>" + tai.obj.getToolTip();
        	}
        	// The background is set in both branches because one renderer component is reused for
        	// every cell, so pink would otherwise carry over to later rows.
        	if (tai.isOnlyForRestore)
        	{
        		cell.setBackground(new Color(255, 200, 200));
        	}
        	else
        	{
        		cell.setBackground(table.getBackground());
        	}
        	
        	setToolTipText("<html>" + s + "</html>");
        	
        	setIcon(tai.icon);
        	setText(tai.text);
        }
        
        return this;
    }
}
