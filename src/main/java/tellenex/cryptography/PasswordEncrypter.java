/*
 * Encrypts and decrypts strings with AES/CBC under a key derived from a built-in password, with
 * Base64 text as the encrypted form. init creates the shared instance and must run before instance
 * is used.
 */
package tellenex.cryptography;

import javax.crypto.Cipher;

public class PasswordEncrypter {
	/**
	 * Each direction has its own cipher, and doFinal resets it for reuse. The methods are
	 * synchronized because a Cipher cannot be shared between threads at once.
	 */
	Cipher ecipherEnc, ecipherDec;
	char charPwd[] = new char[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };

	public static PasswordEncrypter instance;

	public static void init() throws Exception {
		instance = new PasswordEncrypter();
	}

	public PasswordEncrypter() throws Exception {
		String pass = String.valueOf(charPwd);
		ecipherEnc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ecipherEnc.init(Cipher.ENCRYPT_MODE, CryptoHelper.BuildSecretKey(pass), CryptoHelper.BuildIvParameterSpec());

		ecipherDec = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ecipherDec.init(Cipher.DECRYPT_MODE, CryptoHelper.BuildSecretKey(pass), CryptoHelper.BuildIvParameterSpec());

	}

	public synchronized String encrypt(String str) throws Exception {
		// Null and empty input both give an empty string, and decrypt does the same, so an empty
		// value round-trips.
		if (str == null || str.length() == 0)
			return "";
		// Encode the string into bytes using utf-8
		byte[] utf8 = str.getBytes("UTF-8");

		// Encrypt
		byte[] enc = ecipherEnc.doFinal(utf8);

		// Encode bytes to base64 to get a string
		return Base64.encodeToString(enc, false);
	}

	public synchronized String decrypt(String str) throws Exception {
		if (str == null || str.length() == 0)
			return "";
		// Decode base64 to get bytes
		byte[] dec = Base64.decode(str);

		// Decrypt
		byte[] utf8 = ecipherDec.doFinal(dec);

		// Decode using utf-8
		return new String(utf8, "UTF-8");
	}

}
