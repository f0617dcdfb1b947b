/*
 * One measurement: the bytes counted over an elapsed span in milliseconds.
 */
package tellenex.communication.streams;

public class Sample {
	public long ms, bytes;

	public Sample(long ms, long bytes) {
		this.ms = ms;
		this.bytes = bytes;
	}

}
