package tellenex.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import tellenex.domain.User;

/**
 * The host removes a friend's connection when it deletes one of the friend's backups; the friend
 * then connects again.
 */
public class ConnectionManagerTest {

	@Test
	public void aUserWhoseConnectionWasRemovedCanConnectAgain() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			User user = new User();
			ConnectionManager.instance.addConnection(user, connect(server));
			Connection removed = ConnectionManager.instance.getConnection(user);
			// Holding this lock makes the reader reach killSocket only after it was stopped, so
			// killSocket never marks the user offline.
			synchronized (removed.createAndDestroySocketLock) {
				ConnectionManager.instance.removeConnection(user);
			}

			ConnectionManager.instance.addConnection(user, connect(server));
			// The connection checker may still be pinging the removed connection when it finds it
			// dead.
			ConnectionManager.instance.reconnect(removed);
			assertNotSame(removed, ConnectionManager.instance.getOnlineConnectionOrThrow(user));
		}
	}

	@Test
	public void aThreadInterruptedWhileWaitingForASocketLeavesTheConnectionWithoutOne() throws Exception {
		Connection connection = new Connection();
		Thread.currentThread().interrupt();
		try {
			connection.getInput();
			fail();
		} catch (InterruptedException expected) {
		}
		Thread.currentThread().interrupt();
		try {
			connection.getOutput();
			fail();
		} catch (InterruptedException expected) {
		}
		// No socket was ever set, so getInput must still wait for one rather than hand out none.
		assertFalse(connection.mutex.tryAcquire());
	}

	private static Socket connect(ServerSocket server) throws Exception {
		Socket socket = new Socket(server.getInetAddress(), server.getLocalPort());
		server.accept();
		return socket;
	}
}
