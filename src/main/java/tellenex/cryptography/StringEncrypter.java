package tellenex.cryptography;

import javax.crypto.Cipher;

public class StringEncrypter {
	Cipher ecipher;

	public StringEncrypter(String pass, boolean encrypt) throws Exception {
		ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		ecipher.init(mode, CryptoHelper.BuildSecretKey(pass), CryptoHelper.BuildIvParameterSpec());
	}

	public synchronized String encrypt(String str) throws Exception {
		if (str == null)
			return null;
		// Encode the string into bytes using utf-8
		byte[] utf8 = str.getBytes("UTF-8");

		// Encrypt
		byte[] enc = ecipher.doFinal(utf8);

		// Encode bytes to base64 to get a string
		return Base64.encodeToString(enc, false);
	}

	public synchronized String decrypt(String str) throws Exception {
		if (str == null)
			return null;
		// Decode base64 to get bytes
		byte[] dec = Base64.decode(str);

		// Decrypt
		byte[] utf8 = ecipher.doFinal(dec);

		// Decode using utf-8
		return new String(utf8, "UTF-8");
	}

	public synchronized byte[] encryptToBytes(String str) throws Exception {
		// Encode the string into bytes using utf-8
		byte[] utf8 = str.getBytes("UTF-8");

		// Encrypt
		byte[] enc = ecipher.doFinal(utf8);

		return enc;
	}

	public synchronized String decryptFromBytes(byte[] dec) throws Exception {
		// Decrypt
		byte[] utf8 = ecipher.doFinal(dec);
		// Decode using utf-8
		return new String(utf8, "UTF-8");
	}

}
