package tellenex.cryptography;

import org.apache.commons.codec.digest.MurmurHash3;

public class Murmur3 {

	/**
	 * The two halves of the 128-bit MurmurHash3 (x64 variant) of the first length bytes.
	 */
	public static long[] hash128(byte[] data, int length, int seed) {
		return MurmurHash3.hash128x64(data, 0, length, seed);
	}
}
