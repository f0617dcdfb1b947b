/*
 * Collects byte counts atomically and, on each getSpeed call, turns them into a bytes-per-second
 * rate averaged over the last five samples.
 */
package tellenex.communication.streams;

import java.util.concurrent.atomic.AtomicLong;

public class SpeedTracker {

	public AtomicLong read = new AtomicLong();
	private long lastSampleTime;

	private RingList ring = new RingList();

	public void add(int count) {
		read.addAndGet(count);
	}

	public long getSpeed() {
		long now = System.currentTimeMillis();
		if (lastSampleTime == 0) {
			// On the first call, the sample is taken to span one second.
			lastSampleTime = now - 1000;
		}
		long ms = now - lastSampleTime;
		long bytes = read.getAndSet(0);
		lastSampleTime = now;
		Sample s = new Sample(ms, bytes);
		ring.add(s);
		long totalms = 0, totalbytes = 0;
		for (Sample sample : ring) {
			totalms += sample.ms;
			totalbytes += sample.bytes;
		}
		// Example: samples of 1000 ms with 4000 bytes and 2000 ms with 2000 bytes give 6000 /
		// (3000 / 1000) = 2000.
		return totalbytes / (totalms / 1000);
	}

}
