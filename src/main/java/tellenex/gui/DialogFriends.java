/*
 * Dialog for adding or editing a friend, a User, with a Main tab for the friend's fields and a
 * Backups tab. initAndShow takes the user, or creates a new one when given null. An id of 0 marks
 * an unsaved user: this disables Delete and makes Save add the user instead of flushing and
 * reconnecting. Delete is refused while any of the local backup settings belongs to this user,
 * warns about that user's backups stored on this disk, and asks for confirmation before marking
 * the user for deletion and disconnecting. The Backups tab is loaded each time it is selected.
 */
package tellenex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tellenex.Common;
import tellenex.Log;
import tellenex.UserBackupManager;
import tellenex.communication.ConnectionManager;
import tellenex.domain.Backup;
import tellenex.domain.BackupSetting;
import tellenex.domain.User;
import tellenex.gui.other.Images;
import tellenex.gui.panels.PanelFriend;
import tellenex.gui.panels.PanelFriendBackups;
import tellenex.gui.subelements.NewDialog;
import tellenex.storage.DomainRepository;

public class DialogFriends extends NewDialog {
  private static final long  serialVersionUID = 1L;

  /**
   * Set by initAndShow; save, delete and the Backups tab all act on it, so initAndShow must run
   * before they are used.
   */
  private User               user;

  JButton                    btnSave         = new JButton("Save");
  JButton                    btnDelete       = new JButton("Delete");
  JButton                    btnCancel       = new JButton("Cancel");

  PanelFriend pnlFriend = new PanelFriend();
  PanelFriendBackups pnlFriendBackups = new PanelFriendBackups();

  public void initAndShow(User user) {
    if (user == null) {
      user = new User();
    }
    this.user = user;

    pnlFriend.init(user);


    // A user with id 0 has not been stored yet, so there is nothing to delete.
    if (user.id == 0) {
      btnDelete.setEnabled(false);
    }
    pack();
    this.setIconImage(Images.logo);
    // A new User has no name yet, so the title falls back to "Add Friend".
    String title = user.name == null ? "Add Friend" : ("Edit " + user.name);
    this.setTitle(title);
    this.setResizable(true);
    showCentered(true);
  }

  private void delete() {
    try {
      // Any backup setting that belongs to this user blocks the delete; the exception message
      // names the first such backup and is shown by the catch below.
      for (BackupSetting bs : DomainRepository.instance.backupSettings) {
        if (bs.userId == user.id) {
          throw new Exception("Cannot delete Friend. First delete your backup : " + bs.name);
        }
      }
      ArrayList<Backup> backups = DomainRepository.instance.getBackupsByUserId(user.id);
      // Backups stored on this disk only produce a notice; they do not stop the delete.
      if (backups.size() > 0) {
        Common.infoBox("This Friend has " + backups.size() + " backups located on your disk", "Info");
      }
      // Declining the confirmation leaves the user and the dialog untouched.
      if (!Common.confirm("Continue and delete all backup data?")) {
        return;
      }
      UserBackupManager.markUserForDeleteAndDisconnect(user);
      closeWindow();
    } catch (Exception e) {
      Common.infoBox(e.getMessage(), "Delete failed");
    }
  }

  private void save() {
    // When validation fails the dialog stays open and nothing is written.
    if (!pnlFriend.doValidate()) {
      return;
    }

    try {
      pnlFriend.updateDomain(this.user);
      // A new user is added to the repository; an existing user is already held there, so only a
      // flush and a reconnect are needed.
      if (user.id == 0) {
        DomainRepository.instance.addUser(user);
      } else {
        DomainRepository.instance.flushUsers();
        restartConnectionOnUser(user);
      }
      closeWindow();
    } catch (Exception e1) {
      Log.write(e1);
      // Any failure while updating, storing or reconnecting keeps the dialog open so the user can
      // retry.
      JOptionPane.showMessageDialog(this, "Saved failed " + e1.getMessage(), "Error", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private void restartConnectionOnUser(User user) throws InterruptedException {
    ConnectionManager.instance.reconnect(user);
  }

  /**
   * tabbedPane and pnlButtons are declared below, but field initializers run before the
   * constructor body, so both already exist here.
   */
  public DialogFriends() {
    
    btnSave.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        save();
      }
    });

    btnCancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeWindow();
      }
    });

    btnDelete.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        delete();
      }
    });
    {
      tabbedPane.addTab("Main", null, pnlFriend, null);
    }
    {
      tabbedPane.addTab("Backups", null, pnlFriendBackups, null);
    }
    {
      pnlButtons.add(btnSave);
    }
    {
      pnlButtons.add(btnDelete);
    }
    {
      pnlButtons.add(btnCancel);
    }
    tabbedPane.addChangeListener(new ChangeListener() {
      
      @Override
      public void stateChanged(ChangeEvent e) {
        if(e.getSource() instanceof JTabbedPane){
          JTabbedPane pane = (JTabbedPane)e.getSource();
          // Index 1 is the Backups tab, added second. Calling init on every selection loads the
          // backups of the user currently being edited.
          if(pane.getSelectedIndex()==1){
            pnlFriendBackups.init(user);
          }
        }
        
      }
    });
    GroupLayout groupLayout = new GroupLayout(getContentPane());
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 472, GroupLayout.PREFERRED_SIZE)
            .addGroup(groupLayout.createSequentialGroup()
              .addGap(26)
              .addComponent(pnlButtons, GroupLayout.PREFERRED_SIZE, 334, GroupLayout.PREFERRED_SIZE)))
          .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addComponent(tabbedPane, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
          .addComponent(pnlButtons, GroupLayout.DEFAULT_SIZE, 30, Short.MAX_VALUE)
          .addContainerGap())
    );
    getContentPane().setLayout(groupLayout);
  }

  private final JTabbedPane tabbedPane = new JTabbedPane(SwingConstants.TOP);
  private final JPanel      pnlButtons = new JPanel();
}
