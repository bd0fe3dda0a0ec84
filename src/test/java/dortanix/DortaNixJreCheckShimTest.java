/*
 * Runs the JRE check shim in a child JVM whose working directory is a temporary folder. The test
 * can first write a note file there naming a verifier class, and can pass launch properties giving
 * an update URL. One test serves a packed archive from a local HTTP server; it expects the shim to
 * unpack that archive into the folder and exit with the verifier's return value. The other tests
 * expect a refusal with exit code 1, either when there is no note or when the note names a class
 * that cannot be loaded.
 */
package dortanix;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import dortanix.updater.GenericUpdaterTest;

public class DortaNixJreCheckShimTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Verifier whose main returns 3, so an exit code of 3 shows that the shim used its result.
	 */
	public static class Verifier3 {
		public static Integer main(String[] args) {
			return 3;
		}
	}

	private String shim(String launchProps, String note) throws Exception {
		// With a null note no file is written, which is the case refusesWithoutNote depends on.
		if (note != null)
			Files.write(new File(tmp.getRoot(), DortaNixJreCheckShim.JRE_CHECK_NOTE).toPath(), note.getBytes("UTF-8"));
		return GenericUpdaterTest.runJava(tmp.getRoot(), launchProps, "dortanix.DortaNixJreCheckShim");
	}

	@Test
	public void exitsWithVerifierCodeAfterUnpackingOsArchive() throws Exception {
		File archive = new File(tmp.newFolder("srv"), "os.p2.l2");
		Map<String, byte[]> files = GenericUpdaterTest.packArchive(archive.getParentFile(), archive);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only request paths ending in 64.p2.l2 receive the archive and any other path gets an
			// empty 404, so the unpacked files appear only if the shim asks for that name.
			byte[] b = ex.getRequestURI().getPath().endsWith("64.p2.l2") ? Files.readAllBytes(archive.toPath()) : new byte[0];
			// A length of -1 tells HttpServer that no body follows the 404.
			ex.sendResponseHeaders(b.length > 0 ? 200 : 404, b.length > 0 ? b.length : -1);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			String out = shim("update_url=http://127.0.0.1:" + server.getAddress().getPort() + "/", Verifier3.class.getName());
			assertTrue(out, out.endsWith("exit=3"));
			for (Map.Entry<String, byte[]> e : files.entrySet())
				assertArrayEquals(e.getValue(), Files.readAllBytes(new File(tmp.getRoot(), e.getKey()).toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusesWithoutNote() throws Exception {
		String out = shim(null, null);
		assertTrue(out, out.contains("refusing the JRE update") && out.endsWith("exit=1"));
	}

	@Test
	public void refusesWhenNotedClassIsMissing() throws Exception {
		String out = shim(null, "dortanix.NoSuchVerifier");
		assertTrue(out, out.contains("ClassNotFoundException") && out.endsWith("exit=1"));
	}
}
