package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import org.ietf.jgss.GSSException;

/**
 * The checksum of an RFC 4121 token: HMAC-SHA1-96 (RFC 3962) under the
 * key derived for the given usage, over the data then the token header.
 */
class MicChecksum {
    private byte[] header;
    private byte[] data;
    private EncryptionKey key;
    private int usage;

    MicChecksum(byte[] header, byte[] data, EncryptionKey key, boolean initiator, int usage) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.usage = usage;
    }

    byte[] getChecksum() throws GSSException {
        byte[] input = new byte[data.length + header.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(header, 0, input, data.length, header.length);
        try {
            return new Decryptor().calculateChecksum(key.getBytes(), usage, input, 0, input.length);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, "krb5.token.checksum", new String[] {e.toString()});
            return null;
        }
    }
}
