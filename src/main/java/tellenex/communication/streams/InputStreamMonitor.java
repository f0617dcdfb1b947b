/*
 * Wraps an input stream so that each read adds its byte count to one static SpeedTracker shared by
 * all instances, and end of stream (-1) counts as zero bytes.
 */
package tellenex.communication.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamMonitor extends FilterInputStream {
	/**
	 * Shared by every monitored stream, so getSpeed reports their combined rate.
	 */
	public static SpeedTracker speedTracker = new SpeedTracker();

	public InputStreamMonitor(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int count = in.read();
		// a single-byte read returns the byte value, not a count
		speedTracker.add(count == -1 ? 0 : 1);
		return count;
	}

	public int read(byte b[]) throws IOException {
		int count = in.read(b);
		speedTracker.add(count == -1 ? 0 : count);
		return count;
	}

	public int read(byte b[], int off, int len) throws IOException {
		int count = in.read(b, off, len);
		speedTracker.add(count == -1 ? 0 : count);
		return count;
	}
}
