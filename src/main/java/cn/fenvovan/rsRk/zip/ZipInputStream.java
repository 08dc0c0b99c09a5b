/*
 * Reads zip entries one after another from a stream by parsing each local file header. Bytes are
 * taken from a growing window buffer, buf, whose last rlen bytes are still unread. getNextEntry
 * loads the whole compressed body of an entry into bcin and, for deflate, hands it to the
 * inflater. read then inflates it and checks the totals and CRC once the data ends. A null crc
 * marks the stream as closed.
 */
package cn.fenvovan.rsRk.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

public class ZipInputStream extends InflaterInputStream 
{
	private CRC32 crc = new CRC32();
	private ZipEntry entry = null;
	
	private int csize;		//当前条目流的压缩尺寸
	private int size;		//当前条目流的未压缩尺寸
	private int method;		//当前条目流的压缩方法
	private int flags;		//条目的定位标志
	protected byte[] bcin = null;//当前条目的压缩数据
	private int readSize = 10240;
	/**
	 * Unread bytes always sit at the end of buf, so the next byte to read is at buf.length - rlen.
	 */
	private int rlen = readSize;
	private byte[] buf = null;
	/**
	 * 从指定来源读入zip文件。
	 * @param sf 来源
	 */
	public ZipInputStream(String sf)
	{
		super(sf, new Inflater(true));
	}
	
	/**
	 * 从输入流中读入zip文件。
	 * @param in 输入流
	 */
	public ZipInputStream(InputStream in) {
		super(in, new Inflater(true));
	}

	public void setBufsize(int sz)
	{
		// Takes effect only the next time readData or the descriptor search allocates or grows
		// buf.
		readSize = sz;
	}	
		/** Reads an integer in Intel byte order */
	private int readInt() throws IOException {
		byte[] b = readData(4);
		// Little-endian, so the bytes 50 4B 03 04 give 0x04034b50, the local header signature.
		return (b[0] & 0xff) +
				((b[1] & 0xff) << 8) +
				((b[2] & 0xff) << 16) +
				(b[3] << 24);
	}

	/** Reads an unsigned short in Intel byte order */
	private int readShort() throws IOException {
		byte[] b = readData(2);
		return (b[0] & 0xff) +
				((b[1] & 0xff) << 8);
	}
	
	private byte[] readData(int blen) throws IOException
	{
		byte[] b;
		
		if(blen < 0)
			throw new IOException("Invalid data length: " + blen);
		
		if(buf == null)
		{
			buf = new byte[readSize];
			fillData(buf, 0);
			rlen = readSize;
		}
		
		int off = buf.length - rlen;
		
		if(rlen >= blen)
		{
			b = new byte[blen];
			System.arraycopy(buf, off, b, 0, blen);
			rlen -= blen;
		}else
		{
			// The unread tail is joined to a fresh block of readSize bytes and the read is
			// retried. With readSize 10240, rlen 3 and blen 4, this gives a 10243-byte buffer from
			// which the recursive call copies 4 bytes.
			byte[] btemp = new byte[readSize+rlen];
			System.arraycopy(buf, off, btemp, 0, rlen);
			if(fillData(btemp, rlen) == -1)
				throw new IOException("Unexpected end of zip data");
			buf = btemp;
			rlen = buf.length;
			b = readData(blen);
		}
		return b;
	}
	
	private int fillData(byte[] b, int off) throws IOException
	{
		if(b.length<off+readSize)
			throw new IOException("Algorithm Loopholes");
		int n = 0, r = 0;
		// Loops because one in.read may return fewer bytes than asked for. It yields -1 only when
		// the end is hit before any byte was read.
		while(n < readSize && (r = in.read(b, off + n, readSize - n)) != -1)
			n += r;
		return n == 0 ? r : n;
	}
	/**
	 * 读下一个zip zip条目，如果文件结束，返回null
	 */
	public ZipEntry getNextEntry() throws IOException {
		// Resets the CRC and the inflater left over from the previous entry.
		if (entry != null) 
			closeEntry();
		
		int header = readInt();
		
		// The central directory signature follows the last local entry, so reaching it ends
		// iteration.
		if (header == 0x02014b50)  	//文件结束
		{
			close();
			return null;
		}
		
		if (header != 0x04034b50)
			throw new IOException("Wrong header: \n" + Integer.toHexString(header));
		
		// Skips the "version needed" field.
		readShort();
		flags = readShort();
		method = readShort();
		
		int dostime = readInt();
		int crcc = readInt();
		csize = readInt();
		size = readInt();
		
		int nameLen = readShort();
		int extraLen = readShort();
		byte[] buffer = readData(nameLen);
		entry = new ZipEntry(null);
		entry.name = new String(buffer);
		entry.setMethod(method);
		entry.flag = flags;
		
		// Bit 3 means the CRC and sizes follow the data in a descriptor, so the header values are
		// used only when it is clear.
		if ((flags & 8) == 0) 
		{
			entry.crc = crcc;
			entry.compressedSize = csize;
			entry.size = size;
		}
		
		entry.dostime = dostime;
		if (extraLen > 0) 
		{
			byte[] extra = readData(extraLen);
			entry.setExtra(extra);
		}
		
		if((flags&8) != 0)
		{
			System.out.println("0x08 Flag");
			byte[] bres = new byte[]{0x50, 0x4b, 0x03, 0x04};
			byte[] bres2 = new byte[]{0x50, 0x4b, 0x01, 0x02};
			int off = buf.length - rlen;
			int oldrlen = rlen;
			int p = -1;
			int flag = 0;
			// Grows buf by readSize until the next local header signature appears after the data.
			// At end of input it falls back to the central directory signature.
			while((p=bytesFind(buf, off, bres)) == -1)
			{
				int len = buf.length;
				byte[] btemp = new byte[len+readSize];
				System.arraycopy(buf, 0, btemp, 0, len);
				flag = fillData(btemp, len);
				buf = btemp;
				oldrlen+=readSize;
				if(flag == -1)
				{
					System.out.println("in");
					break;
				}
			}
			if(flag == -1 && (p=bytesFind(buf, off, bres2)) == -1)
			{
				throw new IOException("Incomprehensif zip structure"+p);
			}else
			{
				if(p != -1)
				{
					// This sets the read position to p - 12, the CRC, compressed size and size
					// that end just before the found signature. rlen is then restored so the entry
					// data is read from its start.
					rlen = buf.length-p+12;
					entry.crc = crcc = readInt();
					entry.compressedSize = csize = readInt();
					entry.size = size = readInt();
					rlen = oldrlen;
					bcin = readData(csize);

				}else
					throw new IOException("Incomprehensif zip structure"+p);
			}
			System.out.println(size);
			// If the optional descriptor signature is present, the 12 descriptor bytes after it
			// are skipped. Otherwise the int just read was the CRC, so 8 more bytes are skipped.
			if(readInt() == 0x08074b50)
				rlen-=12;
			else
				rlen-=8;
			// Drops the consumed bytes so that buf again holds only unread data.
			byte[] bt = new byte[rlen];
			System.arraycopy(buf, buf.length-rlen, bt, 0, rlen);
			buf = bt;
			rlen = buf.length;
		}else
			bcin = readData(csize);
		// Only deflated entries feed the inflater. Stored entries (method 0) are handed back as is
		// by getNextData.
		if (method == 8) 
			inf.setInput(bcin, 0, csize);
		
		return entry; 
	}
	
	public byte[] getNextRawData()
	{
		return bcin;
	}
	/**
	 * 
	 * 获取zip条目的数据 
	 * @return zip条目的数据 
	 **/
	public byte[] getNextData() 
	{
		byte[] e = null;
		if(method == 0)
			return bcin;
		int len = this.entry.size;
		// Sizes above 524288 bytes (512 × 1024) or below 1 give an empty array. Otherwise a single
		// read call fills the array.
		if(len>1024*512||len<1) return new byte[0];
		e = new byte[len];
		
		try{
			read(e, 0, len);
			return e;
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return new byte[0];
	}
	
	/**
	 * Returns the first index at or after off where src matches, or -1.
	 */
	private int bytesFind(byte[] b, int off, byte[] src)throws OutOfMemoryError
	{
		int i, j;
		int flag = -1;
		int cmplen = src.length;
		int len = b.length;
		
		if(len-off < cmplen)
			return flag;
		
		for(i=off;i<len-cmplen;i++)
		{
			for(j=0;j<cmplen;j++)
			{
				if(b[i+j] == src[j])
				{
					continue;
				}else
					break;
			}
			if(j>=cmplen)
			{
				flag = i;
				break;
			}
		}
		return flag;
	}
	/**
	 * 关闭当前zip条目
	 *
	 **/
	public void closeEntry() throws IOException {
		if (crc == null)
			throw new IOException("Input stream closed");
		if (entry == null)
			return;

		size = 0;
		crc.reset();
		if (method == 8) 
			inf.reset();
		entry = null;
	}

	/**
	 * 从输入流中读入zip条目数据
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		
		if (crc == null)
			throw new IOException("Input stream closed");
		
		if (entry == null)
			return -1;
		
		boolean finished = false;
		switch (method) {
			case 8 :
				len = super.read(b, off, len);
				if (len < 0) 
				{
					// When inflation ends, the inflater must be finished and its input and output
					// totals must equal the header sizes before the CRC is compared.
					if (!inf.finished()) 
						throw new IOException("Document damage");
					
					if (inf.getTotalIn() != csize || inf.getTotalOut() != size)
					{
						throw new IOException("Byte do not match");
					} 
					inf.reset();
					finished = true;
				}
				break;
			default :
				break;
		}
		
		if (len > 0) 
			crc.update(b, off, len);
		
		if (finished) 
		{
			if ((int)crc.getValue() != entry.crc)
				throw new IOException("CRC不符合");
			crc.reset();
			entry = null;
		}
		return len;
	}


	/**
	 * 关闭输入流
	 */
	public void close() throws IOException {
		super.close();
		// A null crc makes any later read or closeEntry throw.
		crc = null;
		entry = null;
	}
}
