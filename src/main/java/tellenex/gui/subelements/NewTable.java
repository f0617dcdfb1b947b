package tellenex.gui.subelements;

import java.awt.Dimension;

import javax.swing.JTable;

public class NewTable extends JTable {
	
	private static final long serialVersionUID = 8420173472063188875L;

	public NewTable ()
	{
		// Set the height of each row, this is the actual height, plus the
        // intercell spacing set below.
        setRowHeight(30);
        
        // Set row margins
        setShowGrid(false);
        // A 2-pixel gap between cells takes the place of grid lines.
        setIntercellSpacing(new Dimension(2, 2));
        // Rows cannot be selected as a whole.
        setRowSelectionAllowed(false);
	}
}
