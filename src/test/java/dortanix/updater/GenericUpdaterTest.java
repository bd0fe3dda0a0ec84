/*
 * Provides two helpers that other tests share. packArchive builds a small jar and compresses it
 * with pack200 and then LZMA. runJava starts a class in a child JVM with an optional launch
 * properties file and returns the child's combined output followed by its exit code. The test here
 * packs test.p2.l2 into a temporary folder and runs GenericUpdaterExtractorTest there. It then
 * compares each extracted file under app with the bytes that were packed.
 */
package dortanix.updater;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.jar.*;

import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class GenericUpdaterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Makes a jar of two files in dir and packs it (pack200, then LZMA) into archive; returns the files. */
	public static Map<String, byte[]> packArchive(File dir, File archive) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("a.txt", "hello".getBytes("UTF-8"));
		byte[] bin = new byte[5000];
		// The fixed seed 1 gives the same 5000 bytes on every run, so the jar has a binary entry
		// that is not plain text.
		new Random(1).nextBytes(bin);
		files.put("lib/b.bin", bin);
		File jar = new File(dir, "in.jar");
		try (JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar))) {
			for (Map.Entry<String, byte[]> e : files.entrySet()) {
				jo.putNextEntry(new JarEntry(e.getKey()));
				jo.write(e.getValue());
			}
		}
		try (JarFile jf = new JarFile(jar); OutputStream out = new LZMACompressorOutputStream(new FileOutputStream(archive))) {
			Pack200.newPacker().pack(jf, out);
		}
		return files;
	}

	/** Runs main in a child JVM in dir, with launchProps (if any) as its launch properties; returns its output and "exit=CODE". */
	public static String runJava(File dir, String launchProps, String... mainAndArgs) throws Exception {
		String cp = "";
		// Entries are made absolute because the child's working directory is dir, where relative
		// entries would resolve against the wrong folder.
		for (String e : System.getProperty("java.class.path").split(File.pathSeparator))
			cp += new File(e).getAbsolutePath() + File.pathSeparator;
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", cp));
		if (launchProps != null) {
			File f = new File(dir, "launch.properties");
			Files.write(f.toPath(), launchProps.getBytes("UTF-8"));
			cmd.add("-Djw.launchprops=" + f);
		}
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// With the \A delimiter, next returns the whole output as one token; reading all of it
		// before waitFor keeps a full pipe from stalling the child.
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// The result ends in text such as exit=0, which callers check with endsWith.
		return out + "exit=" + p.waitFor();
	}

	@Test
	public void extractorUnpacksTestArchiveIntoApp() throws Exception {
		Map<String, byte[]> files = packArchive(tmp.getRoot(), tmp.newFile("test.p2.l2"));
		String out = runJava(tmp.getRoot(), null, "dortanix.updater.GenericUpdaterExtractorTest");
		assertTrue(out, out.endsWith("exit=0"));
		for (Map.Entry<String, byte[]> e : files.entrySet())
			assertArrayEquals(e.getKey(), e.getValue(), Files.readAllBytes(new File(tmp.getRoot(), "app/" + e.getKey()).toPath()));
	}
}
