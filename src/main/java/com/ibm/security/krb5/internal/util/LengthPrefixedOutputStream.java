/*
 * Writes big-endian ints and shorts, single bytes and length-prefixed strings to a buffered output
 * stream, in the layout LengthPrefixedInputStream reads back. The string charset is chosen once,
 * in the static block, from system properties and a platform check, and falls back to the platform
 * charset on a runtime error. headerTag is 0x503 unless the two-argument constructor sets it.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class LengthPrefixedOutputStream extends BufferedOutputStream {
	protected int headerTag = 0x503;
	private static Charset charSet;

	static {
		try {
		// An unset property makes equals throw NullPointerException, which the catch handles.
		if (System.getProperty(decode("")).equals(decode(""))) {
			String encoding = System.getProperty(decode(""));
			if (encoding != null && encoding.equalsIgnoreCase("")) {
				charSet = Charset.forName(decode(""));
			} else if (PlatformCheck.isAlternatePlatform())
				charSet = Charset.forName(decode(""));
			else
				charSet = Charset.forName(decode(""));
		} else if (PlatformCheck.isAlternatePlatform())
			charSet = Charset.forName(decode(""));
		else
			charSet = Charset.forName(decode(""));
		} catch (RuntimeException e) {
			// the property and charset names cannot be read: use the platform charset
			charSet = Charset.defaultCharset();
		}
	}

    public LengthPrefixedOutputStream(OutputStream out) {
	super(out);
    }

    public LengthPrefixedOutputStream(OutputStream out, int headerType) {
	super(out);
	headerTag = headerType;
    }

    public void writeInt(int i) throws IOException {
	writeIntBytes(i);
    }

    public void writeShort(int i) throws IOException {
	writeShortBytes(i);
    }

    public void writeByte(int i) throws IOException {
	write(i & 0xFF);
    }

    /**
     * Writes the most significant byte first. 258 becomes 00 00 01 02, which readBigEndianInt
     * decodes back to 258.
     */
    protected void writeIntBytes(int i) throws IOException {
	byte[] b = new byte[4];
	b[0] = (byte) (i >>> 24 & 0xFF);
	b[1] = (byte) (i >>> 16 & 0xFF);
	b[2] = (byte) (i >>> 8 & 0xFF);
	b[3] = (byte) (i & 0xFF);
	write(b, 0, 4);
    }

    /**
     * Only the low 16 bits are written: 0x12345 becomes 23 45.
     */
    protected void writeShortBytes(int i) throws IOException {
	byte[] b = new byte[2];
	b[0] = (byte) ((i & 0xFF00) >>> 8 & 0xFF);
	b[1] = (byte) (i & 0xFF);
	write(b, 0, 2);
    }

    /**
     * A null string writes nothing, not even a length. An empty string writes a zero length, which
     * readString returns as null.
     */
    protected void writeString(String s) throws IOException {
	if (s != null) {
	    byte[] data = s.getBytes(charSet);
	    // The prefix is the encoded byte count, which can differ from the char count under
	    // multibyte charsets.
	    writeInt(data.length);
	    if (data.length > 0) {
		write(data);
	    }
	}
    }

    // XOR-decodes an obfuscated string constant; single characters get an extra XOR first
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	// A one-char input is XORed with 0x7f first. Its net key is then 0x7f ^ 2 = 125.
	if (chars.length == 1)
	    chars[0] ^= 0x7f;
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 2;
		break;
	    case 1:
		key = 67;
		break;
	    case 2:
		key = 36;
		break;
	    case 3:
		key = 14;
		break;
	    default:
		key = 127;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }
}
