/*
 * Process-wide registry that maps each user to one Connection, reused across reconnects. A first
 * connection creates the Connection and starts its outgoing, incoming and worker threads. A later
 * connection for the same user only installs the new socket, so threads and queues carry over. The
 * static lock guards lookups together with isOnline checks, while the map's own monitor wakes
 * threads waiting for a user to come online. Reconnect kills only the socket and leaves
 * ClientConnector to dial again.
 */
package tellenex.communication;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tellenex.InQueueWorker;
import tellenex.Log;
import tellenex.domain.User;

public class ConnectionManager {

    public static Object lock = new Object();
    public static ConnectionManager instance = new ConnectionManager();
    
    Map<User, Connection> connections = new ConcurrentHashMap<User, Connection>();

    public void addConnection(User user, Socket socket) throws InterruptedException, IOException {
    
        Connection connection = null;
        
        synchronized (lock) {
            if (user.isOnline) {
                // Refusing an online user stops a second socket from replacing a live one.
                // ClientConnector closes its socket when this throws.
                throw new RuntimeException("Already connected");
            }
            Log.write("ConnectionManager adding " + user.id);
            
            // Reconnecting
            connection = connections.get(user);                                    
            if (connection != null) {                
                connection.setSocket(socket);
                connectionsHasChanged();
                return;
            }

            // New
            connection = new Connection();
            connection.user = user;
            connection.setSocket(socket);
            connections.put(user, connection);
        
        }
        
        // Threads start outside the lock. InQueueThread registers itself with the connection when
        // constructed, so close can stop it.
        new OutQueueThread(connection).start();
        new InQueueThread(connection).start();
        new InQueueWorker(connection).start();
        connectionsHasChanged();
        
    }

    public void connectionsHasChanged() {
        synchronized (connections) {
            connections.notifyAll();
        }
    }
    
    /**
     * Throws instead of waiting when the user is offline.
     */
    public Connection getOnlineConnectionOrThrow(User user) throws Exception {
        synchronized (lock) {
            if (user.isOnline) {
                return connections.get(user);
            }
        }
        throw new Exception("'" + user.name + "' is not connected");
    }
    
    public Connection getOnlineConnectionAndWait(User user) throws InterruptedException {
        while (true) {
            synchronized (lock) {
                if (user.isOnline) {
                    return connections.get(user);
                }
            }
            
            // Woken by connectionsHasChanged. The loop re-checks because the change may concern
            // another user, and the check under the monitor keeps a change notified since the
            // check above from being missed.
            synchronized (connections) {
                if (!user.isOnline)
                    connections.wait();
            }
        }
    }

    public Connection getConnection(User user) throws InterruptedException {
        synchronized (lock) {
            return connections.get(user);
        }
    }

    /**
     * Removing from the map first means getConnection and reconnect no longer see this connection
     * while it is being closed.
     */
    public void removeConnection(User user) throws InterruptedException {
        Connection connection = null;
        synchronized (lock) {                        
            connection = connections.get(user);                             
            connections.remove(user);                                                                                    
        }
        
        if (connection != null) {
            connection.close(false);
            user.isOnline = false;
        }                
    }
    
    /**
     * Closes each connection in shutdown mode: sockets stay open and only threads flagged for
     * graceful exit are stopped.
     */
    public void cleanupBeforeExit() {
        for (Connection connection : connections.values()) {
            connection.close(true);
        }
    }

    /**
     * Close socket
     */
    public void reconnect(User user) throws InterruptedException {
        
        // Users without a registered connection are ignored.
        Connection connection = getConnection(user);
        if (connection != null) {
            reconnect(connection);            
        }
    }
    
    /**
     * Close socket
     */
    public void reconnect(Connection connection) throws InterruptedException {
        // Only an online connection is killed. killSocket clears isOnline, which lets
        // ClientConnector dial again. A removed connection is left alone, since its user may be
        // online on a newer one.
        if (connection.user.isOnline && getConnection(connection.user) == connection) {
            Log.write("Reconnecting user " + connection.user.id);
               connection.killSocket(null);
        }
    }
}
