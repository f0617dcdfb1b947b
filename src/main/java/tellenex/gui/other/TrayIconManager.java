/*
 * Hides a JFrame into the system tray when it is minimized, and brings it back when the tray icon
 * is left-clicked. init attaches the window listener, and minimizeWithTrayIcon builds the icon,
 * adds it and hides the frame. The click handler removes the icon before showing the frame again.
 * The scaled logo is cached in a static field shared by every call.
 */
package tellenex.gui.other;

import java.awt.Frame;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import tellenex.Common;
import tellenex.Log;

public class TrayIconManager {
	static Image img;
	
	public static boolean removeAnyTrayIcon() {
		SystemTray tray = SystemTray.getSystemTray();
		TrayIcon[] icons = tray.getTrayIcons();
		// Removes at most one icon, the first, and reports whether there was one, so a click with
		// no icon present does not restore the frame.
		if (icons.length==0) return false;
		tray.remove(icons[0]);
		return true;
	}
	
	public static void minimizeWithTrayIcon(final JFrame frame) {
		try {
	    MouseListener mouseListener = new MouseListener() {

	        public void mouseClicked(MouseEvent e) {
	        	if (SwingUtilities.isLeftMouseButton(e)) {
	        		if (removeAnyTrayIcon()) {
			            frame.setVisible(true);
				        frame.setState(Frame.NORMAL);
	        		}
	        	}
	        }

	        public void mouseEntered(MouseEvent e) {
	        }

	        public void mouseExited(MouseEvent e) {
	        }

	        public void mousePressed(MouseEvent e) {
	        }

	        public void mouseReleased(MouseEvent e) {
	        }
	    };

		SystemTray tray = SystemTray.getSystemTray();
		
	    if (img==null) {
	    	long t = Log.newTime(null);
	    	// Scale the logo to the tray icon size
			BufferedImage bi = ImageIO.read(ClassLoader.getSystemResource("images/logo.png"));
			int trayIconWidth = new TrayIcon(bi).getSize().width;
			// A height of -1 keeps the logo's aspect ratio while matching the width the tray
			// reports for an icon.
			img = bi.getScaledInstance(trayIconWidth, -1, Image.SCALE_SMOOTH);
			Log.writeTiming("Making scaled icon", t);
	    }
	    
	    TrayIcon trayIcon = new TrayIcon(img, Common.programName, null);
        trayIcon.addMouseListener(mouseListener);
		tray.add(trayIcon);

		frame.setVisible(false);

		} catch (Exception ex) {
			// Failures, such as a platform without tray support or an unreadable image, are only
			// logged, and the frame is then not hidden.
			Log.write(ex);
		}

	}
	

	public static void init(final JFrame frame) {
		frame.addWindowListener(new WindowAdapter() {
		    public void windowIconified(WindowEvent we) {
		    	minimizeWithTrayIcon(frame);
		    }
		    public void windowDeiconified(WindowEvent we) {
		    }
		});
	}
}
