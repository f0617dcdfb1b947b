/*
 * Every 60 seconds, pings each online connection without condition and uses itself as the response
 * reader. Once a ping is queued, which may wait up to 120 seconds for space, it polls every 5
 * seconds for up to 60 seconds for the echoed GUID in msg. A missing echo, or a ping that could
 * not be queued, leads to a reconnect.
 */
package tellenex.communication;

import tellenex.Common;
import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.communication.packets.PacketAck;
import tellenex.communication.packets.Ping;
import tellenex.communication.packets.SocketPacket;
import tellenex.domain.User;

public class ConnectionChecker2 extends InterruptibleThread implements IResponseReader {

    private int correlationId;
    /**
     * Volatile because readResponse writes it on the reading thread while the checking loop reads
     * it.
     */
    private volatile String msg;
    
    public ConnectionChecker2() {
        super("ConnectionChecker2", false);
    }

    @Override
    public void loopImpl() throws InterruptedException {
        Thread.sleep(60 * 1000);

        for (Connection connection : ConnectionManager.instance.connections.values()) {
            checkConnection(connection);
        }
    }

    private void checkConnection(Connection connection) throws InterruptedException {
        User user = connection.user;

        if (!user.isOnline) {
            return;
        }

        Ping ping = new Ping();
        ping.message = Common.newGuid();
        boolean pingWasSent = connection.sendExpectResponseTimeout(this, ping, 120);
        if (pingWasSent) {
            long startTimeWaitForAck = System.currentTimeMillis();
            // Polling stops early on a match. The worst case is about 60 seconds plus one 5 second
            // sleep.
            while (!Common.secondsElapsed(60, startTimeWaitForAck)) {
                
                if (ping.message.equals(msg)) {
                    break;
                }
                Thread.sleep(5 * 1000);

            }
        }
        // Each connection numbers its own readers, so the next ping registers afresh on the
        // connection it goes to.
        connection.unregisterReponseReader(this);
        correlationId = 0;
        if (ping.message.equals(msg)) {
            return;
        }

        Log.write("Connection seems to be lost, reconnecting");
        ConnectionManager.instance.reconnect(connection);
    }

    @Override
    public int getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(int correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public void readResponse(SocketPacket sp) {
        Log.write("ping back");
        msg = ((PacketAck)sp).message;
    }

}
