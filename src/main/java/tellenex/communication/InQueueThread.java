/*
 * Per-connection loop that decodes one Kryo packet per pass from the current socket input and
 * hands it to the connection for routing. On any failure other than interruption, it logs the
 * failure and kills the socket it read from. getInput then waits for the next socket.
 */
package tellenex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;

import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.communication.packets.SocketPacket;

public class InQueueThread extends InterruptibleThread {
	Connection connection;

	Kryo kryo;
	
	public InQueueThread(Connection connection) {
		super("InQueue-U" + connection.user.id, false);
		connection.addWorkerThreads(this);
		this.connection = connection;
		kryo = SocketPacket.buildKryoIntance();
	}

	@Override
	public void loopImpl() throws InterruptedException {
		Input input = null;
		try {
			input = connection.getInput();
			SocketPacket packet = (SocketPacket) kryo.readClassAndObject(input);
			connection.socketWriteIn(packet);

		} catch (InterruptedException ex) {
			throw ex;
		} catch (Exception ex) {
			String msg = ex.getMessage();
			if(msg == null){
				msg="";
			}			
			if (msg.contains("Connection reset") || msg.contains("Socket closed")) {
				Log.write("Connection was unexpected closed");
				
			} else {
				Log.write("InQueueThread",ex);				
			}
			// Passing the stream that failed keeps an error on an old socket from killing a newer
			// one.
			connection.killSocket(input);				
		}
	}
}
