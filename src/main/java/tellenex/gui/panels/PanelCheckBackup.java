/*
 * Shows the running log of a single backup check in a text area and collects each comparison
 * result in a combo box, while a FileDownloaderSingleCheck does the work and reports back through
 * the IDownloadListener methods. init must run before the button is clicked, because startCheck
 * passes the stored backup setting to the downloader. One button both starts a check and kills the
 * running downloader. The callbacks that touch the UI post their changes with
 * SwingUtilities.invokeLater, so they may be called off the event thread.
 */
package tellenex.gui.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

import tellenex.domain.BackupSetting;
import tellenex.recover.FileDownloaderSingleCheck;
import tellenex.recover.IDownloadListener;

public class PanelCheckBackup extends JPanel implements IDownloadListener {
	/**
	 * The button's own text serves as the idle/running state, and the click handler compares it
	 * against these exact strings.
	 */
	String checkRandomFile="Check Random File";
	String abort="Abort";
	BackupSetting backupSetting;
	private final JTextArea textArea = new JTextArea();
	private final JButton bntStartCheck = new JButton(checkRandomFile);

	public void init(BackupSetting backupSetting)
	{
		this.backupSetting = backupSetting;
	}
	private void addText( final String msg )
	{
		// UI
	    SwingUtilities.invokeLater(new Runnable() {
	    	  public void run() {
	    		  textArea.append(msg+"\n");
	    		  // ALWAYS_UPDATE makes the caret follow appended text, so the area keeps
	    		  // scrolling to the newest line.
	    		  DefaultCaret caret = (DefaultCaret)textArea.getCaret();
	    		  caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	    	  }
	    });
	}
	
	FileDownloaderSingleCheck fileDownloader;
	private final JComboBox<String> listFiles = new JComboBox<String>();
	
	private void startCheck()
	{
		// Each check creates a new downloader and replaces the previous reference, which is the
		// one a later abort will kill.
		fileDownloader = new FileDownloaderSingleCheck(backupSetting, this );
		fileDownloader.start();
	}
	
	

	public PanelCheckBackup() {


		JScrollPane sp = new JScrollPane();
		
		bntStartCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
					
				// The text still equals the start label, so it is switched to the abort label
				// before starting, and the next click takes the abort branch.
				if( bntStartCheck.getText().equals(checkRandomFile))
				{
					bntStartCheck.setText(abort);
					startCheck();
				}
				else{
					// Any exception from kill is discarded, including the one raised when no
					// downloader has been created yet; the log line and label reset above still
					// happen.
					try{
						addText("Aborted");
						bntStartCheck.setText(checkRandomFile);
						fileDownloader.kill();
					}catch( Exception ex ){}
					
				}
			}
		});
		
		setBorder( new EtchedBorder(EtchedBorder.LOWERED, null, null) );
		GroupLayout gl_contentPane = new GroupLayout(this);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(sp, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
						.addComponent(listFiles, 0, 563, Short.MAX_VALUE)
						.addComponent(bntStartCheck))
					.addContainerGap())
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(sp, GroupLayout.PREFERRED_SIZE, 166, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(listFiles, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(bntStartCheck)
					.addContainerGap(80, Short.MAX_VALUE))
		);
		
		sp.setViewportView(textArea);
		setLayout(gl_contentPane);
	}
	@Override
	public void sendMessage(String msg) {
		addText(msg);		
	}
	@Override
	public void sendError(String msg) {
		addText("Error: "+msg);
	}
	@Override
	public void fileDownloadCompleted() {
	}
	/**
	 * An abort reported by the downloader restores the start label, so the next click begins a new
	 * check.
	 */
	@Override
	public void downloadAborted() {
		// UI
	    SwingUtilities.invokeLater(new Runnable() {
	    	  public void run() {
	    		  bntStartCheck.setText(checkRandomFile);
	    	  }
	    });
	}
	@Override
	public void fileNotCompleted() {
	}
	@Override
	public void fileComparedStatus(String status) {
		// Each status is appended and then selected, so the combo always shows the latest
		// comparison. The button is reset because a reported status ends the check.
		SwingUtilities.invokeLater(new Runnable() {
	    	  public void run() {
	    		  listFiles.addItem(status);
	    		  listFiles.setSelectedIndex(listFiles.getItemCount()-1);
	    		  bntStartCheck.setText(checkRandomFile);
	    	  }
	    });
		
	}
}
