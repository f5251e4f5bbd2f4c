/*
 * Reads big-endian integers and length-prefixed byte arrays and strings from a buffered input
 * stream. A string is read by readString, which calls readByteArray, which takes a 4-byte length
 * from readInt and then reads that many bytes. The charset used for strings is chosen once, in the
 * static block, from system properties and a platform check. At debug level 9 the text or bytes
 * that were read are logged, with the thread name.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class LengthPrefixedInputStream extends BufferedInputStream {
	/**
	 * Holds the last value returned by readMarker, and is 0x503 before the first call.
	 */
	protected int marker = 0x503;
	/**
	 * Only readIntOfWidth reads this flag, and none of the shown code changes it from true.
	 */
	private boolean bigEndian = true;
	private static Charset charSet;
	/**
	 * Holds message fragments for the debug and exception texts in readString and readByteArray,
	 * which use them by index.
	 */
	private static final String[] stringTable;
	
	static {
		stringTable = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode("") };

		// If the first property is unset, the equals call throws NullPointerException. A bad
		// charset name throws IllegalArgumentException. Both are caught here.
		try {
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

    public LengthPrefixedInputStream(InputStream in) {
	super(in);
    }

    /**
     * Packs width bytes into an int. For width 3 and bytes 01 02 03, big-endian gives 0x010203
     * (66051) and little-endian gives 0x030201.
     */
    public int readIntOfWidth(int width) throws IOException {
	byte[] data = new byte[width];
	// readNBytes blocks until the count is met or the stream ends, so a shorter count means end of
	// stream.
	if (readNBytes(data, 0, width) != width)
	    throw new EOFException();
	int n = 0;
	for (int i = 0; i < width; i++) {
	    if (bigEndian)
		n = n | (data[i] & 0xFF) << ((width - i - 1) * 8);
	    else
		n = n | (data[i] & 0xFF) << (i * 8);
	}
	return n;
    }

    public int readShort() throws IOException {
	return readBigEndianShort();
    }

    public int readInt() throws IOException {
	return readBigEndianInt();
    }

    public int readMarker() throws IOException {
	marker = readBigEndianShort();
	return marker;
    }

    protected int readBigEndianInt() throws IOException {
	byte[] data = new byte[4];
	if (readNBytes(data, 0, 4) != 4)
	    throw new EOFException();
	// The & 0xFF masks stop sign extension: byte 0xFF adds 255, not -1. Bytes 00 00 01 02 give
	// 258.
	return data[3] & 0xFF | (data[2] & 0xFF) << 8
		| (data[1] & 0xFF) << 16 | (data[0] & 0xFF) << 24;
    }

    protected int readBigEndianShort() throws IOException {
	byte[] data = new byte[2];
	if (readNBytes(data, 0, 2) != 2)
	    throw new EOFException();
	// The result is unsigned, from 0 to 65535. Bytes FF FE give 65534.
	return data[1] & 0xFF | (data[0] & 0xFF) << 8;
    }

    protected String readString() throws IOException {
	byte[] data = readByteArray();
	// A zero length prefix gives null, so an empty string and a missing one both come back as
	// null.
	if (data != null) {
	    String result = new String(data, charSet);
	    if (Krb5Debug.on(9))
		new Krb5Debug(stringTable[1] + Thread.currentThread().getName() + stringTable[2]).out(9,stringTable[0] + result);
	    return result;
	} else {
	    return null;
	}
    }

    protected byte[] readByteArray() throws IOException {
	int length = readInt();
	// A prefix with its high bit set reads as negative and is rejected.
	if (length < 0)
	    throw new IOException(stringTable[10] + length);
	// A length greater than the bytes available without blocking is rejected before any array is
	// allocated.
	if (length > available())
	    throw new IOException(stringTable[8] + length);
	if (length > 0) {
	    byte[] result = new byte[length];
	    // A single read call is made, so a short count fails with an IOException instead of being
	    // retried.
	    int actualReadLength = read(result, 0, length);
	    if (actualReadLength != length) {
		throw new IOException(stringTable[9] + length
			+ stringTable[5] + actualReadLength
			+ stringTable[3]);
	    }
	    if (Krb5Debug.on(9)) {
		new Krb5Debug(stringTable[4] + Thread.currentThread().getName() + stringTable[6])
			.out(9, stringTable[7]
				+ new HexDumpEncoder().encodeBuffer(result));
	    }
	    return result;
	} else {
	    return null;
	}
    }

    // XOR-decodes an obfuscated string constant; single characters get an extra XOR first
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	// A one-char input is first XORed with 0x45. Its net key is then 0x45 ^ 117 = 48.
	if (chars.length == 1)
	    chars[0] ^= 0x45;
	for (int i = 0; i < chars.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 117;
		break;
	    case 1:
		key = 46;
		break;
	    case 2:
		key = 65;
		break;
	    case 3:
		key = 124;
		break;
	    default:
		key = 69;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	}
	return new String(chars).intern();
    }
}
