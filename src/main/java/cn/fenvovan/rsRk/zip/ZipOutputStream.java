/*
 * Writes a zip archive to a file URL and holds each entry in memory until closeEntry. closeEntry
 * computes the CRC and deflates when method is 8, then writeEntry writes the local header and data
 * at once and appends the matching central record to cen. putRawEntry takes the same path with
 * copied bytes. Calls run putNextEntry, write and closeEntry for each entry, then close; sizes and
 * CRC sit in the headers, with no data descriptors.
 */
package cn.fenvovan.rsRk.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ZipOutputStream
{
	private FileConnection fc;
	private OutputStream out;
	private BytesDeflater def = new BytesDeflater();
	/**
	 * 8 deflates in closeEntry; any other value stores the bytes unchanged under that method
	 * number.
	 */
	private int method = 8;
	private String name = null;
	private ByteArrayOutputStream data = null;
	private ByteArrayOutputStream cen = new ByteArrayOutputStream();	//中央目录
	private int count = 0;
	/**
	 * Bytes sent to out so far: the offset of each new local header and, at close, of the central
	 * directory.
	 */
	private int written = 0;

	/**
	 * 写入指定文件URL，文件不存在时创建
	 */
	public ZipOutputStream(String sf) throws IOException
	{
		fc = (FileConnection) Connector.open(sf);
		if(!fc.exists())
			fc.create();
		out = new BufDataOutputStream(fc.openOutputStream());
	}

	public void setBufsize(int bsz)
	{
		def.setBufsize(bsz);
	}

	public void setLevel(int lvl)
	{
		def.setLevel(lvl);
	}

	public void setMethod(int m)
	{
		method = m;
	}

	public void putNextEntry(String nm)
	{
		name = nm;
		// data is null outside an entry, so write and closeEntry need a putNextEntry first.
		data = new ByteArrayOutputStream();
	}

	public void write(byte[] b) throws IOException
	{
		data.write(b);
	}

	/**
	 * 压缩当前条目并写入
	 */
	public void closeEntry() throws IOException
	{
		byte[] b = data.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(b, 0, b.length);
		byte[] cb = method == 8 ? BytesDeflater.deflateBytes(b) : b;
		//DOS时间 1980-01-01 00:00
		writeEntry(name, 0, method, 0x00210000, (int)crc.getValue(), b.length, null, cb);
		data = null;
	}

	/**
	 * 原样复制条目的压缩数据，不重新压缩
	 */
	public void putRawEntry(ZipEntry ze, ZipInputStream zis) throws IOException
	{
		// Bit 3 is cleared because this writer puts CRC and sizes in the local header and writes
		// no descriptor after the data.
		writeEntry(ze.name, ze.flag & ~8, ze.method, ze.dostime, ze.crc, ze.size, ze.extra, zis.getNextRawData());
	}

	private void writeEntry(String nm, int flag, int m, int dostime, int crc, int size, byte[] extra, byte[] cb) throws IOException
	{
		byte[] bn = nm.getBytes();
		int extraLen = extra == null ? 0 : extra.length;
		int offset = written;
		header(out, 0x04034b50, flag, m, dostime, crc, cb.length, size, bn.length, extraLen);
		out.write(bn);
		if(extra != null)
			out.write(extra);
		out.write(cb);
		// 30 is the fixed local header that header writes: signature, version, flag, method, time,
		// CRC, both sizes and both lengths.
		written += 30 + bn.length + extraLen + cb.length;
		header(cen, 0x02014b50, flag, m, dostime, crc, cb.length, size, bn.length, extraLen);
		writeShort(cen, 0);	//注释
		writeShort(cen, 0);	//磁盘号
		// Internal, then external attributes; with the offset, the central record reaches 46 bytes
		// before the name.
		writeShort(cen, 0);
		writeInt(cen, 0);
		writeInt(cen, offset);
		cen.write(bn);
		if(extra != null)
			cen.write(extra);
		count++;
	}

	/**
	 * 写中央目录并关闭
	 */
	public void close() throws IOException
	{
		byte[] bc = cen.toByteArray();
		out.write(bc);
		// End record: two zero disk numbers, the entry count twice, the directory size, and its
		// offset, which is written because cen follows the last entry.
		writeInt(out, 0x06054b50);
		writeShort(out, 0);
		writeShort(out, 0);
		writeShort(out, count);
		writeShort(out, count);
		writeInt(out, bc.length);
		writeInt(out, written);
		writeShort(out, 0);
		out.close();
		fc.close();
	}

	private void header(OutputStream os, int sig, int flag, int m, int dostime, int crc, int csize, int size, int nameLen, int extraLen) throws IOException
	{
		writeInt(os, sig);
		if(sig == 0x02014b50)
			writeShort(os, 20);	//创建版本
		writeShort(os, 20);
		writeShort(os, flag);
		writeShort(os, m);
		writeInt(os, dostime);
		writeInt(os, crc);
		writeInt(os, csize);
		writeInt(os, size);
		writeShort(os, nameLen);
		writeShort(os, extraLen);
	}

	/** Writes an integer in Intel byte order */
	private void writeInt(OutputStream os, int v) throws IOException
	{
		// Low half first, so 0x04034b50 goes out as 50 4b 03 04.
		writeShort(os, v);
		writeShort(os, v >>> 16);
	}

	/** Writes a short in Intel byte order */
	private void writeShort(OutputStream os, int v) throws IOException
	{
		os.write(v & 0xff);
		os.write((v >>> 8) & 0xff);
	}
}
