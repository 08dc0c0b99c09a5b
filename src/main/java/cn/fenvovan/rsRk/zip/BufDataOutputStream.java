/*
 * A BufferedOutputStream under another name; the constructor only passes out on.
 */
package cn.fenvovan.rsRk.zip;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

public class BufDataOutputStream extends BufferedOutputStream
{
	public BufDataOutputStream(OutputStream out)
	{
		super(out);
	}
}
