package dortanix.updater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;

import dortanix.jwutils.JWSystem;
import utils.ostools.OS;

/**
 * Fetches and unpacks the updater's archives. An archive named *.p2.l2 is a jar
 * packed with pack200 (p2), then compressed with LZMA (l2).
 */
public class GenericUpdater {

	public static final String PACKED_JAR_LZMA = ".p2.l2";

	/**
	 * Unpacks the jar inside a *.p2.l2 archive: its entries land under targetDir.
	 * The last three arguments are kept for the caller's signature (it passes null, "", null):
	 * no behaviour depends on them.
	 */
	public static void unpackArchive(File targetDir, File archive, Object unused1, String unused2, Object unused3) throws IOException {
		System.out.println("[GenericUpdater] Unpacking " + archive + " into " + targetDir);
		ZipInputStream zin = new ZipInputStream(new Pack200CompressorInputStream(
				new LZMACompressorInputStream(new BufferedInputStream(new FileInputStream(archive)))));
		try {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				File f = new File(targetDir, e.getName());
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					Files.copy(zin, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} finally {
			zin.close();
		}
	}

	/**
	 * Downloads this OS's archive from the update URL and unpacks it into appDir.
	 * It is named after the OS and bitness, as the JREs are (Windows64JRE-...):
	 * Windows64.p2.l2, Windows32.p2.l2, MacOS64.p2.l2, Linux64.p2.l2, Linux32.p2.l2.
	 */
	public static void fetchOsArchive(File appDir) throws IOException {
		String name = (OS.isWindows() ? "Windows" : OS.isMacOS() ? "MacOS" : "Linux")
				+ (System.getProperty("os.arch").contains("64") ? "64" : "32") + PACKED_JAR_LZMA;
		String base = JWSystem.getUpdateURL();
		if (base == null)
			throw new IOException("No update URL (launch property update_url)");
		URL url = new URL(base.endsWith("/") ? base + name : base + "/" + name);
		System.out.println("[GenericUpdater] Fetching " + url);
		File tmp = File.createTempFile("osarchive", PACKED_JAR_LZMA);
		try {
			InputStream in = url.openStream();
			try {
				Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			unpackArchive(appDir, tmp, null, "", null);
		} finally {
			tmp.delete();
		}
	}
}
