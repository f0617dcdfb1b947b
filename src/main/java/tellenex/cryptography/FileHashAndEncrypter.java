/*
 * Reads a file in chunks, hashes each chunk, and can compress and encrypt it into a byte array
 * with an Adler-32 checksum of the result. Call setFile, then call ReadNextChunck until it returns
 * false. After each true result, call compressAndEncryptCurrentChunck while buffer still holds
 * that chunk, and finish with closeCurrentFile. The first chunk is 512 KiB and each later one is 2
 * MiB, and reads pass through the shared Throttler.
 */
package tellenex.cryptography;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import tellenex.Common;
import tellenex.Log;
import tellenex.SocketHelper;
import tellenex.domain.Hash;

public class FileHashAndEncrypter {
	public static final int CHUNCK_SIZE_FIRST = 512 * 1024;
	public static final int CHUNCK_SIZE = 2048 * 1024;

	/**
	 * Sized for the larger chunk size, so either chunk size fits.
	 */
	byte[] buffer = new byte[CHUNCK_SIZE];
	ByteBuffer murmur3HashBuffer = ByteBuffer.allocate(16);


	public Hash currentHash;
	public int currentAlder32;
	public int bytesReadInCurrentChunck;

	public long totalBytes;
	public long totalBytesRead;

	ByteArrayOutputStream os = new ByteArrayOutputStream();
	Deflater compresser;
	InputStream is;
	MessageDigest sha;
	Cipher ecipher;
	File file;
	boolean firstRead;
	String password;
	Checksum checksum = new Adler32();

	public FileHashAndEncrypter(String password) throws Exception {
		compresser = new Deflater();
		compresser.setLevel(Deflater.BEST_SPEED);
		ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// This one cipher serves every chunk. Closing each chunk's stream runs doFinal, which
		// returns the cipher to its initial key and IV.
		ecipher.init(Cipher.ENCRYPT_MODE, CryptoHelper.BuildSecretKey(password), CryptoHelper.BuildIvParameterSpec());

	}

	public void closeCurrentFile() {
		SocketHelper.close(is);
	}

	public void setFile(File f, int firstChunkIndex) throws IOException {
		totalBytesRead = 0;
		this.totalBytes = f.length();
		// Only a read that starts at chunk 0 uses the smaller first-chunk size.
		this.firstRead = firstChunkIndex == 0;
		is = new FileInputStream(f);
		if (firstChunkIndex > 0) {
			// For index 3 the offset is 524288 + 2 × 2097152 = 4718592 bytes. totalBytesRead
			// counts only the bytes read after this skip.
			long index = CHUNCK_SIZE_FIRST + (firstChunkIndex - 1L) * CHUNCK_SIZE;
			Log.write("Skipping bytes: " + index);
			is.skip(index);
		}

	}

	public byte[] compressAndEncryptCurrentChunck() throws IOException, InterruptedException {
		os.reset();
		compresser.reset();
		CipherOutputStream cos = new CipherOutputStream(os, ecipher);
		DeflaterOutputStream dos = new DeflaterOutputStream(cos, compresser);
		int totalBytes = 0;
		int byteToWrite = 50 * 1024;
		while (totalBytes < bytesReadInCurrentChunck) {
			byteToWrite = Math.min(50 * 1024, (this.bytesReadInCurrentChunck - totalBytes));
			dos.write(buffer, totalBytes, byteToWrite);
			totalBytes += byteToWrite;
		}
		// Closing finishes the deflate stream and runs the cipher's doFinal. The supplied Deflater
		// is not ended, so reset can reuse it, and closing a ByteArrayOutputStream has no effect,
		// so os.reset works next time.
		dos.close();
		byte[] t = os.toByteArray();
		checksum.reset();
		checksum.update(t, 0, t.length);
		// Adler-32 of the encrypted bytes. getValue fits in 32 bits, so the cast keeps its bit
		// pattern.
		currentAlder32= (int) checksum.getValue();

		return os.toByteArray();
	}

	public boolean ReadNextChunck() throws Exception {
		int size = this.firstRead ? CHUNCK_SIZE_FIRST : CHUNCK_SIZE;
		bytesReadInCurrentChunck = readToArray(is, buffer, size);
		totalBytesRead += bytesReadInCurrentChunck;

		// A zero-byte read ends the file except on the first chunk, so an empty file still yields
		// one empty chunk.
		if (bytesReadInCurrentChunck == 0 && !this.firstRead) {
			return false;
		}
		this.firstRead = false;

		long[] hash = Murmur3.hash128(buffer, bytesReadInCurrentChunck, 0);

		currentHash = new Hash(Common.longsToByteArray(hash[0], hash[1]));

		return true;
	}

	public static int readToArray(InputStream is, byte buffer[], int maxBytesToRead) throws IOException,
			InterruptedException {
		int total = 0;
		int byteToRead = 128 * 1024;
		// Repeats reads of up to 128 KiB until maxBytesToRead bytes are in or the stream ends. It
		// returns 0 if the stream is already at its end, and maxBytesToRead must not exceed the
		// buffer length.
		while (total != maxBytesToRead) {
			byteToRead = Math.min(128 * 1024, maxBytesToRead - total);
			int count = is.read(buffer, total, byteToRead);
			Throttler.instance.throttle(count);
			if (count == -1) {
				break;
			}
			total += count;

		}
		return total;
	}

	public String getProgress() {
		// An empty file counts as read through.
		double percent = totalBytes == 0 ? 1 : (double) totalBytesRead / totalBytes;
		return Common.doubleToStr(percent * 100.0, 2) + "%";
	}

}
