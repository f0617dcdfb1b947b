/*
 * Listens on the configured port and logs clients on one at a time on this thread. Logon sends a
 * salt and checks the client's salted key hash. It then answers with a hash over the client's salt
 * and the user's remote key, and reads the client's verdict. Only a user that passed the first
 * check is handed to ConnectionManager; the socket is closed on every other error. The static
 * counters, running and notRunningReason feed getStatus.
 */
package tellenex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import tellenex.Common;
import tellenex.Log;
import tellenex.SocketHelper;
import tellenex.UserBackupManager;
import tellenex.communication.packets.Handshake;
import tellenex.communication.packets.SocketPacket;
import tellenex.cryptography.CryptoHelper;
import tellenex.domain.Settings;
import tellenex.domain.User;
import tellenex.storage.DomainRepository;

public class Server extends Thread {
	/**
	 * Incremented only on the server thread: once per accepted socket, and once more for each
	 * socket handed to ConnectionManager.
	 */
	static public int connectionAttempts = 0;
	static public int connectionAttemptsSucceeded = 0;

	public static volatile boolean running = false;
	/**
	 * Set when the port cannot be opened; getStatus reports it before it looks at running.
	 */
	public static volatile String notRunningReason;

	ServerSocket serverSocket;

	public static String getStatus() {
		if (notRunningReason != null)
			return "Not started. Reason: " + notRunningReason;
		
		if (!running)
			return "Not started";

		return "Started. Logons/Attemps : " + connectionAttemptsSucceeded + "/"
				+ connectionAttempts;
	}

	public void startIfEnabled() {

		// When serving is disabled the thread is never started, so run never executes.
		if (DomainRepository.instance.settings.runAsServer)
			this.start();
		else
			running = false;
	}

	public void run() {
		this.setName("ServerThread");

		Settings settings = DomainRepository.instance.settings;
		Socket socket = null;
		try {
			serverSocket = new ServerSocket(settings.serverPort);
			// accept gives up after 60 seconds without a client, so the loop checks running again.
			serverSocket.setSoTimeout(60000);
			running = true;
			Log.write("Server started on port " + settings.serverPort);
		} catch (IOException ex) {
			notRunningReason = ex.getMessage();
			Log.write("Port " + settings.serverPort
					+ " is in user, server not started");
			running = false;
			return;
		}

		// accept clients and hand each logged on user to the connection manager
		while (running == true) {
			try {

				socket = serverSocket.accept();
				connectionAttempts++;
				socket.setKeepAlive(true);
				// A client that stalls in the logon would hold this single thread, so reads time out
				// after 10 seconds until the logon is done.
				socket.setSoTimeout(10000);

				String ip = socket.getInetAddress().getHostAddress();
				Log.write("New client from " + ip);

				User user = Logon(socket);
				// A client that failed the access key check gets no connection.
				if (!user.isAuthenticated)
					throw new Exception("Wrong access key from " + ip);
				// 0 means reads block without limit once the logon is done.
				socket.setSoTimeout(0);

				Log.write("User logged on " + user);

				ConnectionManager.instance.addConnection(user, socket);

				connectionAttemptsSucceeded++;

			} catch (SelfConnectException ex) {
				Log.write("Self Connect detected");
				SocketHelper.close(socket);

			} catch (SocketTimeoutException ex) {
				// A timeout goes straight back to the loop, which checks running again.
				continue;
			} catch (Exception ex) {
				Log.write("Unexpected Error ", ex);
				SocketHelper.close(socket);
			}

		}// while

	}

	/**
	 * Runs the server side of the logon and returns the user with isAuthenticated and
	 * isAuthenticatedRemote set to the outcome of each direction.
	 */
	private User Logon(Socket socket) throws Exception {
		
		// The magic header and protocol version go out first, before any Kryo data.
		SharedLogonLogic.writeMagicHeader(socket.getOutputStream());
		
		// A fresh salt for each logon, so a hash sent at an earlier logon does not match this one.
		String salt = Common.newGuid();
		
		// send our salt

		Kryo kryo = SocketPacket.buildKryoIntance();
		Output output = new Output(socket.getOutputStream());
		Input input = new Input(socket.getInputStream());

		Handshake hs = new Handshake(null);
		hs.salt = salt;

		sendPacket(kryo, output, hs);

		// read client logon

		Handshake hsClientLogon = (Handshake) kryo.readClassAndObject(input);
		// The client's status alone decides this; run then closes the socket.
		if (hsClientLogon.is(SharedLogonLogic.selfConnect))
			throw new SelfConnectException();

		// validate client logon

		User user = DomainRepository.instance.getUserByAccesskey(salt,
				hsClientLogon.saltAndPasswordHashed);

		if (user != null) {

			user.isAuthenticated = true;
			
			// Usage is computed before the reply, so the quota figures sent next are current.
			UserBackupManager.calculateBytesUsed(user, false);

			// Send okay to client

			Handshake hsOkay = new Handshake(SharedLogonLogic.ok);
			hsOkay.bytesAllowed = user.bytesAllowed;
			hsOkay.bytesUsed = user.bytesUsed;
			sendPacket(kryo, output, hsOkay);

		} else {

			Handshake hsError = new Handshake(SharedLogonLogic.wrongAccessKey);
			sendPacket(kryo, output, hsError);

			// The program GUID only identifies the user for the caller; the logon still counts as
			// failed.
			user = DomainRepository.instance
					.getUserByProgramId(hsClientLogon.programGuid);

			if (user == null)
				return User.createNonUser();

			user.isAuthenticated = false;
			// No proof of ours for a client that failed: it chose the salt, and could pass the proof on.
			return user;
		}

		// Logon client

		Handshake hsLogon = new Handshake(null);
		// Mutual step: a hash over the client's own salt and the user's remote key lets the client
		// check this side.
		hsLogon.saltAndPasswordHashed = CryptoHelper.getHash(hsClientLogon.salt+ user.getAccessKeyRemote());
		sendPacket(kryo, output, hsLogon);

		// Read logon response from client

		Handshake hsLogonReponse = (Handshake) kryo.readClassAndObject(input);

		// Any status other than ok turns remote authentication off, but the user still logs on,
		// because run checks only isAuthenticated.
		if (hsLogonReponse.is(SharedLogonLogic.ok)) {
			user.isAuthenticatedRemote = true;
			user.bytesAllowedRemote = hsLogonReponse.bytesAllowed;
			user.bytesUsedRemote = hsLogonReponse.bytesUsed;
			user.programGuid = hsLogonReponse.programGuid;

			// Persists the quota figures and program GUID just copied from the client.
			DomainRepository.instance.flushUsers();

		} else
			user.isAuthenticatedRemote = false;

		return user;
	}

	private void sendPacket(Kryo kryo, Output output, Handshake hs) {

		kryo.writeClassAndObject(output, hs);
		// Output buffers its writes, so without this flush the peer would wait for a packet that
		// was never sent.
		output.flush();

	}

}
