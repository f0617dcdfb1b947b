/*
 * Sets up two friends in turn, each with a loopback socket pair whose accepted end is held by a
 * separate ConnectionManager for an authenticated user. The test calls the private checkConnection
 * through reflection and then requires the friend to still be online.
 */
package tellenex.communication;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import tellenex.domain.User;

/**
 * One checker pings the connections of every friend; each friend's installation echoes the ping.
 */
public class ConnectionChecker2Test {

	@Test
	public void everyFriendsConnectionThatAnswersStaysConnected() throws Exception {
		ConnectionChecker2 checker = new ConnectionChecker2();
		Method checkConnection = ConnectionChecker2.class.getDeclaredMethod("checkConnection", Connection.class);
		checkConnection.setAccessible(true);
		try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			for (int friend = 0; friend < 2; friend++) {
				User user = new User();
				ConnectionManager.instance.addConnection(user, connectToEchoingFriend(server));
				checkConnection.invoke(checker, ConnectionManager.instance.getConnection(user));
				assertTrue("friend " + friend + " was reconnected", user.isOnline);
			}
		}
	}

	private static Socket connectToEchoingFriend(ServerSocket server) throws Exception {
		Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
		User host = new User();
		host.isAuthenticated = true;
		// The accepted end goes into its own ConnectionManager under an authenticated user, so
		// that side can answer the checker's ping.
		new ConnectionManager().addConnection(host, server.accept());
		return socket;
	}
}
