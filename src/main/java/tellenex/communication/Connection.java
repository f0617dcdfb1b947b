/*
 * Per-peer state shared by the reader, writer and worker threads: a swappable socket, an outgoing
 * queue, a bounded incoming queue and a table of readers that await responses. A semaphore with no
 * initial permits gates stream access. getInput and getOutput therefore block until setSocket
 * supplies a socket, and block again after killSocket takes the permit. A request gets a positive
 * correlation id from a counter, and a reply that carries the negated id goes to its registered
 * reader instead of the incoming queue. The object outlives individual sockets, so its queues and
 * threads carry on across reconnects.
 */
package tellenex.communication;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tellenex.Common;
import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.SocketHelper;
import tellenex.communication.packets.FileDownloadAbort;
import tellenex.communication.packets.FileDownloadChunckTransfer;
import tellenex.communication.packets.SocketPacket;
import tellenex.communication.streams.InputStreamMonitor;
import tellenex.communication.streams.OutputStreamMonitor;
import tellenex.domain.AppException;
import tellenex.domain.User;

public class Connection {
	boolean log = false;
	
	public User user;
	/**
	 * One permit exists only while a socket is installed. Stream getters borrow and return it, and
	 * killSocket keeps it.
	 */
	Semaphore mutex = new Semaphore(0);
        public Object createAndDestroySocketLock = new Object();
        
	private Socket socket;
	private Input input;
	private Output output;
	private OutQueue outQueue = new OutQueue();

	/**
	 * Capacity 10, so socketWriteIn blocks the reading thread while the worker falls behind.
	 */
	private LinkedBlockingQueue<SocketPacket> inQueue = new LinkedBlockingQueue(10);

	AtomicInteger correlationIdCounter = new AtomicInteger();
	private Map<Integer, IResponseReader> requestReponseMap = new ConcurrentHashMap<>();
	private List<InterruptibleThread> threads = Collections.synchronizedList(new ArrayList<InterruptibleThread>());

	public void clear() {
		outQueue.clear();
	}
	
	public void addWorkerThreads(InterruptibleThread thread) {
		threads.add(thread);
	}

	/**
	 * On shutdown the socket is left open and only threads flagged for graceful exit are stopped.
	 * Otherwise the socket is closed first and then every thread is stopped, each waited on for up
	 * to 2000 ms.
	 */
	public void close(boolean isShutdown) {
		if (!isShutdown) {
			SocketHelper.close(socket);		
		}

		for (InterruptibleThread thread : threads) {
			if (isShutdown && !thread.shutDownGraceFullyOnExit) {
				continue;
			}
			thread.stopAndWait(2000);
		}
	}

	public void killSocket(Object inputOrOutput) throws InterruptedException {
		Log.write("killSocket");
                synchronized (createAndDestroySocketLock) {
                    
                    // A caller passes the stream it failed on. If that stream is no longer
                    // current, the socket was already killed or replaced, so a late failure on an
                    // old socket cannot kill a newer one. Null skips this check.
                    if (inputOrOutput != null && inputOrOutput != input && inputOrOutput != output) {
                            return;
                    }

                    // The permit is taken and kept, so getInput and getOutput wait until setSocket
                    // releases a new one.
                    mutex.acquire();

                    input = null;
                    output = null;
                    user.isOnline = false;	

                    SocketHelper.close(socket);               
                }
	}

	public void setSocket(Socket s) throws InterruptedException, IOException  {
            Log.write("setSocket");
            synchronized (createAndDestroySocketLock) {
                
                socket = s;
                input = new Input(new InputStreamMonitor(socket.getInputStream()));
                output = new Output(new OutputStreamMonitor(socket.getOutputStream()));
                user.isOnline = true;
                // The permit is released only after the new streams are in place under the lock,
                // so a woken getter sees them.
                mutex.release();	
            }
	}

	public Input getInput() throws InterruptedException {
		// Acquired before the try, so an interrupted wait releases no permit it never took.
		if (!mutex.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
			Log.write("No socket alive to getInputStream. Waiting for new socket");
			mutex.acquire();
			Log.write("socket ready");
		}		
		// The permit goes back at once, and the caller uses the stream without holding it. A later
		// killSocket therefore does not wait for that read to finish.
		try {
			return input;
		} finally {
			mutex.release();
		}
	}

	public Output getOutput() throws InterruptedException, IOException {
		// Same waiting rule as getInput: a one second try, then an unbounded wait for a socket.
		if (!mutex.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
			Log.write("No socket alive to getOutputStream. Waiting for new socket");
			mutex.acquire();
			Log.write("socket ready");
		}		
		try {
			return output;		
		} finally {
			mutex.release();
		}
	}

	public void sendExpectResponseNoQueueWait(IResponseReader rr, SocketPacket sp) {
		registerReponseReaderIfNotRegistered(rr);
		sp.correlationId = rr.getCorrelationId();
		outQueue.putAsync(sp);			
	}

	public void sendExpectResponse(IResponseReader rr, SocketPacket sp) throws InterruptedException {
		registerReponseReaderIfNotRegistered(rr);
		sp.correlationId = rr.getCorrelationId();
		outQueue.put(sp);			
	}

	/**
	 * Returns whether the packet entered the queue within sec seconds. The reader stays registered
	 * in both cases.
	 */
	public boolean sendExpectResponseTimeout(IResponseReader rr, SocketPacket sp, int sec) throws InterruptedException {
		registerReponseReaderIfNotRegistered(rr);
		sp.correlationId = rr.getCorrelationId();
		return outQueue.offer(sp, sec);			
	}
	
	public void send(SocketPacket sp) throws InterruptedException {
		if (log) {
			Log.write("outQueue.put() " + outQueue.size());
		}
		outQueue.put(sp);

	}

	/**
	 * Waits for the reader's response and rechecks every 10 seconds. After 60 seconds with no
	 * reply, the packet is queued again if it has already left the queue, or only logged if it is
	 * still waiting there. The reader is unregistered on every exit, including interruption.
	 */
	public SocketPacket sendWithRetryAwaitResponse(SocketPacket sp) throws InterruptedException {
		ResponseReaderImpl2 rr = new ResponseReaderImpl2();

		try {
			registerReponseReaderIfNotRegistered(rr);
			sp.correlationId = rr.getCorrelationId();
			outQueue.put(sp);
			long lastTimeSeenInQueue = System.currentTimeMillis();
			
			while (true) {
				if (Common.secondsElapsed(60, lastTimeSeenInQueue)) {
					if (!outQueue.contains(sp)) {
						outQueue.put(sp);	
					} else {
						Log.write("Timeout but still in queue");
					}
					lastTimeSeenInQueue = System.currentTimeMillis();					
				}
				synchronized (rr.monitor) {
					if (rr.response != null) {
						return rr.response;
					}					
					rr.monitor.wait(10000);
				}
			}
		} finally {
			unregisterReponseReader(rr);
		}	
	}
	
	
	public SocketPacket sendOnceAwaitResponseOrThrow(SocketPacket sp, int seconds) throws InterruptedException, AppException {
		long startTime = System.currentTimeMillis();
		ResponseReaderImpl2 rr = new ResponseReaderImpl2();

		try {
			registerReponseReaderIfNotRegistered(rr);
			sp.correlationId = rr.getCorrelationId();
			// Time spent waiting for queue space counts toward the same budget as the wait for the
			// reply.
			boolean added = outQueue.offer(sp, seconds, TimeUnit.SECONDS);
			if (added == false) {
				throw new AppException("No space in queue within " + seconds + " seconds");
			}

			while (true) {
				
				synchronized (rr.monitor) {
					// Example: with seconds 30 and 12000 ms already spent, 18000 ms remain. Once
					// the remaining time reaches zero with no response, AppException is thrown.
					long timeLeftInMs = (seconds * 1000) - (System.currentTimeMillis() - startTime);
					
					if (rr.response != null) {
						return rr.response;
					}
					if (timeLeftInMs <= 0) {
						throw new AppException("No reponse from " + sp.getClass().getSimpleName());
					}
					
					rr.monitor.wait(timeLeftInMs);
				}
			}
		} finally {
			unregisterReponseReader(rr);
		}
	}

	public void unregisterReponseReader(IResponseReader rr) {
		// Id 0 means the reader was never registered, so there is nothing to remove.
		if (rr.getCorrelationId() == 0) {
			return;
		}
		Log.write("unregisterReponseReader " + rr.getCorrelationId());
		requestReponseMap.remove(rr.getCorrelationId());
	}

	private void registerReponseReaderIfNotRegistered(IResponseReader rr) {
		// Ids start at 1 because the counter begins at 0 and is incremented first. A reader keeps
		// its id across calls, so one reader can serve repeated requests.
		if (rr.getCorrelationId() == 0) {
			int next = correlationIdCounter.incrementAndGet();
			rr.setCorrelationId(next);	
			requestReponseMap.put(next, rr);
		}
	}

	public void socketWriteIn(SocketPacket sp) throws InterruptedException {
		// A negative id marks a response, so id -7 goes to the reader registered as 7. Any other
		// packet is a request from the peer and goes to the incoming queue, blocking while that
		// queue holds 10.
		if (sp.correlationId < 0) {			
			IResponseReader rr = requestReponseMap.get(-(sp.correlationId));
			if (rr == null) {
				handleNoResponseReader(sp);
			} else {
				rr.readResponse(sp);					
			}
		} else {			
                    if (log) {
                            Log.write("inQueue.put() " + inQueue.size());
                    }
                    
                    inQueue.put(sp);
		}
	}

	private void handleNoResponseReader(SocketPacket sp) throws InterruptedException{
		// A file chunk that no reader claims is answered with an abort naming its download
		// session. Other unclaimed responses are dropped.
		if (sp instanceof FileDownloadChunckTransfer) {
			Log.write("Sending abort donwload");
			FileDownloadChunckTransfer fdct = (FileDownloadChunckTransfer)sp;
			FileDownloadAbort abort = new FileDownloadAbort();
			abort.downloadGuid = fdct.downloadSession;
			send(abort);
		} 
	}

	public SocketPacket takeNextQueuedPacketToSent() throws InterruptedException {
		if (log) {
			Log.write("outQueue.take() " +outQueue.size());
		}
		return outQueue.take();
	}

	public SocketPacket getFromInQueue() throws InterruptedException {
		if (log) {
			Log.write("inQueue.take() " + inQueue.size());
		}
		// Blocks until the peer has sent a packet that is not a response.
		SocketPacket sp = inQueue.take();
		if (log) {
			Log.write("inQueue.take() done");
		}
		return sp;
	}
	
	/**
	 * The value reported by the out queue. ConnectionChecker compares successive values to detect
	 * traffic.
	 */
	public int getTotalAddedToOutQueue() {
		return outQueue.getTotalAdded();
	}
}
