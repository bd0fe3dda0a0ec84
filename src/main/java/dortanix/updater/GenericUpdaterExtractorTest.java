/*
 * Empties and recreates the app directory, then unpacks test.p2.l2 into it through
 * GenericUpdater.unpackArchive.
 */
package dortanix.updater;

import java.io.File;
import java.io.IOException;

import utils.files.FileUtil;

public class GenericUpdaterExtractorTest {

	public static void main(String[] args) throws IOException {
		File target = new File("app");
		FileUtil.deleteDir(target);
		target.mkdirs();
		
		GenericUpdater.unpackArchive(target, new File("test.p2.l2"), null, "", null);
	}

}
