package utils.encryption.aes;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what is written with AES in CTR mode. A random IV goes out first, before the first bytes;
 * CTR turns every byte written into one cipher byte at once, so a flush gets everything written across.
 */
public class RijndaelEncryptionStream extends OutputStream {
	private final OutputStream out;
	private final byte[] key;
	private Cipher cipher;

	public RijndaelEncryptionStream(OutputStream out, byte[] key) {
		this.out = out;
		this.key = key;
	}

	public synchronized void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (cipher == null) {
			byte[] iv = Rijndael.randomIV();
			try {
				cipher = Rijndael.ctr(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), iv);
			} catch (GeneralSecurityException x) {
				throw new IOException(x);
			}
			out.write(iv);
		}
		byte[] enc = cipher.update(b, off, len);
		if (enc != null) out.write(enc);
	}

	public synchronized void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
