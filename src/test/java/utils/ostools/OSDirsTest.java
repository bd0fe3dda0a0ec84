/*
 * Checks that OSDirs picks the trial file, desktop and documents folders from user.home, os.name
 * and os.version. The test overwrites these properties and puts them back after each test.
 */
package utils.ostools;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class OSDirsTest {
	Properties saved = (Properties) System.getProperties().clone();

	@After
	public void restore() {
		System.setProperties(saved);
	}

	@Test
	public void windowsFoldersAndTrialFile() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// The home ends in "/Desktop/" and is expected to be cut back to its parent: Windows 10.0
		// puts the trial file under appdata\locallow there, and version 5.1 puts it in that folder
		// itself.
		System.setProperty("user.home", home.getPath() + "/Desktop/");
		System.setProperty("os.name", "Windows 10");
		System.setProperty("os.version", "10.0");
		assertEquals(home.getPath() + "/appdata\\locallow\\tri", OSDirs.getTrialFile("tri").getPath());
		System.setProperty("os.version", "5.1");
		assertEquals(home.getPath() + "/tri", OSDirs.getTrialFile("tri").getPath());

		System.setProperty("user.home", home.getPath());
		assertEquals(new File(home, "Desktop"), OSDirs.getDesktopDir());
		assertEquals(new File(home, "Documents"), OSDirs.getDocumentsDir());
		File my = new File(home, "My Documents");
		// Once "My Documents" exists Windows returns it as the documents folder, while Linux still
		// returns "Documents".
		my.mkdir();
		assertEquals(my, OSDirs.getDocumentsDir());
		System.setProperty("os.name", "Linux");
		assertEquals(new File(home, "Documents"), OSDirs.getDocumentsDir());
		my.delete();
		home.delete();
	}
}
