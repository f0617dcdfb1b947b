/*
 * Writes and checks the fixed 13-byte preamble that opens a connection: a 10-character magic
 * string followed by the 3-character protocol version. The status strings are the values that
 * Handshake.is compares during the logon. A mismatch in length, magic or version throws a
 * RuntimeException.
 */
package tellenex.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tellenex.Common;
import tellenex.SocketHelper;

public class SharedLogonLogic {
	// used by server and client to logon

	final static String magicHeader = "StJGBOF9ht"; // 10 bytes
	final static String ok = "ok";
	final static String selfConnect = "self connect";
	final static String wrongAccessKey = "wrong access key";

	/**
	 * 10 magic bytes plus 3 version bytes, for a version such as "1.0".
	 */
	final static int headerLength = 13;

	public static void writeMagicHeader(OutputStream os) throws IOException {
		if (Common.protocolVersion.length() != 3)
			throw new RuntimeException("Version format must be x.y but is " + Common.protocolVersion);

		String header = magicHeader + Common.protocolVersion;
		byte[] bytes = header.getBytes("UTF-8");
		// Checked again in UTF-8 bytes, because a non-ASCII character would give more bytes than
		// characters.
		if (bytes.length != headerLength)
			throw new RuntimeException("Header to sent must be 13 bytes");
		os.write(bytes);
	}

	public static String validateMagicHeader(InputStream is) throws IOException {
		byte[] buffer = new byte[headerLength];
		int read = SocketHelper.readToArray(is, buffer);
		// Any count other than 13 is rejected before the bytes are decoded.
		if (read != headerLength)
			throw new RuntimeException("Header read must be 13 bytes");

		String header = new String(buffer,"UTF-8");

		String magic = header.substring(0, 10);
		// Positions 10 to 12 hold the version, e.g. "1.0".
		String version = header.substring(10, headerLength);

		if (!magic.equals(magicHeader))
			throw new RuntimeException("Wrong magicHeader: " + magic);

		if (!version.equals(Common.protocolVersion))
			throw new RuntimeException("Wrong protocolVersion " + version);

		return version;

	}

}
