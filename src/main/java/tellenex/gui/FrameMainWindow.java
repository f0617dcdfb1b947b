/*
 * Builds and runs the main window: a tabbed frame with tables for backups and friends, plus
 * restore and settings tabs, created on the Swing event thread by start. start runs initialize
 * before loadUsers and loadBackups, then restores the saved size, sets up the tray icon, shows or
 * minimizes the frame and starts a thread that refreshes the title with transfer speeds. Window
 * size and maximized state live in the shared Settings object, which is updated on state changes
 * and on quit, and written out by closeWindow before the process exits.
 */
package tellenex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import liststore.ListStoreException;

import tellenex.Common;
import tellenex.Log;
import tellenex.backupengine.BackupManager;
import tellenex.domain.BackupSetting;
import tellenex.domain.Settings;
import tellenex.domain.User;
import tellenex.gui.models.BackupTableModel;
import tellenex.gui.models.UsersTableModel;
import tellenex.gui.other.Images;
import tellenex.gui.other.TrayIconManager;
import tellenex.gui.panels.PanelRecoverFiles;
import tellenex.gui.panels.PanelSettings;
import tellenex.gui.subelements.ButtonColumn;
import tellenex.gui.subelements.IconTextCellRenderer;
import tellenex.gui.subelements.NewFrame;
import tellenex.gui.subelements.NewTable;
import tellenex.storage.DomainRepository;

public class FrameMainWindow extends NewFrame 
{
	/**
	 * Shared settings object; the size and maximized fields written in this class reach storage
	 * only when closeWindow flushes them.
	 */
	private Settings settings = DomainRepository.instance.settings;
	
	private static final long serialVersionUID = 4662619392147930398L;
	private NewFrame frame;
	private JTextField textField;
	private JTable tBackups = new NewTable(); 
	private JTable tUsers = new NewTable();       
	
	/**
	 * Static, so the latest models are reachable without a window reference; each call to
	 * loadBackups or loadUsers replaces them.
	 */
	public static BackupTableModel backupsModel;
	public static UsersTableModel usersModel;
	/**
	 * Built with the window, but their init runs each time their tab is selected.
	 */
	PanelRecoverFiles pRecoverFiles= new PanelRecoverFiles();
	PanelSettings pSettings=new PanelSettings();
	
	public FrameMainWindow()
	{
		super(false);
	}
	
	public static void start(final boolean startMinimized) throws Exception  
	{
		// invokeAndWait blocks the caller until the window is built on the event thread;
		// exceptions raised while building are logged in run and do not reach the caller.
		EventQueue.invokeAndWait(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					FrameMainWindow frm = new FrameMainWindow();
					frm.initialize();
					frm.loadUsers();
					frm.loadBackups();
					frm.setTitle(Common.programName + " " + Common.version);
					frm.setIconImage(Images.logo);
					frm.loadLastDimension();
					frm.center();
					TrayIconManager.init(frm);
					// When startMinimized is true the frame goes to the tray and setVisible is not
					// called here.
					if (startMinimized)
					{
						TrayIconManager.minimizeWithTrayIcon(frm);
					}
					else
					{					
						frm.setVisible(true);
					}
					
					//Info:  Start monitoring network agents speed
					new MonitorThread(frm).start();
				} 
				catch (Exception ex) 
				{
					Log.write(ex);
				}
			}
		});	
	}
	
	/**
	 * A width of 0 marks a size that was never saved: the window then takes half the screen width,
	 * with half of that as height, so a 1920-pixel-wide screen gives 960x480. Any size then gets a
	 * floor of 600x400, so a 1000-pixel screen's 500x250 becomes 600x400. The maximized flag is
	 * OR-ed into the current extended state, leaving its other bits set.
	 */
	private void loadLastDimension()
	{
		if (settings.mainWindowWidth == 0)
		{
			//Info: first time start
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			settings.mainWindowWidth = (int)(dim.getWidth()/2d);
			settings.mainWindowHeight = (settings.mainWindowWidth / 2);
		}
		
		if (settings.mainWindowWidth <= 600)
			settings.mainWindowWidth = 600;
		if (settings.mainWindowHeight <= 400)
			settings.mainWindowHeight = 400;
		
		setBounds(0, 0, settings.mainWindowWidth, settings.mainWindowHeight);
		
		if (settings.mainWindowIsMaximized)
			setExtendedState( getExtendedState()|Frame.MAXIMIZED_BOTH);
	}
	
	public void closeWindow()
	{ 
		// Yes sits at index 0, which equals YES_OPTION; No is preselected, and No or closing the
		// dialog leaves the program running.
		String ObjButtons[] = {"Yes","No"};
		
		int PromptResult = JOptionPane.showOptionDialog(null,
				"Really quit?", "Info",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				null, ObjButtons, ObjButtons[1]);
		if(PromptResult==JOptionPane.YES_OPTION)
		{	
			//Info: store window size
			if (!isMaximized())
			{
				// Size is only stored when not maximized, so the saved values stay the normal size
				// and the maximized flag covers the rest.
				settings.mainWindowWidth = this.getWidth();
				settings.mainWindowHeight = this.getHeight();
			}
			
			try 
			{
				// A ListStoreException from the flush is swallowed, and exit still happens below.
				DomainRepository.instance.flushSettings();
			} 
			catch (ListStoreException e) 
			{
			}
			
			System.exit(0);
		}
	}
	
	/**
	 * Wraps the repository's backup list in a new model, sets widths for columns 1 and 2, gives
	 * column 1 the icon-and-text renderer and turns column 0 into a button column.
	 */
	public void loadBackups() throws Exception 
	{
		List<BackupSetting> backups = DomainRepository.instance.backupSettings;	
		backupsModel = new BackupTableModel(backups); 
		
		tBackups.setModel(backupsModel);

		tBackups.getColumnModel().getColumn(1).setPreferredWidth(140);
		tBackups.getColumnModel().getColumn(2).setPreferredWidth(180);
		
		tBackups.getColumnModel().getColumn(1).setCellRenderer(new IconTextCellRenderer());
		
        Action action = new AbstractAction()
        {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
            {
            	// The action command carries the model row index as text, used to pick the setting
            	// from the model's backups list.
            	int modelRow = Integer.valueOf( e.getActionCommand() );
            	BackupSetting bs = backupsModel.backups.get(modelRow);                            
            	
        		// startBackup is called on every press; only when it returns false is the setting
        		// marked "Stopped by user" and stopped.
        		if (!BackupManager.instance.startBackup(bs, false))
    			{
        			bs.setStatus("Stopped by user");
        			BackupManager.instance.stopBackup(bs);
    			}
            }
        };

        // Column 0 holds the button, and the double-click handler in initialize ignores clicks on
        // that column.
        new ButtonColumn(tBackups, action, 0);
	}

	/**
	 * Wraps the repository's user list in a new model for the friends table and gives column 0 the
	 * icon-and-text renderer.
	 */
	private void loadUsers() throws Exception 
	{ 
		List<User> users = DomainRepository.instance.users;	
		usersModel = new UsersTableModel(users);
		tUsers.setModel(usersModel);
		tUsers.getColumnModel().getColumn(0).setCellRenderer(new IconTextCellRenderer());
	}
		
	private void initialize() 
	{
		frame = this;
		// Keeps the settings' maximized flag in step with the window and records width and height
		// whenever the new state is not maximized, so closeWindow and the next start see current
		// values.
		frame.addWindowStateListener(new WindowStateListener()
		{
			public void windowStateChanged(WindowEvent e) 
			{
				settings.mainWindowIsMaximized = isMaximized();
				if (!settings.mainWindowIsMaximized)
				{
					settings.mainWindowWidth = getWidth();
					settings.mainWindowHeight = getHeight();
				}
			}
		});
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.addChangeListener(new ChangeListener() 
		{
            public void stateChanged(ChangeEvent e) 
            {
                if (e.getSource() instanceof JTabbedPane) 
                {
                    JTabbedPane pane = (JTabbedPane)e.getSource();
                 
                    // Tabs are added in the order Backups, Friends, Restore Files, Settings, so
                    // indexes 2 and 3 are the restore and settings panels.
                    if (pane.getSelectedIndex() == 2)
                    	pRecoverFiles.init();
                    
                    if (pane.getSelectedIndex() == 3)
                    	pSettings.init();
                }
            }
        });
		frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
			
		JPanel pBackups = new JPanel();
		tabbedPane.addTab("Backups", null, pBackups, null);
		
		JPanel panel_1 = new JPanel();		
		JPanel panel_3 = new JPanel();
		panel_1.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane2 = new JScrollPane();
		scrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		panel_1.add(scrollPane2);
		
		// On a double click, column 0 is left to its button; columns 2 and 3 open a live log at
		// the pointer position, and any other column opens the backup editor.
		tBackups.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(final MouseEvent me)
			{
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (me.getClickCount() == 2) 
				{         
					int cellIndex = tBackups.getSelectedColumn();
					if (cellIndex == 0) return;

					// The row from rowAtPoint indexes the repository's backup list directly.
					BackupSetting bs =  DomainRepository.instance.backupSettings.get(row);
					
					if (cellIndex == 2 || cellIndex == 3)
					{
						Log.write("Open live log " + bs);

						FrameLiveLog frm = new FrameLiveLog();
						int x = MouseInfo.getPointerInfo().getLocation().x;
						int y = MouseInfo.getPointerInfo().getLocation().y;
						frm.show(bs, x, y);
					}
					else
					{
						Log.write("Open editor " + bs);

						DialogBackups frame= new DialogBackups();
						frame.initAndShow(bs);
						// Runs after initAndShow returns, so the table redraws with any edits.
						backupsModel.RowsHasChanged();
					}
				}   
			}
		});
		scrollPane2.setViewportView(tBackups);		
		GroupLayout gl_pBackups = new GroupLayout(pBackups);
		gl_pBackups.setHorizontalGroup(
			gl_pBackups.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_pBackups.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_pBackups.createParallelGroup(Alignment.LEADING)
						.addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE)
						.addComponent(panel_3, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE))
					.addContainerGap())
		);
		// Both tabs share this vertical layout: the table panel stretches from 216 pixels, the
		// button strip is fixed at 46, with gaps of 5 above and 7 below.
		gl_pBackups.setVerticalGroup(
			gl_pBackups.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_pBackups.createSequentialGroup()
					.addGap(5)
					.addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(panel_3, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
					.addGap(7))
		);
		
		JButton btnNewBackupSetting = new JButton("Add Backup", Images.add);
		btnNewBackupSetting.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				DialogBackups frame= new DialogBackups(); 
				// null is passed instead of an existing setting; the model refresh below runs once
				// the dialog returns.
				frame.initAndShow(null);
				backupsModel.RowsHasChanged();
			}
		});
		
		panel_3.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		panel_3.add(btnNewBackupSetting);
		pBackups.setLayout(gl_pBackups);
		

		JPanel pUsers = new JPanel();		
		tabbedPane.addTab("Friends", null, pUsers, null);
		
		JPanel pUsersTable = new JPanel();		
		pUsersTable.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		pUsersTable.add(scrollPane, BorderLayout.CENTER);
		
		// A double click on any column opens the friend dialog for that row, then refreshes the
		// users model.
		tUsers.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(final MouseEvent me)
			{
				JTable table =(JTable) me.getSource();
				Point p = me.getPoint();
				int row = table.rowAtPoint(p);
				if (me.getClickCount() == 2) 
				{            
					User user =  DomainRepository.instance.users.get(row);
					DialogFriends frame= new DialogFriends();
					frame.initAndShow(user);
					usersModel.RowsHasChanged();
				}   
			}
		});
		scrollPane.setViewportView(tUsers);
		
		JPanel pUserButtons = new JPanel(); 

		GroupLayout gl = new GroupLayout(pUsers);
		gl.setHorizontalGroup(
			gl.createParallelGroup(Alignment.TRAILING)
				.addGroup(Alignment.LEADING, gl.createSequentialGroup() 
					.addContainerGap()
					.addGroup(gl.createParallelGroup(Alignment.LEADING)
						.addComponent(pUserButtons, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE)
						.addComponent(pUsersTable, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl.setVerticalGroup(
			gl.createParallelGroup(Alignment.LEADING)
				.addGroup(gl.createSequentialGroup()
					.addGap(5)
					.addComponent(pUsersTable, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(pUserButtons, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
					.addGap(7))
		);
		
		
		JButton btnNewUser = new JButton("Add Friend", Images.add);
		btnNewUser.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				DialogFriends frame = new DialogFriends();
				// null is passed instead of an existing user, followed by the same model refresh
				// as editing.
				frame.initAndShow(null);
				usersModel.RowsHasChanged();
			}
		});
		
		pUserButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		pUserButtons.add(btnNewUser);
		pUsers.setLayout(gl);

		
		// These two are the third and fourth tabs, matching indexes 2 and 3 in the change
		// listener.
		tabbedPane.addTab("Restore Files", null, pRecoverFiles, null);	
		tabbedPane.addTab("Settings", null, pSettings, null);
		
		textField = new JTextField();
		textField.setColumns(10);		
	}
}
