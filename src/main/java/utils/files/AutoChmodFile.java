/*
 * Finds chmod at two fixed paths, checked in order, else returns the bare name "chmod".
 */
package utils.files;

import java.io.File;

public class AutoChmodFile {

	/** The chmod program's path. */
	public static String getChmodExe() {
		String[] places = {"/bin/chmod", "/usr/bin/chmod"};
		for (String place : places) {
			if (new File(place).exists()) return place;
		}
		return "chmod";
	}
}
