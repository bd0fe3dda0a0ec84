package bcutil;

import org.bouncycastle.crypto.Digest;

// Two digests fed the same data; the output is the first result followed by the second
public class MultiDigest implements Digest
{
	Digest d1, d2;

	public MultiDigest(Digest d1, Digest d2)
	{
		this.d1 = d1;
		this.d2 = d2;
	}

	public String getAlgorithmName()
	{
		return d1.getAlgorithmName() + "+" + d2.getAlgorithmName();
	}

	public int getDigestSize()
	{
		return d1.getDigestSize() + d2.getDigestSize();
	}

	public void update(byte in)
	{
		d1.update(in);
		d2.update(in);
	}

	public void update(byte[] in, int inOff, int len)
	{
		d1.update(in, inOff, len);
		d2.update(in, inOff, len);
	}

	public int doFinal(byte[] out, int outOff)
	{
		int n = d1.doFinal(out, outOff);
		return n + d2.doFinal(out, outOff + n);
	}

	public void reset()
	{
		d1.reset();
		d2.reset();
	}
}
