/*
 * Compresses a byte array into raw deflate data, without a zlib header or checksum. The
 * compression level and buffer size come from static fields, so a value set through either setter
 * applies to every later call on any instance.
 */
package cn.fenvovan.rsRk.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;

public class BytesDeflater{
	private static int level = 9;
	private static int bufSize = 10240;
	/**
	 * 字节压缩
	 * @param bt 待压缩的字节
	 * @return 压缩后的字节
	 * @throws IOException
	 */
	public static byte[] deflateBytes(byte[] bt) throws IOException
	{
		// The true flag makes the output headerless raw deflate, the form that the Inflater(true)
		// in ZipInputStream expects.
		Deflater def = new Deflater(level, true);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dfos =  new DeflaterOutputStream(new BufDataOutputStream(bos), def);
		try
		{
			dfos.setBufsize(bufSize);
			dfos.write(bt, 0, bt.length);
			dfos.close();
		}catch(Exception e)
		{
			throw new IOException("Byte array failure");
		}
		return bos.toByteArray();
	}
	
	public void setLevel(int lvl)
	{
		level = lvl;
	}
	
	public void setBufsize(int bsz)
	{
		bufSize = bsz;
	}
}
