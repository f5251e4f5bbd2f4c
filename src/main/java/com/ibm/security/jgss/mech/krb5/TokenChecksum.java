/*
 * The checksum is computed lazily: getValue runs compute on first use and keeps the truncated
 * result, and matches compares it with a received value. The header is fed before the data, so
 * both must be given in token order.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * The keyed checksum of a MIC token: HMAC-SHA1 under the session key over
 * the token header then the data, cut to the checksum size.
 */
class TokenChecksum {
    private byte[] head;
    private byte[] data;
    private EncryptionKey key;
    private int size;
    private byte[] value;

    TokenChecksum(byte[] head, byte[] data, EncryptionKey key, int size, boolean keyed) {
        this.head = head;
        this.data = data;
        this.key = key;
        this.size = size;
    }

    TokenChecksum compute() throws GSSException {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
            mac.update(head);
            byte[] full = mac.doFinal(data);
            // HMAC-SHA1 gives 20 bytes. A size of 8 keeps the first 8, and any size above 20 keeps
            // all 20.
            value = new byte[Math.min(size, full.length)];
            System.arraycopy(full, 0, value, 0, value.length);
        } catch (Exception e) {
            // throwGSSException always throws, so a failure never reaches the return with value
            // unset.
            I18NException.throwGSSException(GSSException.FAILURE, 0, "krb5.token.checksum", new String[] {e.toString()});
        }
        return this;
    }

    byte[] getValue() throws GSSException {
        if (value == null)
            compute();
        return value;
    }

    boolean matches(byte[] other) throws GSSException {
        // MessageDigest.isEqual compares without stopping at the first differing byte. A null
        // received checksum never matches.
        return other != null && MessageDigest.isEqual(getValue(), other);
    }
}
