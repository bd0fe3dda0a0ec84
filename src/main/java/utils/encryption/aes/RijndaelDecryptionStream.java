/*
 * Decrypts in place as it is read, building the cipher lazily, so the 16 IV bytes are consumed
 * only when the first read happens.
 */
package utils.encryption.aes;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts what a RijndaelEncryptionStream wrote: reads its IV at the first read, then AES-CTR decrypts as bytes arrive. */
public class RijndaelDecryptionStream extends InputStream {
	private final InputStream in;
	private final byte[] key;
	private Cipher cipher;

	public RijndaelDecryptionStream(InputStream in, byte[] key) {
		this.in = in;
		this.key = key;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n == -1 ? -1 : (b[0] & 0xff);
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		try {
			if (cipher == null) {
				byte[] iv = new byte[Rijndael.IV_LEN];
				// readFully waits for all 16 IV bytes; a stream ending sooner throws EOFException,
				// and a key length AES rejects comes back as an IOException.
				new DataInputStream(in).readFully(iv);
				cipher = Rijndael.ctr(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
			}
			int n = in.read(b, off, len);
			// Decrypted over the same array range; an end-of-stream -1 or a zero count passes
			// through untouched.
			if (n > 0) cipher.update(b, off, n, b, off);
			return n;
		} catch (GeneralSecurityException x) {
			throw new IOException(x);
		}
	}

	public void close() throws IOException {
		in.close();
	}
}
