/*
 * Edits one friend in a form. init copies a User's name, address, port, storage limit and both
 * access keys into the fields, or fills in defaults for a new user. doValidate checks the fields
 * in a fixed order. updateDomain writes the fields back onto a User. The calls must run in that
 * order, and updateDomain only after doValidate returned true, because updateDomain parses the
 * port and size text without checking it. The user kept by init is shared with doValidate, which
 * may clear its isSelf flag.
 */
package tellenex.gui.panels;

import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpecs;
import com.jgoodies.forms.layout.RowSpec;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import tellenex.Common;
import tellenex.domain.User;

public class PanelFriend extends JPanel {
	private static final long serialVersionUID = 1L;
	private JTextField txtName;
	private JTextField txtIp;
	private JTextField txtPort;
	private JPasswordField txtAccessKeyLocal;
	private JTextField txtMaxStorageSize;
	/**
	 * Set by init and read by doValidate. It stays null until init runs, so calling doValidate
	 * first throws a NullPointerException at the IP comparison.
	 */
	private User user;
	private JPasswordField txtAccessKeyRemote;
	private JCheckBox chkView1;
	
	public void init(User user) {
		// A null argument is replaced by a fresh User, so the form shows defaults and later
		// validation compares against that new object.
		if (user == null) {
			user = new User();
		}
		this.user = user;
		// An id above zero marks a stored friend whose values are loaded; any other id takes the
		// else branch with defaults.
		if (user.id > 0) {
			txtName.setText(user.name);
			
			// Only the key reads are guarded. If a getter throws, a message box appears and the
			// IP, port and size fields are still filled below.
			try {
				txtAccessKeyLocal.setText(user.getAccessKey());
				txtAccessKeyRemote.setText(user.getAccessKeyRemote());
			} catch (Exception e) {
				Common.infoBox(e.getMessage(), "Password Error");
			}
			
			txtIp.setText(user.ip);
			txtPort.setText(user.port + "");
			txtMaxStorageSize.setText(Common.bytesToString(user.bytesAllowed));
		} else {
			txtPort.setText(Common.defaultPort+"");
			// A new friend starts with a 10 GB limit written as text, which doValidate and
			// updateDomain parse later.
			txtMaxStorageSize.setText("10 GB");			
		}

	}
	
	/**
	 * Checks the fields top to bottom and stops at the first failure, focusing that field and
	 * showing a message. A true result means updateDomain can parse every field.
	 */
	public boolean doValidate() {
		if (Common.isNullOrEmpty(txtName.getText())) {
			txtName.requestFocus();
			JOptionPane.showMessageDialog(this, "Fill in a name", "Error", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		// An empty port is filled with the default before the check, so a blank port passes
		// whenever validatePort accepts the default.
		if (Common.isNullOrEmpty(txtPort.getText())) {
			txtPort.setText(Common.defaultPort+"");
		}
		if (!Common.validatePort(txtPort.getText())) {
			txtPort.requestFocus();
			JOptionPane.showMessageDialog(this, "Port must be an integer between 1 and 65535", "Error", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		if (Common.isNullOrEmpty(txtAccessKeyLocal.getText())) {
			txtAccessKeyLocal.requestFocus();
			JOptionPane.showMessageDialog(this, "Access key cannot be emtpy", "Error", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		if (Common.isNullOrEmpty(txtAccessKeyRemote.getText())) {
			txtAccessKeyRemote.requestFocus();
			JOptionPane.showMessageDialog(this, "Remote Access key cannot be emtpy", "Error", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}
		
		// A result of -1 means the size text could not be parsed. The value is otherwise discarded
		// here and parsed again in updateDomain.
		final long byteAllowedFromInput = Common.bytesFromStringMinusOneIfUnParsable(txtMaxStorageSize.getText());
		if (byteAllowedFromInput == -1) {
			txtMaxStorageSize.requestFocus();
			JOptionPane.showMessageDialog(this, "Max Storage size format is wrong", "Error", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		// This runs only after every check passed, and it changes this.user at once, before
		// updateDomain is called. A null stored IP never equals the text, so it also clears
		// isSelf.
		if (!txtIp.getText().equals(this.user.ip)) {
			this.user.isSelf = false; // a changed IP no longer counts as self
		}
		
		return true;
	}

	/**
	 * Writes the fields onto the given user, which need not be the one passed to init. Without a
	 * prior successful doValidate, a non-numeric port makes Integer.parseInt throw
	 * NumberFormatException after name and ip were already changed, and an unparsable size is
	 * stored as -1. Failures from the key setters propagate to the caller.
	 */
	public void updateDomain(User user) throws Exception {
		final long byteAllowedFromInput = Common.bytesFromStringMinusOneIfUnParsable(txtMaxStorageSize.getText());
		
		user.name = txtName.getText();
		user.ip = txtIp.getText();
		user.port = Integer.parseInt(txtPort.getText());
		
		user.setAccessKey(txtAccessKeyLocal.getText());
		user.setAccessKeyRemote(txtAccessKeyRemote.getText());
		
		user.bytesAllowed = byteAllowedFromInput;
	}
	
	public PanelFriend() {
		JPanel panel = new JPanel();
		// Nine columns alternate gaps and content. Labels sit in column 2, the growing field
		// column is 4, column 6 holds the Port label, and column 8 holds the port field and the
		// View boxes. Rows 2 to 10 hold the five form lines.
		panel.setLayout(new FormLayout(new ColumnSpec[] {
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				ColumnSpec.decode("default:grow"),
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.DEFAULT_COLSPEC,
				FormSpecs.RELATED_GAP_COLSPEC,
				FormSpecs.MIN_COLSPEC,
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
				FormSpecs.RELATED_GAP_ROWSPEC,}));
		
		JLabel lblNewLabel = new JLabel("Name");
		panel.add(lblNewLabel, "2, 2");
		txtName = new JTextField();
		// Spans five columns, 4 through 8, so the name runs under both the IP and Port fields.
		panel.add(txtName, "4, 2, 5, 1, fill, default");
		txtName.setColumns(10);
		
		JLabel lblIp = new JLabel("IP");
		panel.add(lblIp, "2, 4");
		txtIp = new JTextField();
		panel.add(txtIp, "4, 4, fill, default");
		txtIp.setColumns(10);
		
		JLabel lblPort = new JLabel("Port");
		panel.add(lblPort, "6, 4");
		txtPort = new JTextField();
		panel.add(txtPort, "8, 4, fill, default");
		txtPort.setColumns(10);
		
		// The inner form panel is fixed at 432 pixels wide and its preferred height, with the
		// leftover space taken by trailing gaps.
		GroupLayout gl_contentPane = new GroupLayout(this);
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, 432, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(18, Short.MAX_VALUE))
		);
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(153, Short.MAX_VALUE))
		);
		
		JLabel lblMaxStorageSize = new JLabel("Max storage size");
		panel.add(lblMaxStorageSize, "2, 6");
		
		txtMaxStorageSize = new JTextField();
		// When the field loses focus, text that parses is rewritten in the form bytesToString
		// produces. Text that fails to parse is left as typed, so doValidate can report it.
		txtMaxStorageSize.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				long bytes = Common.bytesFromStringMinusOneIfUnParsable(txtMaxStorageSize.getText());
				if (bytes > -1) {
					txtMaxStorageSize.setText(Common.bytesToString(bytes));
				}
			}
		});
		panel.add(txtMaxStorageSize, "4, 6, fill, default");
		txtMaxStorageSize.setColumns(10);
		
		JLabel lblAccessKey = new JLabel("Access key");
		panel.add(lblAccessKey, "2, 8");
		
		txtAccessKeyLocal = new JPasswordField();
		// Spans columns 4 to 6, so the View box fits in column 8.
		panel.add(txtAccessKeyLocal, "4, 8, 3, 1, fill, default");
		txtAccessKeyLocal.setColumns(10);
		
		chkView1 = new JCheckBox("View");
		chkView1.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The toggle follows the current echo character, not the checkbox state: '*'
				// becomes 0, which shows plain text, and anything else becomes '*'.
				if (txtAccessKeyLocal.getEchoChar() == '*') {
					txtAccessKeyLocal.setEchoChar((char) 0);		
				} else {
					txtAccessKeyLocal.setEchoChar('*');
				}
			}
		});
		panel.add(chkView1, "8, 8");
		
		JLabel lblAccessKeyRemote = new JLabel("<html>Friends<br> Access key");
		panel.add(lblAccessKeyRemote, "2, 10");
		
		JCheckBox chkView2 = new JCheckBox("View");
		// The listener reads txtAccessKeyRemote only when an event fires, so creating that field
		// on the following lines is enough.
		chkView2.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (txtAccessKeyRemote.getEchoChar() == '*') {
					txtAccessKeyRemote.setEchoChar((char) 0);		
				} else {
					txtAccessKeyRemote.setEchoChar('*');
				}
			}
		});
		
		txtAccessKeyRemote = new JPasswordField();
		txtAccessKeyRemote.setColumns(10);
		panel.add(txtAccessKeyRemote, "4, 10, 3, 1, fill, default");
		panel.add(chkView2, "8, 10");
		setLayout(gl_contentPane);
	}
}
