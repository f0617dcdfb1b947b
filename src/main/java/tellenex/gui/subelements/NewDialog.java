package tellenex.gui.subelements;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/**
 * Base of the program's dialogs. The close button calls closeWindow, like the Close and Cancel
 * buttons of the dialogs.
 */
public class NewDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public NewDialog() {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}

	/**
	 * A modal dialog returns only when it has been closed.
	 */
	public void showCentered(boolean modal) {
		setModal(modal);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void closeWindow() {
		beforeClosingWindows();
		dispose();
	}

	public void beforeClosingWindows() {
	}
}
