/*
 * Shows one backup's full log, read as UTF-8 from its guid plus .log in the logs folder. Lines
 * that start with 20 stay flush left, and every other line is indented by three spaces beneath
 * them.
 */
package tellenex.gui.panels;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import tellenex.Common;
import tellenex.domain.BackupSetting;

public class PanelBackupLog extends JPanel {
	private final JTextArea textArea = new JTextArea();

	public PanelBackupLog() {
		setLayout(new BorderLayout(0, 0));

		JScrollPane sp = new JScrollPane(textArea);
		add(sp);
	}

	public void init(BackupSetting bs) {
		try {
			File file = new File(Common.logsFolder, bs.guid + ".log");
			if (file.exists()) {
				String line;
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));

				StringBuilder sb = new StringBuilder();
				// Lines starting with a year are headers; others are indented
				while ((line = in.readLine()) != null) {
					// The test is only the two-character prefix, so any line beginning with 20
					// stays flush left. Errors while opening or reading the file show a message
					// box.
					if (line.startsWith("20")) {
						sb.append(line + "\n");
					} else {
						sb.append("   " + line + "\n");
					}
				}
				in.close();
				this.textArea.setText(sb.toString());

				DefaultCaret caret = (DefaultCaret)textArea.getCaret();
				caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
			}
		} catch (Exception ex) {
			Common.infoBox(ex.getMessage(), "Error");
		}
	}
}
