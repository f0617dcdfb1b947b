/*
 * Holds one table cell's text, icon, tooltip source and restore-only flag, which the renderer in
 * the same package reads directly.
 */
package tellenex.gui.subelements;

import javax.swing.Icon;

import tellenex.domain.IToolTipText;

public class TextAndIcon
{
	String text;
	Icon icon;
	IToolTipText obj;
	boolean isOnlyForRestore;
	
	public TextAndIcon (String text, Icon icon, IToolTipText obj, boolean isOnlyForRestore)
	{
		this.text = text;
		this.icon = icon;
		this.obj = obj;
		this.isOnlyForRestore = isOnlyForRestore;
	}
}
