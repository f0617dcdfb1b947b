/*
 * Lets the user pick an output folder and run a FileDownloader, while receiving its progress
 * through the IDownloadListener callbacks. initAndShow must be called before the Start button is
 * used, since it supplies the downloader that Start, Stop and closing all use. One button toggles
 * between starting and stopping based on its own label, and status lines and completed/incomplete
 * counts flow back into the text area and the title.
 */
package tellenex.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import tellenex.Common;
import tellenex.gui.subelements.NewDialog;
import tellenex.recover.FileDownloader;
import tellenex.recover.IDownloadListener;
import tellenex.storage.DomainRepository;

/**
 * Download files from remote
 * 
 */
public class DialogDownloader extends NewDialog implements IDownloadListener {
	/**
	 * Counters behind the title; only incremented, never reset, so they accumulate over every
	 * start in this dialog.
	 */
	private int downloadsCompleted;
	private int downloadsIncomplet;
	
	private static final long serialVersionUID = 1L;
	
	private FileDownloader fileDownloader;
	
	/**
	 * Create the dialog.
	 */
	public DialogDownloader() {
		setBounds(100, 100, 661, 324);
		getContentPane().setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JLabel lblNewLabel = new JLabel("Output folder ");
		panel.add(lblNewLabel);
		
		txtOutput = new JTextField();
		panel.add(txtOutput);
		
		txtOutput.setColumns(200);
		
		
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		
		txtStatus = new JTextArea();
		JScrollPane sp = new JScrollPane(txtStatus);
		contentPanel.add(sp);
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		
		JButton okButton = new JButton("Start");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					// The button label is the only state telling start from stop, so both branches
					// must keep it in step.
					if (okButton.getText().equals("Start")) {
						
						// START DOWNLOAD
						
						String outputFolder = txtOutput.getText();
						File file = new File(outputFolder);
						// mkdir creates only the last folder level, so if a parent is missing
						// nothing is created and the isDirectory check throws; an existing plain
						// file also fails that check.
						if (!file.exists()) file.mkdir(); 
						if (!file.isDirectory()) { txtOutput.requestFocus(); throw new Exception("Not a directory: "+outputFolder); }

						// The folder is saved before the download starts, so initAndShow prefills
						// it next time even if the download fails.
						DomainRepository.instance.settings.restoreOutputFolder = outputFolder;
						DomainRepository.instance.flushSettings();
						
						// Field locking and the label change come after every check, so an invalid
						// folder leaves the dialog in its Start state.
						txtOutput.setEnabled(false);
						okButton.setText("Stop");
						fileDownloader.outputFolder = outputFolder;
						fileDownloader.startDownloading();
					} else {
						txtOutput.setEnabled(true);
						okButton.setText("Start");
						fileDownloader.abortDownloading("Stopped by user");
					}
				}
				catch(Exception e) {
					Common.infoBox(e.getMessage(), "Error");
				}
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				closeWindow();
			}
		});
		btnClose.setActionCommand("Cancel");
		buttonPane.add(btnClose);
	}
	
	private void setTitle() {
		setTitle("Completed/not in backup"+downloadsCompleted+"/"+downloadsIncomplet);
	}

	private final JPanel contentPanel = new JPanel();
	JTextArea txtStatus;
	private JTextField txtOutput;

	public void initAndShow(FileDownloader fileDownloader) {
		txtOutput.setText(DomainRepository.instance.settings.restoreOutputFolder);
		this.fileDownloader = fileDownloader;
		setSize(600,400);
		setResizable(false);
		showCentered(true);
	}

	@Override
	public void beforeClosingWindows() {
		// Shuts the downloader down when the window closes, whether or not Start was pressed.
		fileDownloader.shutdown();
	}


	@Override
	public void sendMessage(final String msg) {
		// Appends are queued on the Swing event thread so callbacks from any thread never touch
		// the text area directly.
		EventQueue.invokeLater(new Runnable() {
		    public void run() {
		    	txtStatus.append(msg+"\n");
		    }
	    });			
	}
	
	@Override
	public void sendError(final String msg) {
		EventQueue.invokeLater(new Runnable() {
		    public void run() {
		    	txtStatus.append("ERROR: "+msg+"\n");
		    }
	    });			
	}


	@Override
	public void fileDownloadCompleted() {
		// With 3 completed and 1 incomplete the title ends in 3/1.
		downloadsCompleted++;
		setTitle();
	}


	@Override
	public void fileNotCompleted() {
		downloadsIncomplet++;		
		setTitle();
	}


	@Override
	public void downloadAborted() {
		// Not used
	}


	@Override
	public void fileComparedStatus(String status) {
		// Not used
	}

}
