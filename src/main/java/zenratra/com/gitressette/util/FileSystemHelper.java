package zenratra.com.gitressette.util;

import java.io.File;

public class FileSystemHelper {

	/**
	 * Appends the path separator when the path does not end with it.
	 */
	public static String addDirSep(String path)
	{
		if (path.endsWith(File.separator))
			return path;
		return path + File.separator;
	}
}
