/*
 * Passes each write straight to the wrapped stream, then adds its byte count to a static
 * SpeedTracker that all instances share, so the total covers every monitored stream.
 */
package tellenex.communication.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamMonitor extends FilterOutputStream {
	public static SpeedTracker speedTracker = new SpeedTracker();

	public OutputStreamMonitor(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		speedTracker.add(1);
	}

	// arrays go through to the wrapped stream whole
	public void write(byte b[], int off, int len) throws IOException {
		out.write(b, off, len);
		speedTracker.add(len);
	}
}
