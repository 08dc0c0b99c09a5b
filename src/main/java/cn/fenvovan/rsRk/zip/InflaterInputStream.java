/*
 * Pulls inflated bytes from an Inflater that the caller feeds with setInput. read never takes
 * bytes from in, which is held only so close can release it.
 */
package cn.fenvovan.rsRk.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.microedition.io.Connector;

/**
 * in is the raw zip data; inf inflates the entry data that ZipInputStream sets as its input.
 */
public class InflaterInputStream
{
	protected InputStream in;
	protected Inflater inf;

	/**
	 * 从文件URL读入
	 */
	public InflaterInputStream(String sf, Inflater inf)
	{
		try
		{
			in = Connector.openInputStream(sf);
		}catch(IOException e)
		{
			// A failed open is rethrown unchecked, carrying the IOException text.
			throw new IllegalArgumentException(e.toString());
		}
		this.inf = inf;
	}

	public InflaterInputStream(InputStream in, Inflater inf)
	{
		this.in = in;
		this.inf = inf;
	}

	/**
	 * 解压数据，输入结束时返回-1
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		try
		{
			int n = inf.inflate(b, off, len);
			// Zero bytes while finished or starved of input counts as end of data, so the feeder
			// must call setInput before reading on.
			if(n == 0 && (inf.finished() || inf.needsInput()))
				return -1;
			return n;
		}catch(DataFormatException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public void close() throws IOException
	{
		in.close();
	}
}
