package bcutil;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithIV;

// SIC (CTR) mode over a block cipher, with a counter that can be read and set,
// so each message can carry the counter it was encrypted from (as DTLS records do)
public class SICBlockCipherDTLS implements BlockCipher
{
	BlockCipher cipher;
	int blockSize;
	byte[] iv, counter, counterOut;

	public SICBlockCipherDTLS(BlockCipher cipher)
	{
		this.cipher = cipher;
		blockSize = cipher.getBlockSize();
		iv = new byte[blockSize];
		counter = new byte[blockSize];
		counterOut = new byte[blockSize];
	}

	public void init(boolean forEncryption, CipherParameters params)
	{
		// CTR encrypts and decrypts alike: the underlying cipher always encrypts
		ParametersWithIV ivParams = (ParametersWithIV) params;
		byte[] newIv = ivParams.getIV();
		System.arraycopy(newIv, 0, iv, 0, iv.length);
		cipher.init(true, ivParams.getParameters());
		reset();
	}

	public String getAlgorithmName()
	{
		return cipher.getAlgorithmName() + "/SIC";
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		cipher.processBlock(counter, 0, counterOut, 0);
		for (int i = 0; i < blockSize; i++)
			out[outOff + i] = (byte) (in[inOff + i] ^ counterOut[i]);

		// Big-endian increment of the whole block
		for (int i = blockSize - 1; i >= 0; i--)
			if (++counter[i] != 0) break;

		return blockSize;
	}

	// The counter the next block will be processed with
	public byte[] getCounter()
	{
		return counter.clone();
	}

	public void setCounter(byte[] c)
	{
		System.arraycopy(c, 0, counter, 0, blockSize);
	}

	public void reset()
	{
		System.arraycopy(iv, 0, counter, 0, blockSize);
		cipher.reset();
	}
}
