/*
 * Static I/O helpers: filling a buffer from a stream, comparing two files, and closing sockets and
 * streams while discarding any close exception.
 */
package tellenex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SocketHelper {

	public static int readToArray(InputStream is, byte[] buffer) throws IOException {
		return readToArray(is, buffer, buffer.length);
	}

	/**
	 * Returns true only when both files have the same length and every 32 KiB block compares
	 * equal; files of different length return false without being opened.
	 */
	public static boolean binaryDiff(String path1, String path2) throws IOException {
        File file1 = new File(path1);
        File file2 = new File(path2);
        if (file1.length() != file2.length()) {
            return false;
        }

        final int BLOCK_SIZE = 1024 * 32;

        // Finally open streams for comparing contents block by block
        InputStream aStream = new FileInputStream(file1);
        InputStream bStream = new FileInputStream(file2);
        byte[] aBuffer = new byte[BLOCK_SIZE];
        byte[] bBuffer = new byte[BLOCK_SIZE];

        while (true) {
            int aByteCount = aStream.read(aBuffer, 0, BLOCK_SIZE);

            bStream.read(bBuffer, 0, BLOCK_SIZE);

            if (aByteCount < 0) {
                break;
            }

            // Assuming that streams return equal numbers of bytes, which lets to simplify the code
            if (!Arrays.equals(aBuffer, bBuffer)) {
                aStream.close();
                bStream.close();
                return false;
            }
        }

        aStream.close();
        bStream.close();

        return true;

    }

    
    /**
     * Reads at most 128 KiB per call until length bytes have arrived or the stream ends, so a
     * result below length means end of stream. For 300 KiB the reads ask for 128, 128 and 44 KiB.
     * length must not exceed buffer.length.
     */
    public static int readToArray(InputStream is, byte[] buffer, int length) throws IOException {
		int bytesRead = 0;
		while (bytesRead != length) {
			int bytesToRead = Math.min(128 * 1024, length - bytesRead);
			int r = is.read(buffer, bytesRead, bytesToRead);
			if (r == -1) break;
			bytesRead += r;
		}
		return bytesRead;
	}

	public static void close(Socket socket) {
		try {
			Log.write("Closing socket");
			// The log line is written even for a socket that is already closed; exceptions from
			// close are ignored.
			if (!socket.isClosed()) {
				socket.close();
			}
		} catch (Exception ex) {

		}
	}
	
	public static void close(OutputStream os) {
		try {
			os.close();
		} catch (Exception ex) {

		}
	}
	
	public static void close(InputStream is) {
		try {
			is.close();
		} catch (Exception ex) {

		}
	}
}
