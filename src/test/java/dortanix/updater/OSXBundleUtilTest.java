/*
 * Builds a minimal macOS Java plugin bundle whose files each contain their own relative path. It
 * runs setupOrRepairOSXJreBundle on it twice. It then checks that the JRE now lives in a separate
 * jre folder and that the bundle points to it through symbolic links using absolute paths.
 */
package dortanix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OSXBundleUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(File dir, String rel) throws Exception {
		File f = new File(dir, rel);
		// Each file holds its relative path, so after the move the check can tell which file ended
		// up where.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), rel.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void movesJreOutAndLinksBundleToIt() throws Exception {
		File bundle = tmp.newFolder("JavaAppletPlugin.plugin");
		File jre = new File(tmp.getRoot(), "jre");
		file(bundle, "Contents/Home/bin/java");
		file(bundle, "Contents/Home/lib/jli/libjli.dylib");
		file(bundle, "Contents/Home/lib/jspawnhelper");
		file(bundle, "Contents/MacOS/libjli.dylib");
		OSXBundleUtil.setupOrRepairOSXJreBundle(bundle, jre);
		// a second run repairs an already linked bundle and must keep the JRE
		OSXBundleUtil.setupOrRepairOSXJreBundle(bundle, jre);

		assertEquals("Contents/Home/bin/java", new String(Files.readAllBytes(new File(jre, "bin/java").toPath()), "UTF-8"));
		// jspawnhelper must be executable after the move.
		assertTrue(new File(jre, "lib/jspawnhelper").canExecute());
		Path home = new File(bundle, "Contents/Home").toPath();
		assertTrue(Files.isSymbolicLink(home));
		assertEquals(jre.getAbsolutePath(), Files.readSymbolicLink(home).toString());
		// The dylib in Contents/MacOS is expected to link to the moved JRE's copy under lib/jli.
		assertEquals(new File(jre, "lib/jli/libjli.dylib").getAbsolutePath(),
				Files.readSymbolicLink(new File(bundle, "Contents/MacOS/libjli.dylib").toPath()).toString());
	}
}
