/*
 * Checks that makeRelativePath places a rooted path, built with an empty first part, and a
 * relative path under the output folder.
 */
package tellenex;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class CommonTest {

	@Test
	public void restorePathsStayUnderTheOutputFolder() {
		assertEquals(path("out", "data", "docs", "a.txt"), Common.makeRelativePath(path("", "data", "docs", "a.txt"), "out"));
		assertEquals(path("out", "docs", "a.txt"), Common.makeRelativePath(path("docs", "a.txt"), "out"));
	}

	private static String path(String... parts) {
		return String.join(File.separator, parts);
	}
}
