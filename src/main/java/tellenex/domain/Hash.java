/*
 * Content hash held as raw bytes with value-based equality, so instances work as HashSet keys.
 */
package tellenex.domain;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class Hash
{
	public byte[] bytes;
	
	public Hash() {}
	public Hash(byte[] bytes) { this.bytes = bytes; }
	public Hash(int part1, int part2, int part3, int part4)
	{
	    // Four ints written big-endian make 16 bytes, and getPart(i) reads int i back for i from 0
	    // to 3.
	    ByteBuffer bb = ByteBuffer.allocate(4*4);
	    bb.putInt(part1);
	    bb.putInt(part2);
	    bb.putInt(part3);
	    bb.putInt(part4);
	    this.bytes = bb.array();
	}
	public static Hash createRandomHash() 
	{
        byte [] b = new byte[16];
        new Random().nextBytes(b);
        
        return new Hash(b);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Hash && Arrays.equals(this.bytes, ((Hash)obj).bytes))) return false;
		
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);
	    for(byte b: bytes)
	    {
	        // Each byte becomes two lowercase hex digits, masked so that negative bytes print as
	        // 00 to ff.
	        sb.append(String.format("%02x", b & 0xff));
	    }
	    return sb.toString();    
	}
	
	public int getPart(int index)
	{
		return ByteBuffer.wrap(bytes, index*4, 4).getInt();
	}
}
