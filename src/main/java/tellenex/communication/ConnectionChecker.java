/*
 * Every 60 seconds, checks each online connection and pings it only when its out-queue counter has
 * not changed since the previous check. The checker is itself the response reader, so the peer's
 * PacketAck stores the echoed message in msg. A ping whose GUID has not come back after the wait
 * triggers a reconnect.
 */
package tellenex.communication;

import java.util.HashMap;
import java.util.Map;

import tellenex.Common;
import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.communication.packets.PacketAck;
import tellenex.communication.packets.Ping;
import tellenex.communication.packets.SocketPacket;
import tellenex.domain.User;

public class ConnectionChecker extends InterruptibleThread implements IResponseReader {

    private int correlationId;
    Map<Integer, Integer> processCounts = new HashMap();
    private volatile String msg;
    private int secondsToWaitForResponse = 60;
    private int secondsBetweenChecks = 60;
    
    public ConnectionChecker() {
        super("ConnectionChecker", false);
    }

    @Override
    public void loopImpl() throws InterruptedException {
        Thread.sleep(1000 * secondsBetweenChecks);

        for (Connection connection : ConnectionManager.instance.connections.values()) {
            checkConnection(connection);
        }

    }

    private void checkConnection(Connection connection) throws InterruptedException {

        User user = connection.user;

        if (!user.isOnline) {
            return;
        }

        if (!processCounts.containsKey(user.id)) {
            processCounts.put(user.id, -1);
        }
        /*
         * No traffic since last check && no ping response == lost connection
         */
        int lastQueueTraffic = processCounts.get(user.id);
        int currentQueueTraffic = connection.getTotalAddedToOutQueue();
        // Example: counts 40 then 40 mean nothing was queued in between, so a ping is sent. Counts
        // 40 then 55 skip the ping.
        if (lastQueueTraffic == currentQueueTraffic) {
            Ping ping = new Ping();
            ping.message = Common.newGuid();
            if (connection.sendExpectResponseTimeout(this, ping, secondsToWaitForResponse)) {
                // Sleeps for the whole wait instead of polling, and the reply is checked only
                // afterwards.
                Thread.sleep( 1000 * secondsToWaitForResponse );
            }

            // If the ping never entered the queue, the sleep is skipped and this check fails at
            // once, since msg cannot equal the new GUID.
            if (!ping.message.equals(msg)) {
                Log.write("Connection seems to be lost");
                ConnectionManager.instance.reconnect(connection);
                return;
            }
        }

        Log.write("Traffic detected");
        // Read again after any ping, so the ping itself becomes part of the baseline for the next
        // check.
        processCounts.put(user.id, connection.getTotalAddedToOutQueue());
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
