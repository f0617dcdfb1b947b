package tellenex;

import java.io.File;

public class StringFunc {

	/**
	 * Joins the parts with the system's separator. Null parts are skipped, so a node without a
	 * folder gives its name alone.
	 */
	public static String pathCombine(String... parts) {
		String path = null;
		for (String part : parts) {
			if (part == null)
				continue;
			path = path == null ? part : new File(path, part).getPath();
		}
		return path;
	}

	/**
	 * Removes trailing / and \ but keeps a lone root separator, so "/" stays "/".
	 */
	public static String removeTrailingSlashes(String path) {
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")))
			path = path.substring(0, path.length() - 1);
		return path;
	}
}
