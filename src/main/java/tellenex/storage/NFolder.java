package tellenex.storage;

import java.util.Arrays;

/**
 * A folder entry whose identity is its name bytes alone, so a probe without an id finds it.
 */
public class NFolder {

	public int id;
	public byte[] name;
	public boolean isConfirmed;

	public NFolder(byte[] name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof NFolder && Arrays.equals(name, ((NFolder) obj).name);
	}
}
