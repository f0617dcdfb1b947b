/*
 * Reverses the encrypter's chunk format: each blob passed in is AES/CBC-decrypted with the
 * password-derived key and fixed IV, then inflated, and the output is appended to a file. Create
 * it, call appendToFile once per blob in order, then call close.
 */
package tellenex.cryptography;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileHashAndDecrypter {

	File file;
	OutputStream fos;
	Inflater inflater;
	Cipher cipher;
	SecretKeySpec key;
	IvParameterSpec ivParameterSpec;
	int decryptChunckSize = 64 * 1024;
	byte[] decompressBuffer = new byte[decryptChunckSize * 2];

	public FileHashAndDecrypter(File f, String password) throws Exception {
		this.file = f;
		// The file is opened in append mode, so existing content is kept and each chunk lands
		// after it.
		fos = new FileOutputStream(f, true);
		key = CryptoHelper.BuildSecretKey(password);
		ivParameterSpec = CryptoHelper.BuildIvParameterSpec();
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		inflater = new Inflater();
	}

	public void appendToFile(byte[] bytes) throws Exception {
		// Re-initialising the cipher and resetting the inflater on every call makes each blob
		// independent, so each one must be a complete ciphertext of a complete deflate stream.
		cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
		inflater.reset();

		int offset = 0;
		int byteLeft;
		while (offset < bytes.length) {
			byteLeft = bytes.length - offset;
			int chunckSize = Math.min(decryptChunckSize, byteLeft);
			// Decrypts in 64 KiB slices. update may hold back the last block for padding, and
			// doFinal below returns it.
			byte[] decr = cipher.update(bytes, offset, chunckSize);
			offset += chunckSize;

			inflater.setInput(decr);
			int count = 0;
			while ((count = inflater.inflate(decompressBuffer)) != 0) {
				fos.write(decompressBuffer, 0, count);
			}

		}
		inflater.setInput(cipher.doFinal());
		int count = 0;
		while ((count = inflater.inflate(decompressBuffer)) != 0) {
			fos.write(decompressBuffer, 0, count);
		}

	}

	public void close() throws IOException {
		fos.close();
		// end frees the inflater's native memory, so the object can't be reused after close.
		inflater.end();
	}

}
