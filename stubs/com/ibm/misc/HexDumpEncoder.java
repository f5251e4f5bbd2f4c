/*
 * Stand-in for the runtime's hex dump encoder, which this library uses but does
 * not hold: a plain hex dump (offset, hex bytes, printable characters).
 */
package com.ibm.misc;

public class HexDumpEncoder
{
	public String encode(byte[] data)
	{
		return dump(data, false);
	}

	public String encodeBuffer(byte[] data)
	{
		return dump(data, true);
	}

	private static String dump(byte[] data, boolean lastNewline)
	{
		StringBuilder sb = new StringBuilder();
		for (int off = 0; off < data.length; off += 16)
		{
			if (off > 0)
				sb.append('\n');
			sb.append(String.format("%04X: ", off));
			StringBuilder chars = new StringBuilder();
			for (int i = off; i < off + 16; i++)
			{
				if (i < data.length)
				{
					int b = data[i] & 0xff;
					sb.append(String.format("%02X ", b));
					chars.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				}
				else
					sb.append("   ");
				if (i == off + 7)
					sb.append(' ');
			}
			sb.append(' ').append(chars);
		}
		if (lastNewline)
			sb.append('\n');
		return sb.toString();
	}
}
