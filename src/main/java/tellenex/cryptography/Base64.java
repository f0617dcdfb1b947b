package tellenex.cryptography;

/**
 * Base64 text of stored passwords, access keys and encrypted names.
 */
public class Base64 {

	public static String encodeToString(byte[] bytes, boolean lineSeparators) {
		if (lineSeparators)
			return java.util.Base64.getMimeEncoder().encodeToString(bytes);
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Line separators in the text are ignored.
	 */
	public static byte[] decode(String str) {
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
