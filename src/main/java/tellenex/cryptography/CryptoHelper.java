/*
 * Static helpers that derive a 128-bit AES key from a password, supply a fixed CBC initialisation
 * vector and render SHA-1 digests as uppercase hex.
 */
package tellenex.cryptography;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

	/**
	 * Appends a constant suffix to the password, hashes its UTF-8 bytes with SHA-1 to get 20
	 * bytes, and keeps the first 16, the key length AES-128 needs.
	 */
	public static byte[] passwordHasedAndSaltedAndCuttedTo128bit(String password) throws UnsupportedEncodingException,
			NoSuchAlgorithmException {
		password += "passwordHasedAndSaltedAndCuttedTo128bit";
		byte[] key = (password).getBytes("UTF-8");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		key = sha.digest(key);
		return Arrays.copyOf(key, 16); // use only first 128 bit
	}

	public static SecretKeySpec BuildSecretKey(String password) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		byte[] key = passwordHasedAndSaltedAndCuttedTo128bit(password);
		return new SecretKeySpec(key, "AES");
	}

	/**
	 * Every call returns the same 16 bytes, so a cipher built later for decryption matches the one
	 * that encrypted.
	 */
	public static IvParameterSpec BuildIvParameterSpec() {
		byte[] iv = new byte[] { 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf };
		return new IvParameterSpec(iv);
	}

	public static String getHashFromDigest(byte[] mdbytes) {
		BigInteger bi = new BigInteger(1, mdbytes);
		// Reads the bytes as an unsigned number and formats it as uppercase hex, zero-padded to at
		// least 32 digits. A 20-byte SHA-1 digest gives 40 digits unless it begins with zero
		// bytes, which BigInteger drops.
		return String.format("%1$032X", bi);
	}

	public static String getHash(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] bytesOfMessage = s.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] thedigest = md.digest(bytesOfMessage);
		return getHashFromDigest(thedigest);
	}

}
