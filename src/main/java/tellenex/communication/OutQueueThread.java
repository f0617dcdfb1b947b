/*
 * Writes a connection's queued packets to its socket, one packet per loopImpl call, using a Kryo
 * instance that only this thread uses. Any failure other than an interrupt is logged and the
 * socket is killed.
 */
package tellenex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.communication.packets.SocketPacket;

public class OutQueueThread extends InterruptibleThread {

	Connection connection;
	Kryo kryo;

	public OutQueueThread(Connection connection) {
		super("OutQueue-U" + connection.user.id, false);
		connection.addWorkerThreads(this);
		this.connection = connection;
		kryo = SocketPacket.buildKryoIntance();
	}

	@Override
	public void loopImpl() throws InterruptedException {

		Output output = null;
		try {

			SocketPacket sp = connection.takeNextQueuedPacketToSent();

			output = connection.getOutput();
			kryo.writeClassAndObject(output, sp);

			output.flush();

		} catch (InterruptedException ex) {
			// Rethrown so that an interrupt is not treated as a socket failure.
			throw ex;
		} catch (Exception ex) {
			Log.write("OutQueueThread: ", ex);
			// output is still null here when the failure came before getOutput.
			connection.killSocket(output);
		}

	}

}
