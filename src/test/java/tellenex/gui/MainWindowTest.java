/*
 * Drives the real windows on a display. setUp points Common's folders at a temporary folder,
 * stores one friend and one backup for that friend, and starts BackupManager. The tests click the
 * backup table's button column with a Robot and close a modal dialog and the live log through
 * posted WINDOW_CLOSING events. A file viewer's nodes are checked by calling its renderer
 * directly. The backup, the user list and the singletons are shared across tests.
 */
package tellenex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tellenex.Common;
import tellenex.backupengine.BackupManager;
import tellenex.cryptography.PasswordEncrypter;
import tellenex.domain.BackupSetting;
import tellenex.domain.FileTreeNode;
import tellenex.domain.User;
import tellenex.gui.models.BackupTableModel;
import tellenex.storage.DomainRepository;

/**
 * The windows, on a display (the tests run under xvfb-run).
 */
public class MainWindowTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static BackupSetting backup;

	@BeforeClass
	public static void setUp() throws Exception {
		new Common(new String[0]);
		Common.appDataFolder = tmp.getRoot().getPath();
		Common.logsFolder = tmp.newFolder("logs").getPath();
		PasswordEncrypter.init();
		DomainRepository.init();
		// This friend is given no ip or port.
		User offlineFriend = new User();
		offlineFriend.name = "friend";
		DomainRepository.instance.addUser(offlineFriend);
		backup = BackupSetting.BuildNew();
		backup.name = "Docs";
		backup.setCleanTextPassword("secret");
		backup.backupHost = offlineFriend;
		DomainRepository.instance.addBackupSettings(backup);
		BackupManager.init();
	}

	@Test
	public void mainWindowHasItsTabsAndTheButtonColumnStartsAndStopsABackup() throws Exception {
		FrameMainWindow.start(false);
		// The main window is found by type among all open frames.
		Frame frame = Arrays.stream(Frame.getFrames()).filter(f -> f instanceof FrameMainWindow).findFirst().get();
		JTabbedPane tabs = find(frame, JTabbedPane.class).get(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++)
			titles.add(tabs.getTitleAt(i));
		assertEquals(Arrays.asList("Backups", "Friends", "Restore Files", "Settings"), titles);

		JTable table = find(frame, JTable.class).stream().filter(t -> t.getModel() instanceof BackupTableModel).findFirst().get();
		// The first click on row 0's button starts the backup, turning its label to Stop while it
		// is connecting. The second click stops it, and the status must then read Stopped by user.
		click(table, 0);
		waitFor(() -> "Stop".equals(backup.buttonText) && backup.isConnecting);
		click(table, 0);
		waitFor(() -> "Start".equals(backup.buttonText));
		assertEquals("Stopped by user", backup.getStatus());
	}

	@Test
	public void dialogWaitsForTheUserAndItsCloseButtonSavesNothing() throws Exception {
		AtomicBoolean returned = new AtomicBoolean();
		// initAndShow runs on the event thread. returned stays false while the dialog is up, which
		// shows the call blocks until the dialog is closed.
		SwingUtilities.invokeLater(() -> {
			new DialogFriends().initAndShow(null);
			returned.set(true);
		});
		waitFor(() -> showing(DialogFriends.class) != null);
		Window dialog = showing(DialogFriends.class);
		assertFalse(returned.get());

		// Posting WINDOW_CLOSING acts like the window's close button. Afterwards the dialog must
		// be disposed, and users must still hold only the friend from setUp.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		waitFor(returned::get);
		assertFalse(dialog.isDisplayable());
		assertEquals(1, DomainRepository.instance.users.size());
	}

	@Test
	public void closingTheLiveLogStopsItsListener() throws Exception {
		FrameLiveLog liveLog = new FrameLiveLog();
		// show runs on the event thread, and invokeAndWait returns only once it has finished.
		SwingUtilities.invokeAndWait(() -> liveLog.show(backup, 0, 0));
		waitFor(() -> listenerRunning());

		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(liveLog, WindowEvent.WINDOW_CLOSING));
		// Closing must both end the listener thread and dispose the window.
		waitFor(() -> !listenerRunning() && !liveLog.isDisplayable());
	}

	@Test
	public void fileViewerShowsTheBackupTree() throws Exception {
		DialogFileViewer viewer = new DialogFileViewer(backup);
		// a has one hash and is expected to show only its size. b has two hashes, one of them -1,
		// and is expected to show a percentage as well.
		FileTreeNode a = new FileTreeNode(10, "/data/docs", "a.txt", new int[] { 1 }, 1);
		a.size = 12;
		FileTreeNode b = new FileTreeNode(11, "/data/docs/sub", "b.bin", new int[] { 2, -1 }, 2);
		b.size = 3 * 1024 * 1024;
		// The folders and files are passed out of order, yet sub must end up under docs and b.bin
		// under sub.
		viewer.setTreeData(new ArrayList<>(Arrays.asList(new FileTreeNode(2, "/data/docs", "sub"), new FileTreeNode(1, "/data", "docs"))),
				new ArrayList<>(Arrays.asList(b, a)));

		JTree tree = find(viewer, JTree.class).get(0);
		// The root's first child is docs, which lists sub before a.txt.
		TreeNode docs = ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
		assertEquals("[docs]", text(tree, docs));
		assertEquals("[sub, a.txt (12 bytes)]", text(tree, docs.getChildAt(0), docs.getChildAt(1)));
		assertEquals("[b.bin (3 MB / 50%)]", text(tree, docs.getChildAt(0).getChildAt(0)));
		viewer.dispose();
	}

	private static String text(JTree tree, TreeNode... nodes) {
		List<String> texts = new ArrayList<>();
		for (TreeNode node : nodes) {
			// Calls the renderer directly for each node and reads the label text. It also checks
			// that each tree node wraps a FileTreeNode.
			Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), 0, false);
			assertTrue(((DefaultMutableTreeNode) node).getUserObject() instanceof FileTreeNode);
			texts.add(((JLabel) c).getText());
		}
		return texts.toString();
	}

	private static boolean listenerRunning() {
		// Any live thread whose name starts with LiveLogListenerThread counts as the listener.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("LiveLogListenerThread") && t.isAlive());
	}

	private static Window showing(Class<? extends Window> type) {
		// Only showing windows count, so a disposed dialog of the same type is ignored.
		return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().orElse(null);
	}

	private static void click(JTable table, int row) throws Exception {
		// waitForIdle lets pending layout and events settle before the cell rectangle is read. The
		// press and release then land at the centre of column 0 of that row, in screen
		// coordinates.
		Robot robot = new Robot();
		robot.waitForIdle();
		Rectangle cell = table.getCellRect(row, 0, true);
		Point p = table.getLocationOnScreen();
		robot.mouseMove(p.x + cell.x + cell.width / 2, p.y + cell.y + cell.height / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * Walks the component tree depth first, so matches come in container order, each followed by
	 * the matches nested inside it.
	 */
	private static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 seconds and throws an AssertionError on timeout.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			Thread.sleep(50);
		}
	}
}
