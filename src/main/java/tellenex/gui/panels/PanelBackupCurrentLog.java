/*
 * Shows a live, growing log of the files one backup is processing. It is fed by a
 * LiveLogListenerThread that init starts and close stops, so init must run before close.
 */
package tellenex.gui.panels;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

import tellenex.domain.BackupSetting;

public class PanelBackupCurrentLog extends JPanel {
	private static final long serialVersionUID = 1400878986578753942L;
	private final JTextArea textArea = new JTextArea();
	LiveLogListenerThread thread;
	BackupSetting bs;

	public PanelBackupCurrentLog() {
		setLayout(new BorderLayout(0, 0));

		JScrollPane sp = new JScrollPane(textArea);
		add(sp);
	}

	public void close() {
		thread.stopAndWait(500);
		thread.close();
	}
	
	public void init(BackupSetting bs) {
		thread = new LiveLogListenerThread(bs, this);
		thread.start();
	}


	public void addLine(final String line) {
		// Lines coming from any other thread are queued onto the event dispatch thread before they
		// touch the text area.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(
			  new Runnable() { public void run() {
				  textArea.append(line + "\n");
				  showLastLine();
			  }});
			return;
		}
		textArea.append(line + "\n");
		showLastLine();
	}

	private void showLastLine() {
		DefaultCaret caret = (DefaultCaret)textArea.getCaret();
		// ALWAYS_UPDATE moves the caret with every append, keeping the view scrolled to the newest
		// line.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	}
}
