package dortanix.updater;

import java.io.File;

import utils.files.AutoChmodFile;
import utils.files.FileUtil;
import utils.ostools.RunCommandGetOutput;

public class OSXBundleUtil {
	
	/**
	 * For OSX only, moves the JRE out of the specified targetBundle into
	 * targetJRE and links the bundle to it.
	 * 
	 * @param targetBundle
	 * @param targetJRE
	 */
	public static void setupOrRepairOSXJreBundle(File targetBundle, File targetJRE) {
		targetJRE.mkdirs();
		
		File subJRE = getSubJREForBundle(targetBundle);
		
		File[] children = subJRE.listFiles();
		for (File f : children) {
			File newFile = new File(targetJRE, f.getName());
			if (!f.renameTo(newFile)) {
				System.out.println("[AllPlatformWrapper] Renaming to "
						+ newFile.getAbsolutePath() + " failed.");
			}
		}
		
		try {
			linkJREAndBundle(targetJRE, targetBundle, targetJRE, targetBundle);
		} finally {
			// Make sure jspawnhelper is executable
			File spawnHelper = getSpawnHelper(targetJRE);
			if (getSpawnHelper(targetJRE).exists()) {
				String chmod = AutoChmodFile.getChmodExe();
				RunCommandGetOutput.runCommandGetOutput(new String[] {chmod, "a+x", spawnHelper.getAbsolutePath()});
			}
		}
	}

	private static File getSpawnHelper(File targetJRE) {
		File spawnHelper = new File(targetJRE.getAbsolutePath() + "/lib/jspawnhelper");
		if (!spawnHelper.exists()) {
			spawnHelper = new File(targetJRE.getAbsolutePath() + "/jre/lib/jspawnhelper");
		}
		
		return spawnHelper;
	}

	private static String getSubJREPathForBundle(File targetBundle) {
		File subJRE = new File(targetBundle.getAbsolutePath() + "/Contents/Home/jre");
		if (!subJRE.exists()) {
			// No jre subdirectory, the JRE lives directly in /Contents/Home
			return "/Contents/Home";
		}
		return "/Contents/Home/jre";
	}

	private static File getSubJREForBundle(File targetBundle) {
		return new File(targetBundle.getAbsolutePath() + getSubJREPathForBundle(targetBundle));
	}

	/**
	 * Replaces the sub JRE of existingBundle with a link to targetJRE and links
	 * the bundle's executable to a library of targetJRE.
	 *
	 * @param existingJRE
	 * @param existingBundle
	 * @param targetJRE
	 * @param targetBundle
	 */
	public static void linkJREAndBundle(File existingJRE, File existingBundle, File targetJRE, File targetBundle) {
		String executableName = "JavaAppletPlugin";
		{
			File[] files = new File(existingBundle.getAbsolutePath() + "/Contents/MacOS").listFiles();
			if (files.length > 0) {
				executableName = files[0].getName();
			}
		}
		
		File existingSubJRE = getSubJREForBundle(existingBundle);
		
		File targetSubJRE = new File(targetBundle.getAbsolutePath()
				+ getSubJREPathForBundle(existingBundle));
		
		System.out.println("[OSXBundleUtil] Executable is " + executableName);
		System.out.println("[OSXBundleUtil] Existing SubJRE is " + existingSubJRE);
		System.out.println("[OSXBundleUtil] Target SubJRE is " + targetSubJRE);
		
		FileUtil.deleteDir(existingSubJRE);
		RunCommandGetOutput.runCommandGetOutput(new String[] {"ln", "-s",
				targetJRE.getAbsolutePath(), targetSubJRE.getAbsolutePath()});
		
		// Delete any existing startup link
		new File(existingBundle.getAbsolutePath() + "/Contents/MacOS/" + executableName).delete();
		
		String[] potentialTargets = new String[] {"/lib/libnpjp2.dylib", "/lib/jli/libjli.dylib"};
		for (String relPath : potentialTargets) {
			if (new File(existingJRE.getAbsolutePath() + relPath).exists()) {
				File target = new File(targetJRE.getAbsolutePath() + relPath);
				String targetExe = existingBundle.getAbsolutePath() + "/Contents/MacOS/"
						+ executableName;
				System.out.println("[OSXBundleUtil] Linking " + target.getAbsolutePath() + " -> " + targetExe);
				RunCommandGetOutput.runCommandGetOutput(new String[] {"ln", "-s",
						target.getAbsolutePath(), targetExe});
				break;
			}
		}
	}
}
