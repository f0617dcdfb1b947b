/*
 * When the noSleep setting is on, a singleton thread checks every two minutes whether the pointer
 * has moved. If it has not, the thread moves the pointer one pixel, alternating right and left.
 * readSettingsAndStartIfOn starts or stops that singleton.
 */
package tellenex;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Robot;

import tellenex.domain.Settings;

public class NoSleep extends InterruptibleThread {
	public static volatile NoSleep instance;
	boolean moveLeft;
	int x, y;

	public NoSleep() {
		super("NoSleep", false);
	}

	private boolean readMouse() {
		int tempX = x;
		int tempY = y;
		PointerInfo pointerInfo = MouseInfo.getPointerInfo();
		Point location = pointerInfo.getLocation();
		x = (int) location.getX();
		y = (int) location.getY();
		// Reports movement by comparing with the previous reading.
		if ((tempX == x) && (tempY == y))
			return false;
		return true;
	}

	@Override
	public void loopImpl() throws Exception {
		// init values
		readMouse();
		sleep(1000 * 60 * 2);
		if (!readMouse()) {
			// From x=100 the first nudge goes to 101; after the next idle period the pointer goes
			// from 101 back to 100.
			int newX = moveLeft ? x - 1 : x + 1;
			Robot r = new Robot();
			r.mouseMove(newX, y);
			moveLeft = !moveLeft;
		}
	}

	public static void readSettingsAndStartIfOn(Settings settings) {
		if (settings.noSleep) {
			if (instance == null) {
				instance = new NoSleep();
				instance.start();
			}
		} else {
			if (instance != null) {
				instance.stopAndWait(1000);
			}
			instance = null;
		}
	}
}
