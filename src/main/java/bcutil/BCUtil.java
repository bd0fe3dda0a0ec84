/*
 * Sets up and runs an encrypted, authenticated message channel between a client and a server, with
 * helpers for hashing, RSA signing and password-protected state files. A connection starts with
 * handshake: the client checks the server's RSA public key against a stored hash, with a
 * shared-secret recovery path if it does not match, and both sides combine random bytes into a
 * per-direction IV, cipher key and MAC key. initFromSecret instead derives a single key set from a
 * password. Either path ends in initCiphersFromKeys, after which wrap and unwrap frame, MAC and
 * encrypt each message using the per-instance ciphers, HMACs and cached buffers. Engine state can
 * be written with writeBCUtil or saveBCUtil and restored with readBCUtil or loadBCUtil, which
 * moves the send counter forward. All instances share one SecureRandom, guarded by sr_LOCK.
 */
package bcutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.ShortenedDigest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.util.Arrays;

import utils.string.Base64;
import utils.string.HexData;
import utils.switches.Switches;

public class BCUtil
{

	/**
	 * When true, wrap reuses one ByteArrayOutputStream per instance instead of allocating one per
	 * call. wrap_LOCK keeps concurrent wraps on the same instance from interleaving in that shared
	 * buffer.
	 */
	public static boolean CACHE_ENCODING_BUFFERS = true;

	public static boolean DEBUG_TIMING = false;
	public static boolean DEBUG = false;
	public static boolean DEBUG_IMAGE = false;
	public static boolean SHOW_OVERHEAD = false;
	/**
	 * Used only when DEBUG or DEBUG_IMAGE is on. wrap and handshake call it without a null check,
	 * so it must be set before either flag is turned on.
	 */
	public static BCUtilImageDumper DEBUG_IMAGE_DUMPER = null;

	/**
	 * Modulus size read by generateRsaKeyPair at generation time, so changing it affects only keys
	 * generated afterwards.
	 */
	public static int RSA_BITS = 4096;

	// True if client failed during pubkey check, false if ok
	boolean failedDuringRsaCheck = false;
	/**
	 * Set true on the server just before it waits for the client's premaster or recovery request,
	 * and set false once that step has been read. A true value after handshake throws therefore
	 * means the peer stopped during the public-key check.
	 */
	public boolean didClientFailDuringPubkeyCheck()
	{
		return failedDuringRsaCheck;
	}

	/**
	 * Both sides send this value first in handshake and compare it with the peer's. It is also the
	 * first int of writeBCUtil output, which readBCUtil reads and discards.
	 */
	int protocolVersion = 0xBC550001;

	/**
	 * Static, so only one server-side RSA premaster decryption runs at a time across all
	 * instances.
	 */
	static Object cpu_bound_LOCK = new Object();

	static Object sr_LOCK = new Object();
	/**
	 * Created lazily by whichever of the constructor, getSecureRandom, generateRsaKeyPair or
	 * handshake runs first, and shared by every instance.
	 */
	static SecureRandom sr;

	/**
	 * Send-direction IV, AES key and HMAC key, each blockSize bytes (16 for AES) until handshake,
	 * readBCUtil or initFromSecret replaces them.
	 */
	byte[] encIv, encKey, encMac;
	BlockCipher block;
	SICBlockCipherDTLS encCipher, decCipher;
	/**
	 * wrap_LOCK serialises use of encCipher, encHmac and the encode buffers, and unwrap_LOCK does
	 * the same for the receive side. Sending and receiving on one instance can therefore run in
	 * parallel.
	 */
	Object wrap_LOCK = new Object();
	Object unwrap_LOCK = new Object();

	/**
	 * Set only at the end of handshake, readBCUtil and initFromSecret. saveBCUtil refuses to run
	 * while it is false.
	 */
	boolean handshakeComplete = false;

	byte[] decIv, decKey, decMac;
	HMac encHmac, decHmac;
	int blockSize;
	/**
	 * Bytes of HMAC output per message. It must be declared before the MAC buffer fields further
	 * down, because Java runs field initialisers in textual order and those buffers are sized from
	 * it.
	 */
	int macSize = 32;

	//////////////////////////////////////////////////////////////////////////////
	// Auth keys
	//////////////////////////////////////////////////////////////////////////////

	/*
	 * The server keys for this client. In practice, this is set only on the
	 * server.
	 */
	AsymmetricCipherKeyPair serverRsaKeys;
	/*
	 * The remote server/client true public key hash. In practice, this is only
	 * set in the client.
	 */
	String clientPublicKeyAuthHash, savedPublicKeyAuthHash;
	/**
	 * Hash of the last public key the client received in handshake. It is set even when the check
	 * fails, so a caller can store it as the pinned hash for later connections.
	 */
	public String getSavedPublicKeyAuthHash()
	{
		return savedPublicKeyAuthHash;
	}

	/*
	 * Client recovery variables. The global recovery key is set in the server. A
	 * unique ID and coupled unique key are both set in the client and
	 * (potentially) called to build a server recovery key on receipt of a
	 * recovery key request.
	 */
	String clientRecoveryUniqueID;

	String clientRecoveryUniqueKey;
	byte[] serverGlobalRecoveryKey;
	/**
	 * Fixed PBKDF2 salt shared by all four recovery helpers, so client and server derive identical
	 * keys from the same secret string.
	 */
	static final String recoverySalt = "RECOVERY_SALT_PLACEHOLDER";

	/**
	 * Encrypts with a fresh, one-off BCUtil keyed from the client's own recovery key through
	 * PBKDF2 at WORK_2ms iterations. The output carries its own random counter, so the other side
	 * can decrypt with an equally fresh instance.
	 */
	private byte[] clientEncryptRecovery(byte[] plaintext) throws IOException
	{
		return new BCUtil().encryptWithSecret(plaintext, recoverySalt, clientRecoveryUniqueKey, WORK_2ms);
	}
	private byte[] clientDecryptRecovery(byte[] encrypted) throws IOException
	{
		return new BCUtil().decryptWithSecret(encrypted, recoverySalt, clientRecoveryUniqueKey, WORK_2ms);
	}
	/**
	 * Server counterpart: derives the same key string from the client's ID and the global key,
	 * then decrypts. A fresh instance has no previous counter, so the replay check in unwrap never
	 * rejects here.
	 */
	private byte[] serverDecryptRecovery(String clientID, byte[] encrypted) throws IOException
	{
		String clientRecoveryKey = buildClientRecoveryKeyFrom(clientID);
		if (clientRecoveryKey == null) throw new IOException("Unable to decrypt, client (and therefore global) recovery key is null");
		return new BCUtil().decryptWithSecret(encrypted, recoverySalt, clientRecoveryKey, WORK_2ms);
	}
	/**
	 * Encrypts the server's recovery response under the per-client key. It throws when no global
	 * key is set, because buildClientRecoveryKeyFrom then returns null.
	 */
	private byte[] serverEncryptRecovery(String clientID, byte[] plaintext) throws IOException
	{
		String clientRecoveryKey = buildClientRecoveryKeyFrom(clientID);
		if (clientRecoveryKey == null) throw new IOException("Unable to decrypt, client (and therefore global) recovery key is null");
		return new BCUtil().encryptWithSecret(plaintext, recoverySalt, clientRecoveryKey, WORK_2ms);
	}

	// Returns { encHashID, decHashID }
	public byte[][] getIdentifyingHash()
	{
		// Computed only on the first call, from the key arrays at that moment, and reused
		// afterwards. Each ID is the first 6 bytes of SHA-512 over a key followed by its MAC key.
		// The client's enc ID therefore equals the server's dec ID for the same connection.
		if (encHashID == null)
		{
			Digest dig = new ShortenedDigest(new SHA512Digest(), 6);
			for (int i = 0; i < encKey.length; i++)
				dig.update(encKey[i]);
			for (int i = 0; i < encMac.length; i++)
				dig.update(encMac[i]);
			byte[] encHash = new byte[dig.getDigestSize()];
			dig.doFinal(encHash, 0);

			dig = new ShortenedDigest(new SHA512Digest(), 6);
			for (int i = 0; i < decKey.length; i++)
				dig.update(decKey[i]);
			for (int i = 0; i < decMac.length; i++)
				dig.update(decMac[i]);
			byte[] decHash = new byte[dig.getDigestSize()];
			dig.doFinal(decHash, 0);

			encHashID = encHash;
			decHashID = decHash;
		}
		return new byte[][] { encHashID, decHashID };
	}
	byte[] encHashID, decHashID;

	/**
	 * Each instance gets its own AES engine and blockSize-byte key arrays. The arrays stay zero,
	 * and the ciphers null, until handshake, readBCUtil or initFromSecret fills them.
	 */
	public BCUtil()
	{
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();
		}
		block = new AESFastEngine();

		blockSize = block.getBlockSize();

		encIv = new byte[blockSize];
		encKey = new byte[blockSize];
		encMac = new byte[blockSize];

		decIv = new byte[blockSize];
		decKey = new byte[blockSize];
		decMac = new byte[blockSize];
	}

	////////////// FILE FORMAT
	private SICBlockCipherDTLS getCipherForRandom(boolean encrypt, byte[] passwordRandom) throws IOException
	{
		// Key and IV are both taken from the password random
		if (passwordRandom.length < blockSize * 2)
			throw new IOException("Password too short");
		// passwordRandom must hold at least 2 * blockSize bytes: the first 16 become the AES key
		// and the next 16 the IV, and XOR into a zeroed array is a plain copy. Save and load both
		// request the encrypt direction, so reading a file back relies on this transform reversing
		// itself when applied again.
		byte[] keystoreKey = new byte[blockSize];
		for (int i = 0; i < blockSize; i++)
			keystoreKey[i] ^= passwordRandom[i];
		byte[] keystoreIV = new byte[blockSize];
		for (int i = 0; i < blockSize; i++)
			keystoreIV[i] ^= passwordRandom[blockSize + i];
		ParametersWithIV keystoreKeyAndIV = new ParametersWithIV(new KeyParameter(keystoreKey), keystoreIV);
		SICBlockCipherDTLS keystoreEnc = new SICBlockCipherDTLS(new AESFastEngine());
		keystoreEnc.init(encrypt, keystoreKeyAndIV);

		return keystoreEnc;
	}
	/**
	 * Returns the serialised state in writeBCUtil's layout, without encryption. It needs
	 * encCipher, so it works only after handshake, readBCUtil or initFromSecret.
	 */
	public byte[] writeToBytes() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		writeBCUtil(bout);
		return bout.toByteArray();
	}
	public void readFromBytes(byte[] dat) throws IOException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		readBCUtil(bin);
	}
	/**
	 * Layout is the version int, then six length-prefixed arrays in the order enc IV, enc MAC, enc
	 * key, dec IV, dec MAC, dec key, then the current send counter. readBCUtil reads exactly this
	 * order, so the two methods must change together.
	 */
	public void writeBCUtil(OutputStream out) throws IOException
	{
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeInt(protocolVersion);
		dout.writeInt(encIv.length);
		dout.write(encIv);
		dout.writeInt(encMac.length);
		dout.write(encMac);
		dout.writeInt(encKey.length);
		dout.write(encKey);
		dout.writeInt(decIv.length);
		dout.write(decIv);
		dout.writeInt(decMac.length);
		dout.write(decMac);
		dout.writeInt(decKey.length);
		dout.write(decKey);
		byte[] counter = encCipher.getCounter();
		dout.writeInt(counter.length);
		dout.write(counter);
		dout.flush();
	}
	/**
	 * The leading version is read but not checked. Rebuilding the ciphers randomises the send
	 * counter, so the saved counter has to be applied after initCiphersFromKeys or it would be
	 * overwritten.
	 */
	public void readBCUtil(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		din.readInt();
		encIv = new byte[din.readInt()];
		din.readFully(encIv);
		encMac = new byte[din.readInt()];
		din.readFully(encMac);
		encKey = new byte[din.readInt()];
		din.readFully(encKey);
		decIv = new byte[din.readInt()];
		din.readFully(decIv);
		decMac = new byte[din.readInt()];
		din.readFully(decMac);
		decKey = new byte[din.readInt()];
		din.readFully(decKey);
		byte[] counter = new byte[din.readInt()];
		din.readFully(counter);
		din.close();

		initCiphersFromKeys();
		// Go on a random step past the saved counter, so the peer sees the counter move forward
		byte[] next = new BigInteger(1, counter).add(new BigInteger(64, sr)).setBit(blockSize * 8).toByteArray();
		encCipher.setCounter(Arrays.copyOfRange(next, next.length - blockSize, next.length));

		handshakeComplete = true;
	}
	/**
	 * Fills the send counter with fresh random bytes, so each new key set starts from an
	 * unpredictable counter.
	 */
	public void randomiseCounter()
	{
		byte[] tmp = encCipher.getCounter();
		sr.nextBytes(tmp);
		encCipher.setCounter(tmp);
	}
	/**
	 * File layout is an int length followed by the encrypted writeBCUtil bytes. The cipher steps
	 * through the message one blockSize chunk at a time and overwrites it in place.
	 */
	public void saveBCUtil(File bcUtilFile, byte[] passwordRandom) throws IOException
	{
		// Requires a handshake to have been performed
		if (!handshakeComplete)
			throw new IOException("BCUtil has not finished handshaking, cannot be saved");

		// Write the state data into an array for encryption
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		writeBCUtil(bout);
		byte[] message = bout.toByteArray();

		// Encrypt the array with the given password
		BlockCipher cipher = getCipherForRandom(true, passwordRandom);
		for (int i = 0; i < message.length; i += blockSize)
			cipher.processBlock(message, i, message, i);

		// Write the array down to disk
		FileOutputStream fout = new FileOutputStream(bcUtilFile);
		try
		{
			DataOutputStream dout = new DataOutputStream(fout);
			dout.writeInt(message.length);
			dout.write(message);
		}
		finally
		{
			fout.close();
		}
	}
	/**
	 * readBCUtil advances the send counter, and the file is then rewritten with that state. The
	 * next load therefore starts from the advanced value rather than reusing counters already
	 * sent.
	 */
	public void loadBCUtil(File bcUtilFile, byte[] passwordRandom) throws IOException
	{
		// Read the array down from disk
		FileInputStream fin = new FileInputStream(bcUtilFile);
		byte[] message;
		try
		{
			DataInputStream dfin = new DataInputStream(fin);
			message = new byte[dfin.readInt()];
			dfin.readFully(message);
		}
		finally
		{
			fin.close();
		}

		// Decrypt the array with the given password
		BlockCipher cipher = getCipherForRandom(true, passwordRandom);
		for (int i = 0; i < message.length; i += blockSize)
			cipher.processBlock(message, i, message, i);

		// Read in the state data from the processed array
		ByteArrayInputStream bin = new ByteArrayInputStream(message);
		readBCUtil(bin);

		// Overwrite the file with the state of the loaded engine
		saveBCUtil(bcUtilFile, passwordRandom);
	}
	/**
	 * Plain layout is the length-prefixed private key, then the length-prefixed public key,
	 * zero-padded to a multiple of blockSize so every processBlock call gets a full block. Only
	 * modulus and exponent are stored for each key.
	 */
	public void saveServerRsaKeys(AsymmetricCipherKeyPair rsakeys, File keysFile, byte[] passwordRandom) throws IOException
	{
		RSAKeyParameters privKey = (RSAKeyParameters) rsakeys.getPrivate();
		RSAKeyParameters pubKey = (RSAKeyParameters) rsakeys.getPublic();

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] privDat = serialiseKey(privKey);
		byte[] pubDat = serialiseKey(pubKey);
		dout.writeInt(privDat.length);
		dout.write(privDat);
		dout.writeInt(pubDat.length);
		dout.write(pubDat);
		dout.flush();
		while (bout.size() % blockSize != 0)
			dout.write(0);
		dout.flush();

		byte[] message = bout.toByteArray();

		// Encrypt the array with the given password
		BlockCipher cipher = getCipherForRandom(true, passwordRandom);
		for (int i = 0; i < message.length; i += blockSize)
			cipher.processBlock(message, i, message, i);

		// Write the array down to disk
		FileOutputStream fout = new FileOutputStream(keysFile);
		try
		{
			dout = new DataOutputStream(fout);
			dout.writeInt(message.length);
			dout.write(message);
		}
		finally
		{
			fout.close();
		}
	}
	/**
	 * The trailing zero padding from saveServerRsaKeys is ignored, because reading stops after the
	 * public key. The returned private key carries only the modulus and private exponent.
	 */
	public AsymmetricCipherKeyPair loadServerRsaKeys(File keysFile, byte[] passwordRandom) throws IOException
	{
		// Read the array down from disk
		FileInputStream fin = new FileInputStream(keysFile);
		byte[] message;
		try
		{
			DataInputStream dfin = new DataInputStream(fin);
			message = new byte[dfin.readInt()];
			dfin.readFully(message);
			System.out.println("[BCUtil] Server keystore " + message.length);
		}
		finally
		{
			fin.close();
		}

		// Decrypt the array with the given password
		BlockCipher cipher = getCipherForRandom(true, passwordRandom);
		for (int i = 0; i < message.length; i += blockSize)
			cipher.processBlock(message, i, message, i);

		ByteArrayInputStream bin = new ByteArrayInputStream(message);
		DataInputStream din = new DataInputStream(bin);
		byte[] privDat = new byte[din.readInt()];
		System.out.println("[BCUtil] Private key blen " + privDat.length);
		din.readFully(privDat);
		byte[] pubDat = new byte[din.readInt()];
		System.out.println("[BCUtil] Private key blen " + pubDat.length);
		din.readFully(pubDat);

		RSAKeyParameters privKey, pubKey;
		privKey = deserialiseKey(true, privDat);
		pubKey = deserialiseKey(false, pubDat);

		return new AsymmetricCipherKeyPair(pubKey, privKey);
	}
	////////////// FILE FORMAT

	////////////// AUTH

	public void setServerRsaKeyPair(AsymmetricCipherKeyPair rsakeys, byte[] recoveryKey)
	{
		// Server side: handshake sends the public half of this pair and decrypts the premaster
		// with the private half. recoveryKey feeds buildClientRecoveryKeyFrom.
		serverRsaKeys = rsakeys;
		serverGlobalRecoveryKey = recoveryKey;
	}
	public void setClientRsaKeyPairHashNoRecovery(String hash)
	{
		setClientRsaKeyPairHash(hash, null, null);
	}
	/**
	 * With a null hash, handshake accepts any server key. Recovery is attempted only when both
	 * uniqueID and recoveryKey are non-null.
	 */
	public void setClientRsaKeyPairHash(String hash, String uniqueID, String recoveryKey)
	{
		clientPublicKeyAuthHash = hash;
		clientRecoveryUniqueID = uniqueID;
		clientRecoveryUniqueKey = recoveryKey;
	}

	/**
	 * Example: for ID "abc" this hashes the UTF-8 bytes of "PLAIN:[abc]SECRET:[<hex of global
	 * key>]" with getSha256Sha3HashOf, giving 64 bytes and so a 128-character hex string. Recovery
	 * works only if the client holds that same string as clientRecoveryUniqueKey. Returns null
	 * when no global key is set.
	 */
	public String buildClientRecoveryKeyFrom(String uniqueID) throws IOException
	{
		if (serverGlobalRecoveryKey == null) return null;

		String s = "PLAIN:[" + uniqueID + "]SECRET:[" + HexData.byteArrayToHexString(serverGlobalRecoveryKey) + "]";
		byte[] dat = s.getBytes("UTF8");

		String hexKey = HexData.byteArrayToHexString(getSha256Sha3HashOf(dat));

		if (DEBUG) System.out.println("[BCUtil] Built client recovery key for " + uniqueID);

		return hexKey;
	}

	/**
	 * True once keys are in place from handshake, readBCUtil or initFromSecret.
	 */
	public boolean canSendSecureData()
	{
		return handshakeComplete;
	}

	public static String getHashOfRsaPublicKey(AsymmetricCipherKeyPair keys)
	{
		RSAKeyParameters publicKey = (RSAKeyParameters) keys.getPublic();

		return getHashOfRsaPublicKey(publicKey);
	}

	/**
	 * Reads the serialiseKey layout: an int length and two's-complement bytes for the modulus,
	 * then the same for the exponent. The signed BigInteger constructor matches toByteArray, so
	 * values round-trip unchanged.
	 */
	private static RSAKeyParameters deserialiseKey(boolean isPrivate, byte[] dat) throws IOException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		DataInputStream din = new DataInputStream(bin);

		BigInteger modulus, exponent;

		int len = din.readInt();
		byte[] tmp = new byte[len];
		din.readFully(tmp);
		modulus = new BigInteger(tmp);

		int len1 = din.readInt();
		byte[] tmp1 = new byte[len1];
		din.readFully(tmp1);
		exponent = new BigInteger(tmp1);

		RSAKeyParameters ret = new RSAKeyParameters(isPrivate, modulus, exponent);

		return ret;
	}

	/**
	 * toByteArray keeps a sign byte. A 4096-bit modulus has its top bit set, so it is written as
	 * 513 bytes: a leading zero plus 512.
	 */
	private static byte[] serialiseKey(RSAKeyParameters key) throws IOException
	{
		// Writes the modulus and exponent
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		byte[] dat = key.getModulus().toByteArray();
		dout.writeInt(dat.length);
		dout.write(dat);

		byte[] dat1 = key.getExponent().toByteArray();
		dout.writeInt(dat1.length);
		dout.write(dat1);
		dout.flush();

		return bout.toByteArray();
	}

	/**
	 * Packs the first 8 bytes of SHA-256 into a big-endian long. A digest starting 01 02 03 04 05
	 * 06 07 08 gives 0x0102030405060708, and masking with 0xFF stops negative bytes from
	 * sign-extending.
	 */
	public static long getPartialSha256of(byte[] dat)
	{
		byte[] tmp = getSha256of(dat);
		return ((long) tmp[0] & 0xFF) << 56 | ((long) tmp[1] & 0xFF) << 48 | ((long) tmp[2] & 0xFF) << 40 | ((long) tmp[3] & 0xFF) << 32 | ((long) tmp[4] & 0xFF) << 24 | ((long) tmp[5] & 0xFF) << 16 | ((long) tmp[6] & 0xFF) << 8 | ((long) tmp[7] & 0xFF);
	}

	public static byte[] getSha256of(byte[] dat)
	{
		Digest digest1 = new SHA256Digest();

		for (int i = 0; i < dat.length; i++)
			digest1.update(dat[i]);

		byte[] ret1 = new byte[digest1.getDigestSize()];
		digest1.doFinal(ret1, 0);
		return ret1;
	}

	public static byte[] getSha3of(byte[] dat)
	{
		Digest digest1 = new SHA3Digest();

		for (int i = 0; i < dat.length; i++)
			digest1.update(dat[i]);

		byte[] ret1 = new byte[digest1.getDigestSize()];
		digest1.doFinal(ret1, 0);
		return ret1;
	}

	/**
	 * Returns the same 64 bytes as getSha256Sha3HashOf.
	 */
	public static byte[] getSigHashOf(byte[] dat)
	{
		return getSha256Sha3HashOf(dat);
	}

	/**
	 * Output is 64 bytes: SHA-256 of the input followed by SHA3-256 of the same input. The size
	 * check guards the equal halves this layout assumes.
	 */
	public static byte[] getSha256Sha3HashOf(byte[] dat)
	{
		Digest digest1 = new SHA256Digest();
		Digest digest2 = new SHA3Digest(256);

		if (digest1.getDigestSize() != digest2.getDigestSize())
			throw new Error("Paired digests do not match (size)");

		for (int i = 0; i < dat.length; i++)
		{
			digest1.update(dat[i]);
			digest2.update(dat[i]);
		}

		byte[] ret1 = new byte[digest1.getDigestSize()];
		digest1.doFinal(ret1, 0);
		byte[] ret2 = new byte[digest2.getDigestSize()];
		digest2.doFinal(ret2, 0);

		byte[] tmp = new byte[ret1.length + ret2.length];
		System.arraycopy(ret1, 0, tmp, 0, ret1.length);
		System.arraycopy(ret2, 0, tmp, ret1.length, ret2.length);

		return tmp;
	}

	public static RSAKeyParameters getPrivateKey(AsymmetricCipherKeyPair rsakeys)
	{
		RSAKeyParameters privKey = (RSAKeyParameters) rsakeys.getPrivate();
		return privKey;
	}

	public static RSAKeyParameters getPublicKey(AsymmetricCipherKeyPair rsakeys)
	{
		RSAKeyParameters pubKey = (RSAKeyParameters) rsakeys.getPublic();
		return pubKey;
	}

	/**
	 * Signs with RSA-PSS, a 64-byte salt and a MultiDigest of SHA-256 and SHA3-256.
	 * verifySignature must use the same digest pair and salt length, or every signature fails to
	 * verify. Any failure is rethrown as an IOException with the cause attached.
	 */
	public static byte[] createSignature(byte[] data, RSAKeyParameters privateKey) throws IOException
	{
		try
		{
			Digest d1, d2;
			d1 = new SHA256Digest();
			d2 = new SHA3Digest(256);
			Digest md = new MultiDigest(d1, d2);
			int saltLen = 64;
			PSSSigner signer = new PSSSigner(new RSABlindedEngine(), md, saltLen);
			signer.init(true, privateKey);
			signer.update(data, 0, data.length);
			byte[] sig = signer.generateSignature();
			return sig;
		}
		catch (Exception x)
		{
			IOException t = new IOException("Unable to sign file");
			t.initCause(x);
			throw t;
		}
	}

	/**
	 * Returns false both for a bad signature and for any exception during setup or verification,
	 * so callers cannot tell a malformed key from a non-matching signature.
	 */
	public static boolean verifySignature(byte[] data, byte[] sig, RSAKeyParameters publicKey)
	{
		try
		{
			Digest d1, d2;
			d1 = new SHA256Digest();
			d2 = new SHA3Digest(256);
			Digest md = new MultiDigest(d1, d2);
			int saltLen = 64;
			PSSSigner signer = new PSSSigner(new RSABlindedEngine(), md, saltLen);
			signer.init(false, publicKey);
			signer.update(data, 0, data.length);
			return signer.verifySignature(sig);
		}
		catch (Exception x)
		{
		}
		return false;
	}

	/**
	 * Parses the "exponent/modulus" form produced by getHexOfRsaKey. The exponent comes first in
	 * the string, the reverse of the constructor's argument order. A string without "/" throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static RSAKeyParameters getPublicKeyFromHex(String hex)
	{
		String[] hexes = hex.split("/");
		byte[] exp = HexData.hexStringToByteArray(hexes[0]);
		byte[] mod = HexData.hexStringToByteArray(hexes[1]);

		RSAKeyParameters rsaKey = new RSAKeyParameters(false, new BigInteger(mod), new BigInteger(exp));

		return rsaKey;
	}

	public static String getPublicKeyToHex(AsymmetricCipherKeyPair keys)
	{
		RSAKeyParameters publicKey = (RSAKeyParameters) keys.getPublic();

		return getHexOfRsaKey(publicKey);
	}

	public static String getSignatureToHex(byte[] sig)
	{
		return HexData.byteArrayToHexString(sig);
	}

	public static byte[] getSignatureFromHex(String hex)
	{
		return HexData.hexStringToByteArray(hex);
	}

	public static String getHexOfRsaKey(RSAKeyParameters publicKey)
	{
		// Exponent and modulus as hex, separated by "/"
		byte[] exp = publicKey.getExponent().toByteArray();
		byte[] mod = publicKey.getModulus().toByteArray();

		return HexData.byteArrayToHexString(exp) + "/" + HexData.byteArrayToHexString(mod);
	}

	/**
	 * Encodes the key as X.509 SubjectPublicKeyInfo in DER, then hex. Unlike getHexOfRsaKey, this
	 * is a standard form that other tools can parse.
	 */
	public static String getHexOfDEREncodedRSAKey(RSAKeyParameters publicKey) throws IOException
	{
		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(publicKey);
		byte[] serializedPublicBytes = publicKeyInfo.toASN1Primitive().getEncoded("DER");

		return HexData.byteArrayToHexString(serializedPublicBytes);
	}

	/**
	 * Feeds the exponent bytes and then the modulus bytes into SHA-512 cut to 32 bytes and into
	 * SHA3-256, and prints both as unsigned hex. %x drops leading zeros, so a digest starting 0x0a
	 * contributes "a" and the string can be shorter than 128 characters. Both sides of a
	 * comparison must use this same method.
	 */
	public static String getHashOfRsaPublicKey(RSAKeyParameters publicKey)
	{
		Digest digest1 = new ShortenedDigest(new SHA512Digest(), 32);
		Digest digest2 = new SHA3Digest(256);
		byte[] b1 = publicKey.getExponent().toByteArray();
		byte[] b2 = publicKey.getModulus().toByteArray();

		if (digest1.getDigestSize() != digest2.getDigestSize())
			throw new Error("Paired digests do not match (size)");

		for (int i = 0; i < b1.length; i++)
		{
			digest1.update(b1[i]);
			digest2.update(b1[i]);
		}
		for (int i = 0; i < b2.length; i++)
		{
			digest1.update(b2[i]);
			digest2.update(b2[i]);
		}

		byte[] ret1 = new byte[digest1.getDigestSize()];
		digest1.doFinal(ret1, 0);
		byte[] ret2 = new byte[digest2.getDigestSize()];
		digest2.doFinal(ret2, 0);

		return String.format("%x%x", new BigInteger(1, ret1), new BigInteger(1, ret2));
	}

	public static long getNextAbsID()
	{
		return Math.abs(getSecureRandom().nextLong());
	}

	// Shared instance, created on first use
	public static SecureRandom getSecureRandom()
	{
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();
		}
		return sr;
	}

	/**
	 * Holds sr_LOCK for the whole generation, so other users of the shared random wait. The public
	 * exponent is 65537 and 80 is the prime certainty.
	 */
	public static AsymmetricCipherKeyPair generateRsaKeyPair()
	{
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();

			RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
			generator.init(new RSAKeyGenerationParameters(new BigInteger("10001", 16), sr, RSA_BITS, 80));

			return generator.generateKeyPair();
		}
	}

	////////////// KEY EXCHANGE HANDSHAKE

	public void handshake(InputStream in, OutputStream out, boolean client, BCUtilHandshakeMessenger msg) throws IOException
	{
		// Cleared at the start so a value left over from an earlier handshake on this instance is
		// not reported.
		failedDuringRsaCheck = false;

		DataOutputStream dout = new DataOutputStream(out);
		DataInputStream din = new DataInputStream(in);

		// Both sides send the version before reading the peer's, so neither blocks waiting for the
		// other.
		dout.writeInt(protocolVersion);
		dout.flush();

		///////// Write
		long T = System.currentTimeMillis();
		// The messenger hooks mark turn boundaries for transports that need explicit send and
		// receive steps. With msg null, the streams are used directly.
		if (client && msg != null) msg.clientSendAndReceive();
		if (DEBUG_TIMING)
		{
			T = System.currentTimeMillis() - T;
			System.out.println("[BCUtil] Client get pubkey took " + T + "ms");
		}
		/////// Pong
		T = System.currentTimeMillis();
		if (!client && msg != null) msg.serverReceive();
		if (DEBUG_TIMING)
		{
			T = System.currentTimeMillis() - T;
			System.out.println("[BCUtil] Server get protocol took " + T + "ms");
		}

		///////// Write & read
		int protocol = din.readInt();
		if (protocol != protocolVersion) throw new IOException("Not a BCUtil connection");

		long t = System.currentTimeMillis();

		if (DEBUG) System.out.println("[BCUtil] New connection - RSA-4096 / AES-256 / SIC / SHA-512");

		// 96 bytes with blockSize 16: six slices giving the IV, key and MAC key for each
		// direction.
		byte[] premaster = new byte[3 * 2 * blockSize];

		T = System.currentTimeMillis();
		synchronized (sr_LOCK)
		{
			if (sr == null) sr = new SecureRandom();
			sr.nextBytes(premaster);
		}
		if (DEBUG_TIMING)
		{
			T = System.currentTimeMillis() - T;
			System.out.println("[BCUtil] Premaster took " + T + "ms");
		}

		if (DEBUG) System.out.println("[BCUtil] Generated random");

		// Both byte[] at this point
		byte[] remoteRandom = new byte[premaster.length];

		// The client fills remoteRandom with the server's raw random, and the server fills it with
		// the client's RSA-decrypted random.
		if (client)
		{
			int pklen = din.readInt();
			byte[] pkdat = new byte[pklen];
			din.readFully(pkdat);
			RSAKeyParameters serverPublicKey = deserialiseKey(false, pkdat);

			if (DEBUG) System.out.println("[BCUtil] Client read public key " + serverPublicKey.getModulus() + " / " + serverPublicKey.getExponent());

			boolean publicKeyIsValid;

			String receivedKeyHash = getHashOfRsaPublicKey(serverPublicKey);
			savedPublicKeyAuthHash = receivedKeyHash;

			// With no stored hash, any key is accepted, and savedPublicKeyAuthHash lets the caller
			// pin it afterwards.
			if (clientPublicKeyAuthHash != null) publicKeyIsValid = clientPublicKeyAuthHash.equals(receivedKeyHash);
			else
			{
				// Log new key so someone can choose to save it for future
				// auth
				publicKeyIsValid = receivedKeyHash.equals(receivedKeyHash);
			}

			if (!publicKeyIsValid)
			{
				if (DEBUG) System.out.println("[BCUtil] Public key is not valid, authenticity is questionable");

				boolean recoveredOK = false;
				if (DEBUG) System.out.println("[BCUtil] Client recovery: " + clientRecoveryUniqueID);
				// Public key is not valid but maybe the file key is OK
				if ((clientRecoveryUniqueKey != null) && (clientRecoveryUniqueID != null))
				{
					// The -99 marker takes the place of the encrypted premaster length, so the
					// server branches into recovery before reading a premaster.
					if (DEBUG) System.out.println("[BCUtil] RSA pubkey hash is wrong but we may be able to recover");

					// Tell the server what we need it to do
					// Server can treat this as part of the premaster now
					dout.writeInt(-99);

					// Four random longs form the challenge. The expected reply repeats that value
					// twice inside a fixed wrapper, which only a server able to decrypt the
					// challenge with the matching per-client key can build.
					String random = sr.nextLong() + "" + sr.nextLong() + "" + sr.nextLong() + "" + sr.nextLong();
					// Encrypt our random as a recovery challenge
					String challenge = "Recover1:" + random;
					String expectedResponse = "PleaseRecover1:[" + random + "]PleaseRecover1:[" + random + "]";

					if (DEBUG) System.out.println("[BCUtil] Sending challenge: " + challenge);
					if (DEBUG) System.out.println("[BCUtil] Expecting response: " + expectedResponse);

					byte[] challengeEnc = clientEncryptRecovery(challenge.getBytes("UTF8"));

					dout.writeUTF(clientRecoveryUniqueID);
					dout.writeUTF(Base64.byteArrayToBase64(challengeEnc));

					if (client && msg != null) msg.clientSendAndReceive();

					byte[] responseEnc = Base64.base64ToByteArray(din.readUTF());
					// If the server used a different key, unwrap throws on the HMAC check, and
					// that IOException propagates before the string comparison is reached.
					String response = new String(clientDecryptRecovery(responseEnc), "UTF8");

					if (DEBUG) System.out.println("[BCUtil] Received (challenge) response: " + response);

					if (response.equals(expectedResponse))
					{
						recoveredOK = true;
					}
					else
					{
						if (DEBUG) System.out.println("[BCUtil] Recovery FAILED, response did not match expected");
					}
				}
				else
				{
					if (DEBUG) System.out.println("[BCUtil] RSA pubkey hash is wrong and we may not recover");
				}

				if (!recoveredOK)
					throw new IOException("Unable to verify server authenticity");

				if (DEBUG) System.out.println("[BCUtil] Recovery OK, new pubkey hash is: " + receivedKeyHash);
			}
			else
			{
				if (DEBUG) System.out.println("[BCUtil] Server hash is correct, " + receivedKeyHash + " == " + clientPublicKeyAuthHash);
			}

			if (DEBUG) System.out.println("[BCUtil] Client RSA encrypting premaster:");
			if (DEBUG) print(premaster);
			T = System.currentTimeMillis();
			// Encrypts with OAEP under the server's public key. 96 bytes is well within what OAEP
			// allows for a 4096-bit key, and the result is sent with an int length prefix.
			OAEPEncoding encoding = new OAEPEncoding(new RSABlindedEngine());
			encoding.init(true, new ParametersWithRandom(serverPublicKey, sr));
			try
			{
				byte[] encPremaster = encoding.processBlock(premaster, 0, premaster.length);
				if (DEBUG_TIMING)
				{
					T = System.currentTimeMillis() - T;
					System.out.println("[BCUtil] Client encrypt premaster took " + T + "ms");
				}
				if (DEBUG) System.out.println("[BCUtil] Client writing encrypted premaster:");
				if (DEBUG) print(encPremaster);
				dout.writeInt(encPremaster.length);
				dout.write(encPremaster);
				dout.flush();
			}
			catch (InvalidCipherTextException x)
			{
				throw new IOException(x + "");
			}

			if (msg != null) msg.clientSendAndReceive();

			// The server's random arrives unencrypted and is exactly premaster.length bytes long.
			din.readFully(remoteRandom);
			if (DEBUG) System.out.println("[BCUtil] Client got server random");
		}
		else
		{
			// Requires setServerRsaKeyPair to have been called first; a null pair throws here.
			RSAKeyParameters myPublicKey = (RSAKeyParameters) serverRsaKeys.getPublic();

			if (DEBUG)
				System.out.println("[BCUtil] Server writing public key " + myPublicKey.getModulus() + " / " + myPublicKey.getExponent());
			byte[] publicKeys = serialiseKey(myPublicKey);
			dout.writeInt(publicKeys.length);
			dout.write(publicKeys);
			dout.flush();
			T = System.currentTimeMillis();
			if (msg != null) msg.serverRespond();
			// Stays true through recovery handling, so an exception in that window leaves it set
			// for didClientFailDuringPubkeyCheck.
			failedDuringRsaCheck = true;
			if (msg != null) msg.serverReceive();
			if (DEBUG_TIMING)
			{
				T = System.currentTimeMillis() - T;
				System.out.println("[BCUtil] Server pubkey send, premaster receive took " + T + "ms");
			}

			int encPremasterLen = din.readInt();
			// -99 is the client's recovery marker. After the server answers, the real encrypted
			// premaster length is read next.
			if (encPremasterLen == -99)
			{
				// keys failed but we may be able to correct
				String clientID = din.readUTF();
				byte[] challengeEnc = Base64.base64ToByteArray(din.readUTF());
				String challenge = new String(serverDecryptRecovery(clientID, challengeEnc), "UTF8");

				if (DEBUG) System.out.println("[BCUtil] Server RSA keys did not match but received recovery challenge");

				String REC1 = "Recover1:";
				if (challenge.startsWith(REC1))
				{
					String random = challenge.substring(REC1.length());
					if (DEBUG) System.out.println("[BCUtil] Client ID is " + clientID);
					if (DEBUG) System.out.println("[BCUtil] Client recovery auth random is " + random);
					String response = "PleaseRecover1:[" + random + "]PleaseRecover1:[" + random + "]";
					if (DEBUG) System.out.println("[BCUtil] Response is " + response);

					String responseEnc = Base64.byteArrayToBase64(serverEncryptRecovery(clientID, response.getBytes("UTF8")));
					dout.writeUTF(responseEnc);
					if (msg != null) msg.serverRespond();
					if (msg != null) msg.serverReceive();
					encPremasterLen = din.readInt();
				}
			}
			failedDuringRsaCheck = false;

			if (DEBUG) System.out.println("[BCUtil] Server writing random");
			// The server's own random is sent in clear, after the recovery step and before the
			// encrypted client random is read, matching the client's read order.
			dout.write(premaster);
			dout.flush();

			if (msg != null) msg.serverRespond();

			if (DEBUG) System.out.println("[BCUtil] Server reading encrypted premaster:");
			byte[] encPremaster = new byte[encPremasterLen];
			din.readFully(encPremaster);
			if (DEBUG) print(encPremaster);
			if (DEBUG) System.out.println("[BCUtil] Server RSA decrypting premaster: ");

			T = System.currentTimeMillis();
			// The lock is static, so concurrent connections queue here for the RSA private-key
			// operation.
			synchronized (cpu_bound_LOCK)
			{
				if (DEBUG_TIMING)
				{
					T = System.currentTimeMillis() - T;
					System.out.println("[BCUtil] Server get CPU lock " + T + "ms");
				}
				OAEPEncoding encoding = new OAEPEncoding(new RSABlindedEngine());
				encoding.init(false, new ParametersWithRandom(serverRsaKeys.getPrivate(), sr));
				try
				{
					remoteRandom = encoding.processBlock(encPremaster, 0, encPremaster.length);
				}
				catch (InvalidCipherTextException x)
				{
					throw new IOException(x + "");
				}
			}
			if (DEBUG_TIMING)
			{
				T = System.currentTimeMillis() - T;
				System.out.println("[BCUtil] Server decrypting premaster (incl lock) " + T + "ms");
			}
			if (DEBUG) print(remoteRandom);
		}

		// Each side XORs its own random with the other's, so both end with the same 96 bytes.
		for (int i = 0; i < premaster.length; i++)
			premaster[i] ^= remoteRandom[i];
		if (DEBUG)
			if (client)
			{
				try
				{
					Thread.sleep(250);
				}
				catch (Exception x)
				{
				}

				if (DEBUG) System.out.println("[BCUtil] Client final premaster:");
				print(premaster);
			}
			else
			{
				if (DEBUG) System.out.println("[BCUtil] Server final premaster:");
				print(premaster);
			}

		// Worked split with blockSize 16: bytes 0–15 are the IV, 16–31 the key and 32–47 the MAC
		// key for client-to-server traffic, and 48–95 cover the other direction. The server
		// assigns the same slices to its receive side, so each sender's keys match the peer's
		// receiver.
		if (client)
		{
			System.arraycopy(premaster, 0, encIv, 0, encIv.length);
			System.arraycopy(premaster, blockSize, encKey, 0, encKey.length);
			System.arraycopy(premaster, blockSize * 2, encMac, 0, encMac.length);

			System.arraycopy(premaster, blockSize * 3, decIv, 0, decIv.length);
			System.arraycopy(premaster, blockSize * 4, decKey, 0, decKey.length);
			System.arraycopy(premaster, blockSize * 5, decMac, 0, decMac.length);
		}
		else
		{
			System.arraycopy(premaster, 0, decIv, 0, decIv.length);
			System.arraycopy(premaster, blockSize, decKey, 0, decKey.length);
			System.arraycopy(premaster, blockSize * 2, decMac, 0, decMac.length);

			System.arraycopy(premaster, blockSize * 3, encIv, 0, encIv.length);
			System.arraycopy(premaster, blockSize * 4, encKey, 0, encKey.length);
			System.arraycopy(premaster, blockSize * 5, encMac, 0, encMac.length);
		}

		T = System.currentTimeMillis();

		initCiphersFromKeys();

		if (DEBUG_TIMING)
		{
			T = System.currentTimeMillis() - T;
			System.out.println("[BCUtil] Init ciphers took " + T + "ms");
		}

		t = System.currentTimeMillis() - t;
		System.out.println("[BCUtil] Handshake complete, took " + t + "ms");

		// Debug exchange after the keys are ready: the client sends an image through wrap, and the
		// server writes what it unwraps to BCUtil.png. Failures are ignored.
		if (DEBUG_IMAGE)
		{
			if (client)
			{
				try
				{
					byte[] imagedat = DEBUG_IMAGE_DUMPER.createImage();
					wrap(imagedat, dout);
				}
				catch (Exception x)
				{
				}
			}
			else
			{
				try
				{
					byte[] data = unwrap(din);
					FileOutputStream fout = new FileOutputStream("BCUtil.png");
					fout.write(data);
					fout.close();
				}
				catch (Exception x)
				{
				}
			}
		}

		// A final turn so a messenger-driven transport completes the last exchange before the
		// channel is marked ready.
		if (client && msg != null) msg.clientSendAndReceive();

		if (!client)
		{
			if (msg != null) msg.serverReceive();
			if (msg != null) msg.serverRespond();
		}

		handshakeComplete = true;
	}

	/**
	 * The receive cipher takes its counter from each incoming frame, so only the send counter is
	 * randomised here. Clearing decNextCounter drops the replay floor left by any previous keys.
	 * Both HMACs use SHA-512 cut to macSize bytes.
	 */
	private void initCiphersFromKeys()
	{
		ParametersWithIV encKeyAndIV = new ParametersWithIV(new KeyParameter(encKey), encIv);
		encCipher = new SICBlockCipherDTLS(new AESFastEngine());
		encCipher.init(true, encKeyAndIV);
		KeyParameter encMacKey = (new KeyParameter(encMac));
		encHmac = new HMac(new ShortenedDigest(new SHA512Digest(), macSize));
		encHmac.init(encMacKey);

		ParametersWithIV decKeyAndIV = new ParametersWithIV(new KeyParameter(decKey), decIv);
		decCipher = new SICBlockCipherDTLS(new AESFastEngine());
		decCipher.init(false, decKeyAndIV);
		KeyParameter decMacKey = (new KeyParameter(decMac));
		decHmac = new HMac(new ShortenedDigest(new SHA512Digest(), macSize));
		decHmac.init(decMacKey);
		decNextCounter = null;

		randomiseCounter();
	}
	////////////// KEY EXCHANGE HANDSHAKE

	// Cached MAC and encoding buffers
	byte[] encMacBuf = new byte[macSize], decMacBuf = new byte[macSize],
			verMacBuf = new byte[macSize];
	ByteArrayOutputStream cachedBout;
	DataOutputStream cachedDout;
	/**
	 * Lazily creates one buffer pair per instance. It is synchronized so two first callers do not
	 * create separate pairs.
	 */
	private synchronized ByteArrayOutputStream getMyBout()
	{
		if (cachedBout == null)
		{
			cachedBout = new ByteArrayOutputStream();
			cachedDout = new DataOutputStream(cachedBout);
		}

		return cachedBout;
	}
	private synchronized DataOutputStream getMyDout()
	{
		if (cachedBout == null) getMyBout();
		return cachedDout;
	}

	/**
	 * Convenience form that returns the framed bytes of a single message.
	 */
	public byte[] wrap(byte[] data) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);

		wrap(data, dout);
		dout.flush();

		return bout.toByteArray();
	}

	/**
	 * Frame layout: the counter in plain (blockSize bytes), an int body length, then the encrypted
	 * body of MAC, plaintext length, plaintext and zero padding. Example: 10 bytes of data give
	 * 32+4+10 = 46, padded to 48, so 16+4+48 = 68 bytes are written. The counter is written before
	 * the body is encrypted, so the receiver can set its cipher to it before decrypting.
	 */
	public void wrap(byte[] data, DataOutputStream out) throws IOException
	{
		ByteArrayOutputStream encBout;
		DataOutputStream encDout;

		if (CACHE_ENCODING_BUFFERS)
		{
			encBout = getMyBout();
			encDout = getMyDout();
		}
		else
		{
			encBout = new ByteArrayOutputStream();
			encDout = new DataOutputStream(encBout);
		}

		// reset inside the lock clears the previous message from the cached buffer before this one
		// is built.
		synchronized (wrap_LOCK)
		{
			// Force reuse of buffer (clear for data reuse)
			encBout.reset();

			////////////// MAC up
			{
				// The MAC covers only the plaintext bytes, not the length or padding; the receiver
				// recomputes it over the length it reads.
				encHmac.update(data, 0, data.length);
				encHmac.doFinal(encMacBuf, 0);
				encDout.write(encMacBuf);

				// Embed plaintext length so recipient can do byte comparisons
				encDout.writeInt(data.length);
			}
			////////////// MAC up

			///////////// ENCODE up
			{
				encDout.write(data);

				// If I don't line up with block size make myself do so
				while (encBout.size() % blockSize != 0)
					encDout.write(0);
			}
			///////////// ENCODE up

			byte[] message = encBout.toByteArray();

			if (DEBUG)
				if (!handshakeComplete)
					DEBUG_IMAGE_DUMPER.dumpImg("BCUtil-Unencrypted.png", message);

			out.write(encCipher.getCounter());
			for (int i = 0; i < message.length; i += blockSize)
				encCipher.processBlock(message, i, message, i);

			// Send this message down the pipe
			out.writeInt(message.length);
			out.write(message);
			if (DEBUG)
				if (!handshakeComplete)
					DEBUG_IMAGE_DUMPER.dumpImg("BCUtil-Encrypted.png", message);
		}
	}

	public byte[] unwrap(byte[] dat) throws IOException
	{
		return unwrap(new DataInputStream(new ByteArrayInputStream(dat)));
	}

	public byte[] unwrap(DataInputStream in) throws IOException
	{
		// The frame is read before unwrap_LOCK is taken, so the lock orders only decryption and
		// MAC checking, not reads from in.
		byte[] counter = new byte[blockSize];
		in.readFully(counter);

		int msglen = in.readInt();

		// Receive the encrypted message
		byte[] message = new byte[msglen];
		in.readFully(message);

		// The replay check compares counters as unsigned numbers, and an equal counter is
		// accepted. If the floor is ...05, a frame starting at ...04 is rejected and one at ...05
		// is accepted.
		synchronized (unwrap_LOCK)
		{
			// A counter that does not move past the last accepted message is a replay
			if (decNextCounter != null && new BigInteger(1, counter).compareTo(new BigInteger(1, decNextCounter)) < 0)
				throw new IOException("Replayed message");
			decCipher.setCounter(counter);
			for (int i = 0; i < msglen; i += blockSize)
				decCipher.processBlock(message, i, message, i);

			ByteArrayInputStream bin = new ByteArrayInputStream(message);
			DataInputStream din = new DataInputStream(bin);

			////////////// MAC waterfall
			{
				din.readFully(decMacBuf);
				int plainlen = din.readInt();
				// plainlen is bounded by the body length only when the Switches flag is on.
				// Otherwise a negative or oversized value fails at array creation or in readFully.
				if (Switches.SH_1637_bcutilBadRecoveryKey)
					if (plainlen < 0 || plainlen > msglen)
						throw new IOException("Bad message size");

				byte[] plaintext = new byte[plainlen];
				din.readFully(plaintext);

				// Calculate MAC
				decHmac.update(plaintext, 0, plaintext.length);
				decHmac.doFinal(verMacBuf, 0);

				// A mismatch throws before decNextCounter moves, so a rejected frame does not
				// raise the replay floor.
				if (!Arrays.areEqual(decMacBuf, verMacBuf)) throw new IOException("HMAC ERROR");
				// The cipher's counter after this body becomes the minimum for the next frame.
				decNextCounter = decCipher.getCounter();

				if (SHOW_OVERHEAD)
				{
					// 65 is a fixed per-message overhead estimate. With 1000 plain bytes and 1065
					// counted, pc = 100/1000*1065 = 106.5, printed as +6%. Output appears at most
					// once every 5 seconds.
					plain += plaintext.length;
					encrypted += plaintext.length + 65;
					if (System.currentTimeMillis() > nextPrint)
					{
						double pc = plain;
						pc = 100 / pc * encrypted;
						System.out.println("[BCUtil] Est overhead: +" + ((int) (pc - 100)) + "% " + plain + " -> " + encrypted);
						nextPrint = System.currentTimeMillis() + 5000;
					}
				}

				return plaintext;
			}
			////////////// MAC waterfall
		}
	}

	// Counter after the last accepted message, null until one is accepted
	byte[] decNextCounter;

	long plain, encrypted;
	long nextPrint = System.currentTimeMillis() + 5000;

	/**
	 * Prints each byte as a signed decimal, tab-separated, six per line.
	 */
	public static void print(byte[] key)
	{
		for (int i = 0; i < key.length; i++)
		{
			System.out.print("\t" + key[i]);
			if ((1 + i) % 6 == 0) System.out.println();
		}
		System.out.println();
	}

	/**
	 * Iteration counts passed to PBKDF2 through the work parameter of initFromSecret.
	 */
	public static final int WORK_1s = 80000;
	public static final int WORK_50ms = 1 * 4000;
	public static final int WORK_10ms = 1 * 800;
	public static final int WORK_2ms = 200;
	public static final int WORK_0ms = 1;

	/**
	 * Rounds up to a multiple of 3 so the Base64 output has no padding: 16 requested becomes 18
	 * bytes and 24 characters.
	 */
	public static String generateBase64Salt(int numberOfBytes) throws UnsupportedEncodingException
	{
		int diff = numberOfBytes % 3;
		if (diff != 0) numberOfBytes += 3 - diff;
		byte[] randomBytes = new byte[numberOfBytes];
		BCUtil.getSecureRandom().nextBytes(randomBytes);
		return Base64.byteArrayToBase64(randomBytes);
	}

	/**
	 * Times one RSA key generation at RSA_BITS.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException
	{
		long T = System.currentTimeMillis();

		generateRsaKeyPair();

		T = System.currentTimeMillis() - T;
		System.out.println(T + "ms");
	}

	/**
	 * Each call derives a new key set with PBKDF2. The output is one wrap frame with a random
	 * counter, and decryptWithSecret needs the same salt, secret and work to read it.
	 */
	public static byte[] encryptWithSecret(byte[] data, String salt, String secret, int work) throws IOException
	{
		BCUtil bcu = new BCUtil();
		bcu.initFromSecret(salt, secret, work);
		return bcu.wrap(data);
	}
	public static byte[] decryptWithSecret(byte[] data, String salt, String secret, int work) throws IOException
	{
		BCUtil bcu = new BCUtil();
		bcu.initFromSecret(salt, secret, work);
		return bcu.unwrap(data);
	}
	/**
	 * Converts the salt string to its UTF-8 bytes before derivation.
	 */
	public void initFromSecret(String salt, String secret, int work)
	{
		initFromSecret(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(salt.toCharArray()), secret, work);
	}
	public void initFromSecret(byte[] salt, String secret, int work)
	{
		// Uses PBKDF2 with HMAC-SHA-512. With blockSize 16 this asks for a 128-bit MAC key and a
		// 128-bit key plus a 128-bit IV.
		PBEParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA512Digest());
		generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(secret.toCharArray()), salt, work);
		KeyParameter macparams = (KeyParameter) generator.generateDerivedMacParameters(blockSize * 8);
		ParametersWithIV keyparams = (ParametersWithIV) generator.generateDerivedParameters(blockSize * 8, blockSize * 8);

		if (DEBUG) System.out.println("[BCUtil] New setup from secret - PBKDF2 + SHA-512 / AES-256 / SIC / SHA-512");

		encIv = keyparams.getIV();
		encKey = ((KeyParameter) keyparams.getParameters()).getKey();
		encMac = macparams.getKey();

		// Copying the send keys into the receive arrays lets this instance, or another built from
		// the same secret, unwrap what it wraps.
		System.arraycopy(encIv, 0, decIv, 0, decIv.length);
		System.arraycopy(encKey, 0, decKey, 0, decKey.length);
		System.arraycopy(encMac, 0, decMac, 0, decMac.length);

		initCiphersFromKeys();

		randomiseCounter();

		handshakeComplete = true;
	}

}
