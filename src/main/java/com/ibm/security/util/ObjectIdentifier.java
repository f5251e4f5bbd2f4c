/*
 * Converts object identifiers between dotted strings, DER contents octets and an array of arcs.
 * Both the string and DER paths end in the private constructor, which requires at least two arcs,
 * a first arc of 0, 1 or 2, and a second arc of at most 39 under 0 or 1.
 */
package com.ibm.security.util;

import com.ibm.security.jgss.i18n.I18NException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

//----------------------------------------------------------------
//
// An ASN.1 OBJECT IDENTIFIER, written as a dotted string.
//
//----------------------------------------------------------------
public final class ObjectIdentifier {
    private final long[] arcs;

    private ObjectIdentifier(long[] arcs) throws IOException {
        if (arcs.length < 2 || arcs[0] > 2 || (arcs[0] < 2 && arcs[1] > 39)) {
            I18NException.throwIOException("oid.arcs.first");
        }
        this.arcs = arcs;
    }

    public ObjectIdentifier(String dotted) throws IOException {
        this(parse(dotted));
    }

    // Reads an OBJECT IDENTIFIER value from the stream
    public ObjectIdentifier(DerInputStream in) throws IOException {
        this(in.getOID().arcs);
    }

    private static long[] parse(String dotted) throws IOException {
        try {
            // The -1 limit keeps empty parts, so "1..2" or a trailing dot fails in parseLong.
            String[] parts = dotted.split("\\.", -1);
            long[] a = new long[parts.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = Long.parseLong(parts[i]);
                // Each arc must lie in 0..Integer.MAX_VALUE.
                if (a[i] < 0 || a[i] > Integer.MAX_VALUE) {
                    throw new NumberFormatException();
                }
            }
            return a;
        } catch (RuntimeException e) {
            I18NException.throwIOException("oid.string.bad", new Object[] {dotted});
            return null;
        }
    }

    static ObjectIdentifier decode(byte[] b) throws IOException {
        long[] a = new long[b.length + 1];
        int n = 0;
        long v = 0;
        for (int i = 0; i < b.length; i++) {
            // Base-128 digits, most significant first; a set high bit means more digits follow.
            v = (v << 7) | (b[i] & 0x7F);
            // The extra 80 allows a first subidentifier that carries arc 2 plus a large second
            // arc.
            if (v > Integer.MAX_VALUE + 80L) {
                I18NException.throwIOException("oid.arc.large");
            }
            if ((b[i] & 0x80) == 0) {
                if (n == 0) {
                    // The first subidentifier packs two arcs: below 80 it is 40 * first + second,
                    // else first is 2; e.g. 2A is 42, giving 1.2, and then 86 48 is 840.
                    a[n++] = v < 80 ? v / 40 : 2;
                    v -= 40 * a[0];
                }
                a[n++] = v;
                v = 0;
            } else if (i == b.length - 1) {
                I18NException.throwIOException("oid.truncated");
            }
        }
        // Empty contents give no arcs and fail in the constructor.
        return new ObjectIdentifier(Arrays.copyOf(a, n));
    }

    // Contents octets of the encoding
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            // Re-merges the first two arcs; 1.2 gives 42.
            long v = i == 1 ? arcs[0] * 40 + arcs[1] : arcs[i];
            int shift = 0;
            // Finds the highest nonzero 7-bit group; 840 needs shift 7 and is written 86 48.
            while ((v >>> (shift + 7)) != 0) {
                shift += 7;
            }
            for (; shift > 0; shift -= 7) {
                out.write((int) (0x80 | ((v >>> shift) & 0x7F)));
            }
            out.write((int) (v & 0x7F));
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long a : arcs) {
            sb.append(sb.length() == 0 ? "" : ".").append(a);
        }
        return sb.toString();
    }
}
