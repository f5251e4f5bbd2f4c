package com.ibm.security.util;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.IOException;
import java.math.BigInteger;

//----------------------------------------------------------------
//
// Reads DER values one after another from a byte array. Optional
// fields are found by peeking at the next tag.
//
//----------------------------------------------------------------
public class DerInputStream {
    private final byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        this.buf = data;
        this.pos = 0;
    }

    // Bytes not read yet
    public int available() {
        return buf.length - pos;
    }

    // The next tag (0..255) without reading it, -1 at the end
    public int peekByte() {
        return pos < buf.length ? buf[pos] & 0xFF : -1;
    }

    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            I18NException.throwIOException("der.truncated");
        }
        byte tag = buf[pos];
        if ((tag & 0x1F) == 0x1F) {
            I18NException.throwIOException("der.tag.multibyte");
        }
        int len = buf[pos + 1] & 0xFF;
        int p = pos + 2;
        if (len >= 0x80) {
            int n = len & 0x7F;
            if (n == 0 || n > 4 || p + n > buf.length) {
                I18NException.throwIOException("der.length.bad");
            }
            len = 0;
            for (int i = 0; i < n; i++) {
                len = (len << 8) | (buf[p++] & 0xFF);
            }
        }
        if (len < 0 || len > buf.length - p) {
            I18NException.throwIOException("der.length.beyond");
        }
        byte[] contents = new byte[len];
        System.arraycopy(buf, p, contents, 0, len);
        pos = p + len;
        return new DerValue(tag, contents);
    }

    // Reads a SEQUENCE and returns its elements (startLen is only a size hint)
    public DerValue[] getSequence(int startLen) throws IOException {
        return getDerValue().getSequence();
    }

    // The value inside an explicit context tag [n]; IOException when absent
    public DerValue getExplicit(int n) throws IOException {
        DerValue v = getOptional(n);
        if (v == null) {
            I18NException.throwIOException("der.field.missing", new Object[] {n});
        }
        return v;
    }

    // The value inside [n] when the next tag is [n], else null (nothing read)
    public DerValue getOptional(int n) throws IOException {
        if (peekByte() != (0xA0 | n)) {
            return null;
        }
        return new DerValue(getDerValue().getDataBytes());
    }

    public BigInteger getEnumerated() throws IOException {
        return getDerValue().getEnumerated();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }
}
