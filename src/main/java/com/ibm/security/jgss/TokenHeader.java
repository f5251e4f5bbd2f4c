package com.ibm.security.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The mechanism-independent token framing of RFC 2743 section 3.1:
 * 0x60, DER length, the mechanism OID (tag 0x06), then the mechanism token.
 */
public class TokenHeader
{
	private static final int TOKEN_TAG = 0x60;

	private Oid mechanism;
	private byte[] mechToken;

	/** Frames a mechanism token. */
	public TokenHeader(Oid mechanism, byte[] body)
	{
		this.mechanism = mechanism;
		this.mechToken = body;
	}

	/**
	 * Parses a framed token; the framed length must cover the array exactly.
	 * With readBody false only the mechanism is read.
	 */
	public TokenHeader(byte[] token, boolean readBody) throws GSSException
	{
		ByteArrayInputStream in = new ByteArrayInputStream(token);
		read(in, readBody);
		if (readBody && in.available() != 0)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
	}

	/** Reads a framed token from a stream, with its body when readBody is true. */
	public TokenHeader(InputStream in, boolean readBody) throws GSSException
	{
		read(in, readBody);
	}

	private void read(InputStream in, boolean readBody) throws GSSException
	{
		try
		{
			DataInputStream data = new DataInputStream(in);
			if (data.readUnsignedByte() != TOKEN_TAG)
				throw new GSSException(GSSException.DEFECTIVE_TOKEN);
			int length = readLength(data);
			byte[] inner = new byte[length];
			data.readFully(inner);
			ByteArrayInputStream innerIn = new ByteArrayInputStream(inner);
			mechanism = new Oid(innerIn);
			if (readBody)
				mechToken = innerIn.readAllBytes();
		}
		catch (IOException e)
		{
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		}
	}

	private static int readLength(DataInputStream in) throws IOException, GSSException
	{
		int first = in.readUnsignedByte();
		if (first < 0x80)
			return first;
		int count = first & 0x7F;
		if (count == 0 || count > 4)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		int length = 0;
		while (count-- > 0)
			length = (length << 8) | in.readUnsignedByte();
		if (length < 0)
			throw new GSSException(GSSException.DEFECTIVE_TOKEN);
		return length;
	}

	/** Returns the framed token. */
	public byte[] asn1Encode() throws GSSException
	{
		byte[] oid = mechanism.getDER();
		int length = oid.length + mechToken.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream(length + 6);
		out.write(TOKEN_TAG);
		if (length >= 0x80)
		{
			int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
			out.write(0x80 | count);
			while (count-- > 0)
				out.write(length >>> (8 * count));
		}
		else
			out.write(length);
		out.write(oid, 0, oid.length);
		out.write(mechToken, 0, mechToken.length);
		return out.toByteArray();
	}

	public Oid getMechanism()
	{
		return mechanism;
	}

	public byte[] getMechToken()
	{
		return mechToken;
	}
}
