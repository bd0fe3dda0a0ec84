package utils.files;

import java.io.File;

public class FileUtil {

	/** Deletes a file, or a folder with all it holds; a symbolic link is removed, not followed. */
	public static boolean deleteDir(File dir) {
		File[] children = java.nio.file.Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete();
	}
}
