/*
 * Limits processing to settings.throttleHashing bytes per second by counting bytes in 50 ms
 * windows and sleeping when a window's quota is passed. A setting of zero turns it off, and init
 * must run before instance is used.
 */
package tellenex.cryptography;

import tellenex.domain.Settings;

public class Throttler {

	Settings settings;
	double bytesProcessed = 0;
	long lastSampleTime = System.currentTimeMillis();
	String name;
	boolean disabled;
	public static Throttler instance;

	private Throttler(Settings settings) {
		this.settings = settings;
	}

	public static void init(Settings settings) {
		instance = new Throttler(settings);
	}
	public synchronized void throttle(long count) throws InterruptedException {
		if (settings.throttleHashing==0) {
			return;
		}

		int intervalInMs = 50;
		double bytesPerInterval = settings.throttleHashing / (1000.0 / intervalInMs);
		bytesProcessed += count;

		if (bytesProcessed > bytesPerInterval) {
			long msSinceLastSample = System.currentTimeMillis() - lastSampleTime;
			long diff = intervalInMs - msSinceLastSample;
			if (diff > 0) {
				// Example: at 1,000,000 bytes per second the quota is 50,000 per window. Reading
				// 131072 bytes 10 ms after the last sample gives a factor of 2.62, and the thread
				// sleeps 40 × 2.62 ≈ 104 ms.
				double factor = bytesProcessed / bytesPerInterval;
				long toSleep = (long) (diff * factor);
				Thread.sleep(toSleep);
			}
			bytesProcessed = 0;
			lastSampleTime = System.currentTimeMillis();
		}

	}
}
