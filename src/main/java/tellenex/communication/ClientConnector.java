/*
 * Runs a background loop that dials every known peer that is offline, not ourselves, not marked
 * for deletion and has an address. For each one it runs a mutual logon handshake and then hands
 * the socket to ConnectionManager. Logon first checks the protocol header, then reads the server
 * greeting and proves our remote access key hashed with the server's salt. It then checks the
 * server's proof against our own salt. A connection back to this same program is detected by
 * matching program GUIDs, and the user is marked as self. Each pass ends with a five second pause.
 */
package tellenex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.net.Socket;

import tellenex.Common;
import tellenex.InterruptibleThread;
import tellenex.Log;
import tellenex.SocketHelper;
import tellenex.UserBackupManager;
import tellenex.communication.packets.Handshake;
import tellenex.communication.packets.SocketPacket;
import tellenex.cryptography.CryptoHelper;
import tellenex.domain.User;
import tellenex.storage.DomainRepository;

public class ClientConnector extends InterruptibleThread {

    public ClientConnector() {
        super("ClientConnector", false);
    }

    @Override
    public void loopImpl() throws InterruptedException {

        for (User user : DomainRepository.instance.users) {
            if (!user.isOnline && !user.isSelf && !user.markedForDelete && user.hasIp()) {

                Socket socket = null;
                try {
                    Log.write("Try connect to " + user.getAddress());
                    socket = new Socket(user.ip, user.port);
                    socket.setKeepAlive(true);
                    // The ten second read timeout bounds how long a silent peer can stall the
                    // handshake. It is reset to zero (no timeout) after logon so that idle periods
                    // on the live connection raise no read errors.
                    socket.setSoTimeout(10000);

                    Logon(socket, user);
                    
                    socket.setSoTimeout(0);
                    Log.write("Connected " + user.getAddress());
                    // addConnection throws if the user is already online, and the catch below then
                    // closes this socket.
                    ConnectionManager.instance.addConnection(user, socket);
                } catch (Exception ex) {                    
                    
                    // Marking the user as self makes the loop condition skip it on every later
                    // pass.
                    if (ex instanceof SelfConnectException) {
                        user.isSelf = true;
                    }
                    SocketHelper.close(socket);                                                            

                }

            }
        }
        Thread.sleep(5000);

    }

    /**
     * Exchanges Kryo-encoded Handshake packets in a fixed order: greeting in, logon out, logon
     * response in, server logon in, verdict out. Each read here assumes that order, so reordering
     * the steps would decode the wrong packet.
     */
    private void Logon(Socket socket, User user) throws Exception {

        // Check protocol compatibility with the server
        try {
            user.clientAndServerIsNotCompatible = null;
            user.protocolVersion = SharedLogonLogic.validateMagicHeader(socket.getInputStream());
        } catch (Exception ex) {
            user.clientAndServerIsNotCompatible = ex.getMessage();
            // On an incompatible header the reason is stored on the user and the method returns
            // without throwing.
            return;
        }

        Kryo kryo = SocketPacket.buildKryoIntance();
        // A fresh salt for each attempt; it is sent to the server and later used to check the
        // server's answer.
        String salt = Common.newGuid();
        Output output = new Output(socket.getOutputStream());
        Input input = new Input(socket.getInputStream());

        // Read server greeting and detect a connection to ourselves
        Handshake hsStart = (Handshake) kryo.readClassAndObject(input);
        Log.write("Read: " + hsStart);
        if (Common.programGuid.equals(hsStart.programGuid)) {
            Log.write("Sending selfconnect");
            Handshake hsStop = new Handshake(SharedLogonLogic.selfConnect);
            sendPacket(kryo, output, hsStop);
            throw new SelfConnectException();
        }

        // Send logon
        Handshake hsLogon = new Handshake(null);
        // Proves our side with the hash of the server's salt followed by the remote access key.
        hsLogon.saltAndPasswordHashed = CryptoHelper.getHash(hsStart.salt + user.getAccessKeyRemote());
        hsLogon.salt = salt;
        sendPacket(kryo, output, hsLogon);

        // Process logon response
        Handshake hsLogonReponse = (Handshake) kryo.readClassAndObject(input);
        Log.write("Logon response " + hsLogonReponse.status);
        if (hsLogonReponse.is(SharedLogonLogic.ok)) {
            user.isAuthenticatedRemote = true;
            user.bytesAllowedRemote = hsLogonReponse.bytesAllowed;
            user.bytesUsedRemote = hsLogonReponse.bytesUsed;
            user.programGuid = hsLogonReponse.programGuid;
            DomainRepository.instance.flushUsers();
        } else {
            user.isAuthenticatedRemote = false;
        }
        // After an ok response the stored GUID was just set from the response, so this only fires
        // when the logon was rejected. In that case the greeting's GUID is stored.
        if (!hsLogonReponse.programGuid.equals(user.programGuid)) {
            user.programGuid = hsStart.programGuid;
            DomainRepository.instance.flushUsers();
        }

        // Received logon from server
        Handshake hsServerLogon = (Handshake) kryo.readClassAndObject(input);

        // The server must send the hash of our salt followed by our local access key. A mismatch
        // is answered with a wrong-access-key status rather than an exception.
        String expectedValue = CryptoHelper.getHash(salt + user.getAccessKey());
        if (!hsServerLogon.saltAndPasswordHashed.equals(expectedValue)) {
            user.isAuthenticated = false;
            Handshake hsError = new Handshake(SharedLogonLogic.wrongAccessKey);
            sendPacket(kryo, output, hsError);
        } else {

            // Usage is recalculated before it is reported to the peer in the ok packet.
            UserBackupManager.calculateBytesUsed(user, false);
            user.isAuthenticated = true;
            Handshake hsOkay = new Handshake(SharedLogonLogic.ok);
            hsOkay.bytesAllowed = user.bytesAllowed;
            hsOkay.bytesUsed = user.bytesUsed;
            sendPacket(kryo, output, hsOkay);
        }
    }

    private void sendPacket(Kryo kryo, Output output, Handshake hs) {
        // Flushing pushes the buffered Kryo bytes to the socket right away, since the following
        // step reads a reply.
        kryo.writeClassAndObject(output, hs);
        output.flush();

    }

}
