/*
 * Encodes and decodes the DER shapes that Kerberos messages use: explicit context tags inside a
 * SEQUENCE inside an APPLICATION tag, integers, big integers, GeneralString, GeneralizedTime, bit
 * strings and long octet strings. It also checks the exact GeneralizedTime and OID byte layouts,
 * and that each malformed encoding tried here raises IOException.
 */
package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Date;

import org.junit.jupiter.api.Test;

class DerTest {

    @Test
    void kerberosShapesRoundTrip() throws Exception {
        boolean[] flags = new boolean[32];
        // Setting bits 1, 8 and 31 spreads the flags over all four bytes of the bit string.
        flags[1] = flags[8] = flags[31] = true;
        // 4294967295 is 0xFFFFFFFF, which needs a leading zero byte in DER to stay positive.
        BigInteger big = new BigInteger("4294967295");
        // 300 bytes is more than 255, so the length takes the long form 0x82 0x01 0x2C.
        byte[] longOctets = new byte[300];
        longOctets[299] = 7;
        // Tag [1] is left out on purpose, so the reader can show an optional field that is absent.
        DerOutputStream seq = new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(-129))
                .putExplicit(2, new DerOutputStream().putInteger(big))
                .putExplicit(3, new DerOutputStream().putGeneralString("a/b@R\u00e9"))
                .putExplicit(4, new DerOutputStream().putGeneralizedTime(new Date(1234567890000L)))
                .putExplicit(5, new DerOutputStream().putBitString(flags))
                .putExplicit(6, new DerOutputStream().putOctetString(longOctets));
        byte[] enc = new DerOutputStream().putApplication(10, new DerOutputStream().putSequence(seq).toByteArray()).toByteArray();
        // A constructed APPLICATION tag 10 encodes as 0x60 | 10 = 0x6A.
        assertEquals(0x6A, enc[0] & 0xFF);

        DerValue app = new DerValue(enc);
        assertTrue(app.isApplication(10));
        DerInputStream in = app.getData().getDerValue().getData(DerValue.tag_Sequence);
        assertEquals(-129, in.getExplicit(0).getInteger());
        // getOptional returns null for the absent [1] without consuming anything, and peekByte
        // then shows 0xA2, the constructed context tag [2].
        assertNull(in.getOptional(1));
        assertEquals(0xA2, in.peekByte());
        assertEquals(big, in.getExplicit(2).getBigInteger());
        assertEquals("a/b@R\u00e9", in.getExplicit(3).getGeneralString());
        assertEquals(1234567890000L, in.getExplicit(4).getGeneralizedTime().getTime());
        assertArrayEquals(flags, in.getExplicit(5).getBitString());
        assertArrayEquals(longOctets, in.getExplicit(6).getOctetString());
        assertEquals(0, in.available());
        // Once every value is consumed, available is 0 and peekByte returns -1.
        assertEquals(-1, in.peekByte());
    }

    @Test
    void generalizedTimeFormat() throws Exception {
        byte[] enc = new DerOutputStream().putGeneralizedTime(new Date(0)).toByteArray();
        // The first 2 bytes are the tag and the length; the epoch is written as seconds in UTC
        // with a trailing Z.
        assertEquals("19700101000000Z", new String(enc, 2, enc.length - 2, "US-ASCII"));
        byte[] fraction = new DerValue((byte) 0x18, "20240102030405.25Z".getBytes("US-ASCII")).toByteArray();
        // A fraction of .25 seconds decodes as 250 milliseconds.
        assertEquals(250, new DerValue(fraction).getGeneralizedTime().getTime() % 1000);
    }

    @Test
    void oidEncoding() throws Exception {
        ObjectIdentifier krb5 = new ObjectIdentifier("1.2.840.113554.1.2.2");
        byte[] enc = new DerOutputStream().putOID(krb5).toByteArray();
        // The first two arcs combine into one byte, 40 * 1 + 2 = 0x2A; 840 becomes 86 48 and
        // 113554 becomes 86 F7 12 in base-128 digits.
        assertArrayEquals(new byte[] { 6, 9, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x12, 1, 2, 2 }, enc);
        assertEquals(krb5.toString(), new ObjectIdentifier(new DerInputStream(enc)).toString());
        // A first arc of 2 allows a second arc above 39: 2.999 is encoded as the single value 80 +
        // 999 = 1079.
        assertEquals("2.999.3", new DerInputStream(new DerOutputStream().putOID(new ObjectIdentifier("2.999.3")).toByteArray()).getOID().toString());
        assertThrows(IOException.class, () -> new ObjectIdentifier("1.x.3"));
        // The first arc must be 0, 1 or 2, so 3 is rejected.
        assertThrows(IOException.class, () -> new ObjectIdentifier("3.1"));
    }

    @Test
    void malformedInputIsAnIOException() throws Exception {
        byte[] integer = new DerOutputStream().putInteger(5).toByteArray();
        assertThrows(IOException.class, () -> new DerInputStream(integer).getOctetString());      // wrong tag
        assertThrows(IOException.class, () -> new DerInputStream(integer).getExplicit(0));        // missing [0]
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 4, 5, 1 }));               // length beyond data
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 4, (byte) 0x80, 0 }));     // indefinite length
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 4, 1, 1, 0 }));            // trailing byte
        // The bit string holds only its unused-bits count, 3, with no content byte for those bits,
        // so getBitString throws.
        assertThrows(IOException.class, () -> new DerValue(new byte[] { 3, 1, 3 }).getBitString());
    }
}
