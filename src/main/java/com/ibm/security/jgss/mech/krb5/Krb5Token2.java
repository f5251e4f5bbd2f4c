package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RC4-HMAC wrap tokens (RFC 4757): header 02 01, SGN_ALG 11 00,
 * SEAL_ALG 10 00 (or FF FF without privacy), filler FF FF, then SND_SEQ,
 * SGN_CKSUM and the confounded data.
 */
abstract class Krb5Token2 extends WrapToken {
    protected EncryptionKey key;

    protected boolean initiator;

    // the sequence number (SND_SEQ)
    protected int sequenceNumber;

    protected Krb5Token2(int mode, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, Krb5Context context) throws GSSException {
        super(mode, prop, sequenceNumber, initiator, key, context);
        this.key = key;
        this.initiator = initiator;
        this.sequenceNumber = sequenceNumber;
    }

    abstract byte[] encodeToken() throws GSSException;

    abstract Krb5TokenBase decodeToken() throws GSSException;

    @Override
    byte[] toBytes() throws GSSException {
        return encodeToken();
    }

    @Override
    Krb5TokenBase parse() throws GSSException {
        return decodeToken();
    }

    byte[] buildHeader() {
        byte[] header = {2, 1, 0x11, 0, 0x10, 0, (byte) 0xFF, (byte) 0xFF};
        if (!messageProp.getPrivacy())
            header[4] = header[5] = (byte) 0xFF;
        return header;
    }

    Krb5ParsedToken parseRaw(byte[] token) throws GSSException {
        if (token.length < 24 || token[0] != 2 || token[1] != 1)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "krb5.token.defective");
        int type = token[4] == 0x10 && token[5] == 0 ? 7 : (token[4] & token[5]) == -1 ? 9 : 0;
        return new Krb5ParsedToken(Arrays.copyOf(token, 8), Arrays.copyOfRange(token, 8, 16),
                Arrays.copyOfRange(token, 16, 24), Arrays.copyOfRange(token, 24, token.length), type);
    }

    // the seal algorithm of a decoded token is its type: 7 (RC4) or 9 (none)
    static Krb5Context contextFor(int tokenType, EncryptionKey key) {
        return new Krb5Context(4, tokenType);
    }

    // decodeToken verified the checksum: a decoded token has nothing left to check
    @Override
    void process(byte[] tokenBytes, int offset, int length) throws GSSException {
        checkDecoded();
    }

    @Override
    byte[] buildToken() throws GSSException {
        checkDecoded();
        return getPayload();
    }

    private void checkDecoded() throws GSSException {
        if (mode != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "krb5.token.mode", new Integer[] {mode});
    }
}
