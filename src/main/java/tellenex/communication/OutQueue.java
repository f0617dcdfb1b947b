/*
 * Hands outgoing packets to a consumer that calls take, through a blocking queue that holds at
 * most one packet, so each add waits until the previous packet has been taken. put and both offer
 * methods add packets and count each accepted one. take and clear never lower that total.
 */
package tellenex.communication;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tellenex.Log;
import tellenex.communication.packets.SocketPacket;

public class OutQueue {
	/**
	 * Counts the packets accepted by put and offer since creation; read through getTotalAdded.
	 */
	AtomicInteger addedCounter = new AtomicInteger();

	private LinkedBlockingQueue<SocketPacket> queue = null;

	public OutQueue() {
		// Capacity 1: a second put blocks until take removes the first packet.
		queue = new LinkedBlockingQueue<SocketPacket>(1);
	}

	public void put(SocketPacket sp) throws InterruptedException {
		queue.put(sp);
		addedCounter.incrementAndGet();
	}

	public void putAsync(SocketPacket sp) {
		// put on a separate thread so the caller never blocks on a full queue
		final SocketPacket fsp = sp;
		// Each call starts its own thread, so several pending calls may reach the queue in any
		// order.
		new Thread() {
			public void run() {
				try {
					put(fsp);
				} catch (InterruptedException e) {
					Log.write("putAsync: " + e);
				}
			}
		}.start();

	}

	public boolean offer(SocketPacket sp, int secondsToWait)
			throws InterruptedException {
		// Returns false, without counting, if the slot stays full for the whole wait; with 0 it
		// succeeds only if the queue is empty right now.
		boolean ret = queue.offer(sp, secondsToWait, TimeUnit.SECONDS);

		if (ret)
			addedCounter.incrementAndGet();

		return ret;
	}

	public boolean offer(SocketPacket sp, int seconds, TimeUnit timeUnit)
			throws InterruptedException {
		boolean ret = queue.offer(sp, seconds, timeUnit);

		if (ret)
			addedCounter.incrementAndGet();

		return ret;
	}

	public void clear() {
		queue.clear();
	}

	public boolean contains(SocketPacket sp) {
		return queue.contains(sp);
	}

	public int size() {
		return queue.size();
	}

	public SocketPacket take() throws InterruptedException {
		return queue.take();
	}

	public int getTotalAdded() {
		return addedCounter.get();
	}

}
