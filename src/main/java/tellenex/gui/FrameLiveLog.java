/*
 * Frame that shows a backup's live log in a PanelBackupCurrentLog. show binds the panel to a
 * backup setting, then sizes the frame, places it at the given screen coordinates and makes it
 * visible. When the window closes, beforeClosingWindows closes the panel.
 */
package tellenex.gui;

import java.awt.BorderLayout;

import tellenex.domain.BackupSetting;
import tellenex.gui.other.Images;
import tellenex.gui.panels.PanelBackupCurrentLog;
import tellenex.gui.subelements.NewFrame;

public class FrameLiveLog extends NewFrame {
	
  private static final long serialVersionUID = -5550706719918419503L;
	private final PanelBackupCurrentLog pnl = new PanelBackupCurrentLog();
	BackupSetting bs;
	/**
	 * Create the frame.
	 */
	public FrameLiveLog() {
		super(true);
		this.getContentPane().add(pnl, BorderLayout.CENTER);
	}
	
	public void show(BackupSetting bs, int x, int y) {
		// The backup's recover-list name goes into the title, so the frame can be told apart from
		// other live-log windows.
		this.setTitle("Live log : " +  bs.getNameForRecoverList());
		this.bs =bs;
		pnl.init(bs);
		this.setIconImage(Images.logo);
		this.setSize(600, 400);
		this.setLocation(x, y);
		this.setVisible(true);
	}
	
	@Override
	public void beforeClosingWindows() {
		// Closes the panel that was bound in show together with the window.
		pnl.close();
	}
}
