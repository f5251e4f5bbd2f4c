/*
 * Builds DER encodings in memory: each put method encodes one value through DerValue and appends
 * the bytes to this stream, returning it. Nested structures are made by filling a separate stream
 * first and passing it, or its bytes, to putSequence, putExplicit or putApplication, which wrap
 * those contents in the outer tag and length.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.Date;

//----------------------------------------------------------------
//
// Writes DER values one after another. Each put returns this stream,
// so a SEQUENCE can be built in one expression.
//
//----------------------------------------------------------------
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream putValue(byte tag, byte[] contents) throws IOException {
        // DerValue adds the tag and a definite length before the contents.
        write(new DerValue(tag, contents).toByteArray());
        return this;
    }

    public DerOutputStream putValue(byte tag, DerOutputStream contents) throws IOException {
        return putValue(tag, contents.toByteArray());
    }

    public DerOutputStream putDerValue(DerValue value) throws IOException {
        write(value.toByteArray());
        return this;
    }

    public DerOutputStream putInteger(int i) throws IOException {
        return putInteger(BigInteger.valueOf(i));
    }

    public DerOutputStream putInteger(BigInteger i) throws IOException {
        // BigInteger.toByteArray gives minimal two's-complement bytes; 128 becomes 00 80 and -1
        // becomes FF.
        return putValue(DerValue.tag_Integer, i.toByteArray());
    }

    public DerOutputStream putEnumerated(BigInteger i) throws IOException {
        return putValue(DerValue.tag_Enumerated, i.toByteArray());
    }

    public DerOutputStream putOID(ObjectIdentifier oid) throws IOException {
        return putValue(DerValue.tag_ObjectId, oid.encode());
    }

    public DerOutputStream putOctetString(byte[] octets) throws IOException {
        return putValue(DerValue.tag_OctetString, octets);
    }

    public DerOutputStream putGeneralString(String s) throws IOException {
        return putValue(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
    }

    // YYYYMMDDHHMMSSZ (whole seconds, UTC)
    public DerOutputStream putGeneralizedTime(Date d) throws IOException {
        // The pattern has whole seconds only, so milliseconds are dropped.
        String s = DerValue.TIME.format(d.toInstant().atOffset(ZoneOffset.UTC)) + "Z";
        return putValue(DerValue.tag_GeneralizedTime, s.getBytes(StandardCharsets.US_ASCII));
    }

    // BIT STRING from bits, bit 0 first (the leftmost)
    public DerOutputStream putBitString(boolean[] bits) throws IOException {
        byte[] b = new byte[1 + (bits.length + 7) / 8];
        // The first contents byte counts unused trailing bits; bits true, false, true, false,
        // false give 3 unused and encode as 03 A0.
        b[0] = (byte) ((8 - bits.length % 8) % 8);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                b[1 + i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }
        return putValue(DerValue.tag_BitString, b);
    }

    public DerOutputStream putSequence(DerValue[] values) throws IOException {
        DerOutputStream body = new DerOutputStream();
        for (DerValue v : values) {
            // Each element is re-encoded with its own tag and length inside the body.
            body.putDerValue(v);
        }
        return putSequence(body);
    }

    public DerOutputStream putSequence(DerOutputStream body) throws IOException {
        return putValue(DerValue.tag_Sequence, body);
    }

    // [n] EXPLICIT around an already encoded value
    public DerOutputStream putExplicit(int n, byte[] encoded) throws IOException {
        // Context class, constructed; n must stay below 31 to fit the one-byte tag form
        // DerInputStream reads.
        return putValue((byte) (0xA0 | n), encoded);
    }

    public DerOutputStream putExplicit(int n, DerOutputStream encoded) throws IOException {
        return putExplicit(n, encoded.toByteArray());
    }

    // [APPLICATION n] around an already encoded value
    public DerOutputStream putApplication(int n, byte[] encoded) throws IOException {
        // Application class, constructed; the same bound on n holds.
        return putValue((byte) (0x60 | n), encoded);
    }
}
