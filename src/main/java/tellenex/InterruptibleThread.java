/*
 * Base class for long-running worker threads. run waits for an optional start delay, then calls
 * loopImpl repeatedly while running stays true. An InterruptedException is swallowed and the flag
 * is checked again, so stopAndWait clears the flag before interrupting. Other exceptions call
 * onException and are logged, and stopOnError decides whether the loop ends.
 */
package tellenex;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class InterruptibleThread extends Thread {
	/**
	 * Shared by all instances so thread names are unique, for example NoSleep#3.
	 */
	static AtomicInteger idCounter = new AtomicInteger();
	public boolean shutDownGraceFullyOnExit;
	volatile boolean running = true;
	boolean stopOnError;
	int delayStartInMs;

	public InterruptibleThread(String name, boolean stopOnError, int delayStartInMs) {
		this(name, stopOnError);
		this.delayStartInMs = delayStartInMs;
	}

	public InterruptibleThread(String name, boolean stopOnError) {
		int id = idCounter.getAndIncrement();
		setName(name + "#" + id);
		this.stopOnError = stopOnError;
	}

	public void run() {
		Log.write("Thread started");
		delayStart();
		while (running) {
			try {
				loopImpl();
			} catch (InterruptedException e) { // Happens on thread interrupt
			} catch (Exception ex) {
				onException();
				Log.write(ex);
				if (stopOnError)
					break;
			}
		}
		Log.write("Thread ended");
	}

	private void delayStart() {
		try {
			if (delayStartInMs > 0)
				sleep(delayStartInMs);
		} catch (InterruptedException ex) {
			Log.write("Interrupted during delayed start");
			running = false;
		}
	}

	public void stopAndWait(int waitInMs) {
		Log.write("stopping " + getName());
		running = false;
		interrupt();
		try {
			// Waits at most waitInMs, so the thread may still be running after this returns.
			join(waitInMs);
		} catch (InterruptedException e) {
		}
	}

	abstract public void loopImpl() throws Exception;

	public void onException() {
	}
}
