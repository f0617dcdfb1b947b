/*
 * Refreshes a frame's title with current incoming and outgoing transfer speeds. Each loopImpl call
 * updates the title on the Swing event thread, waits for that update, then sleeps one second.
 */
package tellenex.gui;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import tellenex.Common;
import tellenex.InterruptibleThread;
import tellenex.communication.streams.InputStreamMonitor;
import tellenex.communication.streams.OutputStreamMonitor;

class MonitorThread extends InterruptibleThread 
{
	JFrame frame;
	public MonitorThread(JFrame frame)
	{
		super("MonitorThread", false);
		
		this.frame = frame;
	}
	
	public void loopImpl() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() 
		{
			public void run() 
			{
				long speedIn= InputStreamMonitor.speedTracker.getSpeed();
				long speedOut = OutputStreamMonitor.speedTracker.getSpeed();
				
				// Zero in both directions shows the bare program name; otherwise both speeds are
				// appended per second.
				if (speedIn == 0 && speedOut == 0)
	        		frame.setTitle(Common.programName);
	        	else
	        		frame.setTitle(Common.programName + " (" + "in: "+ Common.bytesToString(speedIn) + "/s, "+"out: "+ Common.bytesToString(speedOut) + "/s)");
			}
		});		

		Thread.sleep(1000);
	}
}
