/*
 * Holds one DER value as a tag byte and its contents, and converts between it and Java types.
 * Decoding goes through DerInputStream, which parses tag and length; the typed getters check the
 * tag in contents and then interpret the bytes, throwing IOException on a wrong tag or malformed
 * contents. toByteArray is the reverse of DerInputStream.getDerValue, and DerOutputStream uses it
 * for every value it writes.
 */
package com.ibm.security.util;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

//----------------------------------------------------------------
//
// One DER value: a one-byte tag and its contents (definite length,
// lengths of up to four bytes). The typed getters check the tag.
//
//----------------------------------------------------------------
public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    /**
     * Shared by encoding and decoding of GeneralizedTime; DateTimeFormatter is immutable, so one
     * instance serves all.
     */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final byte tag;
    private final byte[] data;

    public DerValue(byte tag, byte[] contents) {
        this.tag = tag;
        // Null contents are held as empty, so toByteArray writes a zero length.
        this.data = contents == null ? new byte[0] : contents;
    }

    // Decodes exactly one whole encoded value
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        // Trailing bytes after the one value are rejected.
        if (in.available() != 0) {
            I18NException.throwIOException("der.extra");
        }
        this.tag = v.tag;
        this.data = v.data;
    }

    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        // Bits are ORed, so tagClass must already sit in the top two bits and number below 31.
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    // [APPLICATION n], constructed
    public boolean isApplication(int n) {
        // E.g. n = 1 matches tag 0x61.
        return (tag & 0xFF) == (0x60 | n);
    }

    public byte[] getDataBytes() {
        // The held array itself, not a copy.
        return data;
    }

    public DerInputStream getData() {
        return new DerInputStream(data);
    }

    // The contents, after checking the tag
    public DerInputStream getData(int expectedTag) throws IOException {
        return new DerInputStream(contents(expectedTag));
    }

    public byte[] toByteArray() {
        int n = data.length;
        // Short form below 128 bytes, else 0x80 plus the count of length bytes; 200 gives 81 C8
        // and 300 gives 82 01 2C.
        int lenBytes = n < 0x80 ? 0 : n < 0x100 ? 1 : n < 0x10000 ? 2 : n < 0x1000000 ? 3 : 4;
        byte[] out = new byte[2 + lenBytes + n];
        out[0] = tag;
        out[1] = (byte) (lenBytes == 0 ? n : 0x80 | lenBytes);
        for (int i = 0; i < lenBytes; i++) {
            // Length bytes are big-endian.
            out[2 + i] = (byte) (n >>> (8 * (lenBytes - 1 - i)));
        }
        System.arraycopy(data, 0, out, 2 + lenBytes, n);
        return out;
    }

    private byte[] contents(int expectedTag) throws IOException {
        // Tags are compared as unsigned bytes.
        if ((tag & 0xFF) != (expectedTag & 0xFF)) {
            I18NException.throwIOException("der.tag.unexpected",
                    new Object[] {Integer.toHexString(tag & 0xFF), Integer.toHexString(expectedTag & 0xFF)});
        }
        return data;
    }

    public BigInteger getBigInteger() throws IOException {
        byte[] b = contents(tag_Integer);
        if (b.length == 0) {
            I18NException.throwIOException("der.integer.empty");
        }
        return new BigInteger(b);
    }

    // INTEGER as int (a UInt32 above 2^31 comes back with the same 32 bits)
    public int getInteger() throws IOException {
        return getBigInteger().intValue();
    }

    public BigInteger getEnumerated() throws IOException {
        byte[] b = contents(tag_Enumerated);
        if (b.length == 0) {
            I18NException.throwIOException("der.enumerated.empty");
        }
        return new BigInteger(b);
    }

    public byte[] getOctetString() throws IOException {
        return contents(tag_OctetString);
    }

    // KerberosString: GeneralString, also accepted as UTF8String/IA5String
    public String getGeneralString() throws IOException {
        int t = tag & 0xFF;
        // UTF8String (0x0C) and IA5String (0x16) pass the check under their own tag; any other tag
        // must be GeneralString, and all are decoded as UTF-8.
        return new String(contents(t == 0x0C || t == 0x16 ? t : tag_GeneralString), StandardCharsets.UTF_8);
    }

    // YYYYMMDDHHMMSS[.fff]Z, UTC
    public Date getGeneralizedTime() throws IOException {
        String s = new String(contents(tag_GeneralizedTime), StandardCharsets.US_ASCII);
        try {
            // The trailing Z is optional.
            int z = s.endsWith("Z") ? s.length() - 1 : s.length();
            int dot = s.indexOf('.');
            long ms = 0;
            if (dot > 0) {
                // The fraction becomes milliseconds: ".25" is parsed as 0.25 and gives 250.
                ms = Math.round(Double.parseDouble("0" + s.substring(dot, z)) * 1000);
                z = dot;
            }
            LocalDateTime t = LocalDateTime.parse(s.substring(0, z), TIME);
            return new Date(t.toInstant(ZoneOffset.UTC).toEpochMilli() + ms);
        } catch (RuntimeException e) {
            I18NException.throwIOException("der.time.bad", new Object[] {s});
            return null;
        }
    }

    // BIT STRING as bits, bit 0 first (the leftmost)
    public boolean[] getBitString() throws IOException {
        byte[] b = contents(tag_BitString);
        // A negative count, a count above 7, or a nonzero count with no data bytes is malformed.
        if (b.length == 0 || b[0] < 0 || b[0] > 7 || (b.length == 1 && b[0] != 0)) {
            I18NException.throwIOException("der.bitstring.bad");
        }
        // E.g. 03 A0 gives 8 - 3 = 5 bits: true, false, true, false, false.
        boolean[] bits = new boolean[(b.length - 1) * 8 - b[0]];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (b[1 + i / 8] & (0x80 >>> (i % 8))) != 0;
        }
        return bits;
    }

    public ObjectIdentifier getOID() throws IOException {
        return ObjectIdentifier.decode(contents(tag_ObjectId));
    }

    // The elements of a SEQUENCE (or SEQUENCE OF)
    public DerValue[] getSequence() throws IOException {
        DerInputStream in = getData(tag_Sequence);
        ArrayList<DerValue> list = new ArrayList<DerValue>();
        // Elements are read one level deep until the contents are used up; a truncated element
        // throws.
        while (in.available() > 0) {
            list.add(in.getDerValue());
        }
        return list.toArray(new DerValue[list.size()]);
    }
}
