/*
 * Loads the shared icons and the logo from the classpath through the system class loader when the
 * class is first used, and exposes them as static fields.
 */
package tellenex.gui.other;

import java.awt.Image;

import javax.swing.ImageIcon;

public class Images {
	public static ImageIcon online = new ImageIcon(ClassLoader.getSystemResource("images/online.png"));
	public static ImageIcon offline = new ImageIcon(ClassLoader.getSystemResource("images/offline.png"));
	public static ImageIcon error = new ImageIcon(ClassLoader.getSystemResource("images/error.png"));
	public static Image logo = new ImageIcon(ClassLoader.getSystemResource("images/logo.png")).getImage();
	public static ImageIcon add = new ImageIcon(ClassLoader.getSystemResource("images/add.png"));
}
