/*
 * Builds per-user folder paths from the user.home system property and adjusts them for Windows
 * folder names. Only the "My Documents" probe checks the disk; every other path is returned
 * without checking that it exists.
 */
package utils.ostools;

import java.io.File;

public class OSDirs
{
	public static File getDesktopDir()
	{
		return new File(System.getProperty("user.home"),"Desktop");
	}

	
	public static File getDocumentsDir()
	{
		if (OS.isWindows())
		{
			// "My Documents" is returned when it exists; otherwise "Documents" is returned
			// unchecked.
			File f = new File(System.getProperty("user.home"),"My Documents");
			if (f.exists())
				return f;
			else
				return new File(System.getProperty("user.home"),"Documents");
		}
		else if (OS.isMacOS())
			return new File(System.getProperty("user.home"),"Documents");
		else if (OS.isLinux())
			return new File(System.getProperty("user.home"),"Documents");
		else
			return new File(System.getProperty("user.home"),"Documents");
	}
	
	
	public static File getTrialFile(String dirname)
	{
		if (OS.isWindowsVistaOrAbove())
		{
			// On Vista and later the folder goes under appdata\locallow inside the home folder; on
			// other systems it goes directly under the home folder.
			String dir = getNonDesktopSubDir("user.home","appdata\\locallow\\"+dirname);
			return new File(dir);
		}
		else
		{
			String dir = getNonDesktopSubDir("user.home",dirname);
			return new File(dir);
		}
	}
	
	
	private static String getNonDesktopSubDir(String sysprop, String subdir)
	{
		String userdir = System.getProperty(sysprop);
		if (userdir.endsWith("/"))
			userdir = userdir.substring(0,userdir.length()-1);
		if (userdir.endsWith("\\"))
			userdir = userdir.substring(0,userdir.length()-1);
		if (userdir.replace('\\', '/').toLowerCase().endsWith("/desktop"))
			userdir = userdir.substring(0,userdir.length()-"/desktop".length());
		String dir = userdir + "/" + subdir;
		return dir;
	}
}
