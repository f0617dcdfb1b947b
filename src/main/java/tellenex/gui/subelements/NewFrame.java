/*
 * Routes the window's close button through closeWindow instead of Swing's default close. The
 * beforeClosingWindows hook therefore runs before dispose, whether a frame is closed by the user
 * or in code.
 */
package tellenex.gui.subelements;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Base of the program's windows. The close button calls closeWindow, which subclasses may
 * override.
 */
public class NewFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public NewFrame(boolean alwaysOnTop) {
		setAlwaysOnTop(alwaysOnTop);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}

	public void center() {
		setLocationRelativeTo(null);
	}

	public boolean isMaximized() {
		// Both bits must be set, so a frame maximized in only one direction does not count.
		return (getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
	}

	public void closeWindow() {
		beforeClosingWindows();
		dispose();
	}

	public void beforeClosingWindows() {
	}
}
