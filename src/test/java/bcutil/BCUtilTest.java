package bcutil;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BCUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static AsymmetricCipherKeyPair keys;

	@BeforeClass
	public static void makeKeys()
	{
		// 4096 bits takes seconds; 2048 still fits the OAEP premaster and the PSS hash + salt
		int bits = BCUtil.RSA_BITS;
		BCUtil.RSA_BITS = 2048;
		keys = BCUtil.generateRsaKeyPair();
		BCUtil.RSA_BITS = bits;
	}

	// Handshakes over a loopback socket; returns the client's error message, or null
	static String shake(final BCUtil client, final BCUtil server) throws Exception
	{
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		FutureTask<Void> srv = new FutureTask<Void>(() -> {
			try (Socket s = ss.accept())
			{
				server.handshake(s.getInputStream(), s.getOutputStream(), false, null);
			}
			return null;
		});
		new Thread(srv).start();
		String err = null;
		try (Socket c = new Socket(ss.getInetAddress(), ss.getLocalPort()))
		{
			client.handshake(c.getInputStream(), c.getOutputStream(), true, null);
		}
		catch (IOException x)
		{
			err = x.getMessage();
		}
		try
		{
			srv.get(20, TimeUnit.SECONDS);
		}
		catch (ExecutionException x)
		{
			if (err == null) throw x;
		}
		ss.close();
		return err;
	}

	static BCUtil server(AsymmetricCipherKeyPair k, byte[] recoveryKey)
	{
		BCUtil s = new BCUtil();
		s.setServerRsaKeyPair(k, recoveryKey);
		return s;
	}

	static String roundTrip(BCUtil from, BCUtil to, String text) throws IOException
	{
		return new String(to.unwrap(from.wrap(text.getBytes("UTF8"))), "UTF8");
	}

	@Test
	public void handshakeThenEachUnwrapsTheOther() throws Exception
	{
		BCUtil srv = server(keys, null), cli = new BCUtil();
		cli.setClientRsaKeyPairHashNoRecovery(BCUtil.getHashOfRsaPublicKey(keys));
		assertNull(shake(cli, srv));
		assertEquals("from client", roundTrip(cli, srv, "from client"));
		assertEquals("from server", roundTrip(srv, cli, "from server"));
	}

	@Test
	public void wrongPinWithoutRecoveryIsRefused() throws Exception
	{
		BCUtil srv = server(keys, null), cli = new BCUtil();
		cli.setClientRsaKeyPairHashNoRecovery("0123abcd");
		assertEquals("Unable to verify server authenticity", shake(cli, srv));
		assertTrue(srv.didClientFailDuringPubkeyCheck());
	}

	@Test
	public void wrongPinRecoversWithTheRecoveryKey() throws Exception
	{
		BCUtil srv = server(keys, "global recovery key".getBytes("UTF8")), cli = new BCUtil();
		cli.setClientRsaKeyPairHash("0123abcd", "client-7", srv.buildClientRecoveryKeyFrom("client-7"));
		assertNull(shake(cli, srv));
		assertEquals(BCUtil.getHashOfRsaPublicKey(keys), cli.getSavedPublicKeyAuthHash());
		assertEquals("recovered", roundTrip(cli, srv, "recovered"));
	}

	@Test
	public void tamperedMessageFailsHmac() throws Exception
	{
		BCUtil srv = server(keys, null), cli = new BCUtil();
		assertNull(shake(cli, srv));
		byte[] w = cli.wrap("hello".getBytes("UTF8"));
		w[16 + 4 + 32 + 4] ^= 1; // counter, length, MAC, plain length: first plaintext byte
		try
		{
			srv.unwrap(w);
			fail();
		}
		catch (IOException x)
		{
			assertEquals("HMAC ERROR", x.getMessage());
		}
	}

	@Test
	public void replayedMessageIsRefused() throws Exception
	{
		BCUtil srv = server(keys, null), cli = new BCUtil();
		assertNull(shake(cli, srv));
		byte[] w = cli.wrap("once".getBytes("UTF8"));
		assertEquals("once", new String(srv.unwrap(w), "UTF8"));
		try
		{
			srv.unwrap(w);
			fail();
		}
		catch (IOException x)
		{
			assertEquals("Replayed message", x.getMessage());
		}
	}

	@Test
	public void savedKeysAndStateWorkAfterLoading() throws Exception
	{
		byte[] pw = new byte[32];
		BCUtil.getSecureRandom().nextBytes(pw);
		File keyFile = tmp.newFile(), stateFile = tmp.newFile();
		new BCUtil().saveServerRsaKeys(keys, keyFile, pw);
		BCUtil srv = server(new BCUtil().loadServerRsaKeys(keyFile, pw), null), cli = new BCUtil();
		cli.setClientRsaKeyPairHashNoRecovery(BCUtil.getHashOfRsaPublicKey(keys));
		assertNull(shake(cli, srv));
		assertEquals("before saving", roundTrip(cli, srv, "before saving"));

		cli.saveBCUtil(stateFile, pw);
		BCUtil loaded = new BCUtil();
		loaded.loadBCUtil(stateFile, pw);
		assertEquals("to loaded", roundTrip(srv, loaded, "to loaded"));
		assertEquals("from loaded", roundTrip(loaded, srv, "from loaded"));
	}

	@Test
	public void signatureVerifiesUntilDataChanges() throws Exception
	{
		byte[] data = "signed data".getBytes("UTF8");
		byte[] sig = BCUtil.getSignatureFromHex(BCUtil.getSignatureToHex(BCUtil.createSignature(data, BCUtil.getPrivateKey(keys))));
		assertTrue(BCUtil.verifySignature(data, sig, BCUtil.getPublicKeyFromHex(BCUtil.getPublicKeyToHex(keys))));
		data[3] ^= 1;
		assertFalse(BCUtil.verifySignature(data, sig, BCUtil.getPublicKey(keys)));
	}

	@Test
	public void secretRoundTrip() throws Exception
	{
		byte[] enc = BCUtil.encryptWithSecret("secret text".getBytes("UTF8"), "salt", "password", BCUtil.WORK_2ms);
		assertEquals("secret text", new String(BCUtil.decryptWithSecret(enc, "salt", "password", BCUtil.WORK_2ms), "UTF8"));
	}
}
