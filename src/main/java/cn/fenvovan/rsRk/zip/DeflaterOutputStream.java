/*
 * Deflating stream whose output buffer size can be set: setBufsize swaps in a fresh bsz-byte
 * buffer, which limits each chunk written to out.
 */
package cn.fenvovan.rsRk.zip;

import java.io.OutputStream;
import java.util.zip.Deflater;

public class DeflaterOutputStream extends java.util.zip.DeflaterOutputStream
{
	public DeflaterOutputStream(OutputStream out, Deflater def)
	{
		super(out, def);
	}

	public void setBufsize(int bsz)
	{
		buf = new byte[bsz];
	}
}
