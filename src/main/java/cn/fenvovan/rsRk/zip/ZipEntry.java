/*
 * Holds one entry's header fields, which putRawEntry copies into the new archive's headers; extra
 * stays null when there is none.
 */
package cn.fenvovan.rsRk.zip;

public class ZipEntry
{
	public String name;
	public int flag;
	public int method;
	public int dostime;
	public int crc;
	public int compressedSize;
	public int size;
	public byte[] extra = null;

	public ZipEntry(String name)
	{
		this.name = name;
	}

	public void setMethod(int method)
	{
		this.method = method;
	}

	public void setExtra(byte[] extra)
	{
		this.extra = extra;
	}
}
