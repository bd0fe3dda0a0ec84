package utils.encryption.aes;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael) in CTR mode under a key made from a secret (the first 16 bytes of its SHA-256).
 * encryptCTR puts a random 16-byte IV in front of the cipher text, so decryptCTR needs only the bytes.
 */
public class Rijndael {
	static final int IV_LEN = 16;
	private static final SecureRandom RANDOM = new SecureRandom();
	private SecretKeySpec key;

	public void init(String secret) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8"));
			key = new SecretKeySpec(hash, 0, 16, "AES");
		} catch (Exception x) {
			throw new IllegalStateException(x);
		}
	}

	public byte[] encryptCTR(byte[] data, int off, int len) {
		byte[] iv = randomIV();
		byte[] ret = new byte[IV_LEN + len];
		System.arraycopy(iv, 0, ret, 0, IV_LEN);
		try {
			ctr(Cipher.ENCRYPT_MODE, key, iv).doFinal(data, off, len, ret, IV_LEN);
		} catch (GeneralSecurityException x) {
			throw new IllegalStateException(x);
		}
		return ret;
	}

	/** Decrypts what encryptCTR returned, starting at off and running to the end of the array. */
	public byte[] decryptCTR(byte[] data, int off) {
		byte[] iv = new byte[IV_LEN];
		System.arraycopy(data, off, iv, 0, IV_LEN);
		try {
			return ctr(Cipher.DECRYPT_MODE, key, iv).doFinal(data, off + IV_LEN, data.length - off - IV_LEN);
		} catch (GeneralSecurityException x) {
			throw new IllegalStateException(x);
		}
	}

	static Cipher ctr(int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(mode, key, new IvParameterSpec(iv));
		return c;
	}

	static byte[] randomIV() {
		byte[] iv = new byte[IV_LEN];
		RANDOM.nextBytes(iv);
		return iv;
	}
}
