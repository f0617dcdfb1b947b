package tellenex.gui.panels;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import tellenex.Common;
import tellenex.Log;
import tellenex.domain.BackupSchedule;
import tellenex.domain.BackupSetting;
import tellenex.domain.User;
import tellenex.storage.DomainRepository;

public class PanelBackupSettings extends JPanel {
	
	private JComboBox<User> cbbUsers;
	private JPanel pnlForm;
	public JTextField txtName;
	public JPasswordField txtPassword;
	private JList listPaths;
	private DefaultListModel<String> listPathModel= new DefaultListModel<String>();
	private final JComboBox<BackupSchedule> cbbSchedule = new JComboBox<BackupSchedule>();
	private final JLabel lblSchedule = new JLabel("Schedule");

	public void init(BackupSetting backupSetting)
	{
		setUsers();
		
		for( BackupSchedule schedule : BackupSchedule.values()){
			cbbSchedule.addItem(schedule);
		}
		
		if( backupSetting == null)
		{
			cbbSchedule.setSelectedItem(BackupSchedule.Weekly);
			return;
		}
		
		txtName.setText(backupSetting.name);
		try{
			String pass = backupSetting.getCleanTextPassword( );
			txtPassword.setText(backupSetting.getCleanTextPassword( ));
			if( pass.length() > 0 && backupSetting.isCreatedRemote  )
				txtPassword.setEditable(false);
		}catch( Exception e ){
			Common.infoBox(e.getMessage(), "Password Error");
		}
		cbbUsers.setSelectedItem(backupSetting.backupHost);
		cbbSchedule.setSelectedItem(backupSetting.schedule);
		
		for( String path : backupSetting.getPaths())
			listPathModel.addElement(path);

		listPaths.setSelectionInterval(0, 0 );
		
			
	}
	
	public boolean validateInput()
	{
		if( Common.isNullOrEmpty(txtName.getText()) )
		{
			txtName.requestFocus( );
			JOptionPane.showMessageDialog(null, "Fill in a name", "Error", JOptionPane.INFORMATION_MESSAGE);	
			return false;
		}
		
		String pass = String.valueOf(txtPassword.getPassword());
		if( !Common.validateString(pass, 3, 32) )
		{
			txtPassword.requestFocus( );
			JOptionPane.showMessageDialog(null, "Fill in a password to protect your files (min 3 chars)", "Error", JOptionPane.INFORMATION_MESSAGE);	
			return false;
		}
		
		if( cbbUsers.getSelectedItem() == null )
		{
			cbbUsers.requestFocus( );
			JOptionPane.showMessageDialog(null, "Missing host", "Error", JOptionPane.INFORMATION_MESSAGE);	
			return false;
		}

		return true;
	}
	

	public void updateDomain( boolean isInsert, BackupSetting backupSetting ) throws Exception
	{
		String paths="";
		for( Object path : listPathModel.toArray() )
			paths += path + "\n";
		
		backupSetting.paths = paths;
		String pass = String.valueOf(txtPassword.getPassword());
		backupSetting.setCleanTextPassword(pass);		
		
		backupSetting.name = txtName.getText();
		backupSetting.backupHost = (User)cbbUsers.getSelectedItem();

		backupSetting.schedule = (BackupSchedule)cbbSchedule.getSelectedItem();
		
		if( backupSetting.backupHost != null )
			backupSetting.userId = backupSetting.backupHost.id;
	}
	
	private void setUsers()
	{
		cbbUsers.setRenderer(new DefaultListCellRenderer() {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(
			    JList<?> list,Object value,int index,	boolean isSelected,	boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list, value, index,isSelected,cellHasFocus);
					
					if (value instanceof User) {
						User user = (User) value;
						
						String text = user.name;
						if( !Common.isNullOrEmpty(user.ip))
							text += " ("+user.ip+")";
						
						setText(text);
					}
					
					return this;
				}
			});
		
		for( User user : DomainRepository.instance.users)
			cbbUsers.addItem(user);
	}
	
	private void addFolderPath( String path )
	{
		if( !listPathModel.contains(path))
			listPathModel.addElement(path);
	}
	
	public PanelBackupSettings() {
		
		
		setBorder( new EtchedBorder(EtchedBorder.LOWERED, null, null) );
		
		pnlForm = new JPanel();
		pnlForm.setBorder(null);
		pnlForm.setLayout(new FormLayout(new ColumnSpec[] {
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormSpecs.RELATED_GAP_COLSPEC,},
			new RowSpec[] {
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,
				FormSpecs.DEFAULT_ROWSPEC,
				FormSpecs.RELATED_GAP_ROWSPEC,}));
		
		JLabel lblNewLabel = new JLabel("Name");
		pnlForm.add(lblNewLabel, "2, 2");
		
		txtName = new JTextField();
		pnlForm.add(txtName, "4, 2, 5, 1, fill, default");
		txtName.setColumns(10);
		
		JLabel lblBackupHost = new JLabel("Friend");
		pnlForm.add(lblBackupHost, "2, 4");
		
		cbbUsers = new JComboBox<User>();
		
		pnlForm.add(cbbUsers, "4, 4, 5, 1, fill, default");
		
		
		pnlForm.add(lblSchedule, "2, 6, left, default");
		
		
		pnlForm.add(cbbSchedule, "4, 6, 5, 1, fill, default");
		
		JLabel lblNewLabel_1 = new JLabel("Password");
		pnlForm.add(lblNewLabel_1, "2, 8");
		
		txtPassword = new JPasswordField(32);
		
		pnlForm.add(txtPassword, "4, 8, fill, default");
		txtPassword.setColumns(10);
		
		JCheckBox checkBox = new JCheckBox("View");
		checkBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if( txtPassword.getEchoChar() == '*')
					txtPassword.setEchoChar('\u0000');
				else
					txtPassword.setEchoChar('*');
				
			}
		});
		pnlForm.add(checkBox, "6, 8, 4, 1");
		
		JLabel lblPaths = new JLabel("Paths");
		pnlForm.add(lblPaths, "2, 10, default, top");
		
		JScrollPane scrollPane = new JScrollPane();
		pnlForm.add(scrollPane, "4, 10, 6, 7, fill, fill");
		
		listPaths = new JList<String>(listPathModel);
		scrollPane.setViewportView(listPaths);
		
		JButton btnBrowse = new JButton("Browse path");

		pnlForm.add(btnBrowse, "2, 12");
		
		final JPanel root=this;
		
		btnBrowse.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				String openFolder = "";
				DefaultListModel dl = (DefaultListModel)listPaths.getModel();
				if( dl.size() > 0 )
					openFolder = (String)dl.lastElement();
				
				File file = new File(openFolder);
				String parentFolder = file.getParent();
				
				if( parentFolder != null )
					openFolder = parentFolder;
				
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setCurrentDirectory(new File(openFolder));
	            chooser.setMultiSelectionEnabled(true);
	            chooser.setDialogTitle("Choose directory or directories...");
	            chooser.setApproveButtonText("Choose directory");
	            int returnVal = chooser.showOpenDialog(root);
	            
	            if (returnVal == JFileChooser.APPROVE_OPTION){
	              for(File f: chooser.getSelectedFiles())
            	  {
	              		addFolderPath(f.getPath());
	              }
            	  
	            }

			}
		});
		
		GroupLayout gl_contentPane = new GroupLayout(this);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGap(6)
					.addComponent(pnlForm, GroupLayout.DEFAULT_SIZE, 463, Short.MAX_VALUE)
					.addGap(6))
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addGap(6)
					.addComponent(pnlForm, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(67, Short.MAX_VALUE))
		);
		
		JButton btnAddFromClipboard = new JButton("Clipboard");
		btnAddFromClipboard.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
					String path = (String)cb.getData(DataFlavor.stringFlavor);
					File f = new File(path);
					if( !f.exists() || !f.isDirectory() )
						JOptionPane.showMessageDialog(null, "Clipboard does not contain an existing folder", "Warning", JOptionPane.INFORMATION_MESSAGE);	
					else
						addFolderPath(path);

				}catch( Exception ex ){ Log.write( ex ); }
			}
		});
		pnlForm.add(btnAddFromClipboard, "2, 14");
		
		JButton btnRemove = new JButton("Remove");
		btnRemove.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if( listPaths.getModel().getSize() > 0 ){
					for( Object item : listPaths.getSelectedValuesList() )
						listPathModel.removeElement(item);
				}
			}
		});
		pnlForm.add(btnRemove, "2, 16");
		setLayout(gl_contentPane);
	}
}
