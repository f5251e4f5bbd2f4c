/*
 * Writes a mix of fixed-width integers, raw bytes and length-prefixed strings, then reads them
 * back in the same order; the reader has no framing of its own, so read calls must mirror the
 * writes. Negative or overlong length prefixes must raise IOException.
 */
package com.ibm.security.krb5.internal.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class LengthPrefixedStreamTest {

    @Test
    void whatTheOutputStreamWritesTheInputStreamReadsBack() throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	LengthPrefixedOutputStream out = new LengthPrefixedOutputStream(bytes, 0x504);
	out.writeShort(0x504);
	// -2 takes four bytes and reads back signed.
	out.writeInt(-2);
	out.writeShort(0xBEEF);
	// Only the low 8 bits are kept: 0x1FF becomes 0xFF, which reads back as 255 at width 1.
	out.writeByte(0x1FF);
	// Raw bytes carry no prefix, so reading three bytes as one big-endian integer gives 0x010203.
	out.write(new byte[] { 1, 2, 3 });
	out.writeString("REALM.ÄÖ");
	// A zero length prefix makes readByteArray return null rather than an empty array.
	out.writeInt(0);
	out.close();

	LengthPrefixedInputStream in = new LengthPrefixedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	assertEquals(0x504, in.readMarker());
	assertEquals(-2, in.readInt());
	assertEquals(0xBEEF, in.readShort());
	assertEquals(0xFF, in.readIntOfWidth(1));
	assertEquals(0x010203, in.readIntOfWidth(3));
	assertEquals("REALM.ÄÖ", in.readString());
	assertNull(in.readByteArray());
    }

    @Test
    void badLengthsAreIOExceptions() {
	// Read as a signed int, 0xfffffffe is -2, and a negative length raises IOException.
	byte[] negative = { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe };
	assertThrows(IOException.class, () -> new LengthPrefixedInputStream(new ByteArrayInputStream(negative)).readByteArray());
	// The prefix promises 9 bytes but only 2 follow, so the read fails with IOException.
	byte[] tooLong = { 0, 0, 0, 9, 1, 2 };
	assertThrows(IOException.class, () -> new LengthPrefixedInputStream(new ByteArrayInputStream(tooLong)).readByteArray());
    }
}
