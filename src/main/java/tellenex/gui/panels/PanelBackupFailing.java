/*
 * Loads one backup's failure log, named by its guid plus failing.log in the logs folder, into a
 * text area with the newest line first.
 */
package tellenex.gui.panels;

import java.awt.BorderLayout;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tellenex.Common;
import tellenex.domain.BackupSetting;

public class PanelBackupFailing extends JPanel {
	private final JTextArea textArea = new JTextArea();

	public PanelBackupFailing() {
		setLayout(new BorderLayout(0, 0));

		JScrollPane sp = new JScrollPane(textArea);
		add(sp);
	}

	public void init(BackupSetting bs) {
		try {
			Path path = Paths.get(Common.logsFolder, bs.guid + "failing.log");
			if (!Files.exists(path)) return;
			
			List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
			StringBuilder sb = new StringBuilder();
			// Newest entries first
			for (String line : lines) {
				// Inserting each line at the front reverses the order, so lines A, B, C become C,
				// B, A; a missing file leaves the area empty, and read errors show a message box.
				sb.insert(0, line + Common.nl);
			}
			this.textArea.setText(sb.toString());
		} catch (Exception ex) {
			Common.infoBox(ex.getMessage(), "Error");
		}
	}
}
