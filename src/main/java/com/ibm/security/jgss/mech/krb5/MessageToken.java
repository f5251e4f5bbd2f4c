/*
 * Shared setup for RFC 4121 wrap tokens. The constructor checks the token type, key and properties
 * and fixes the flags byte. Subclasses build headers with buildHeaderBytes, checksum with
 * makeChecksum and split received bytes with parseToken. toBytes and parse route the generic token
 * calls to the subclass's wrap and unwrap.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base of the RFC 4121 wrap tokens. A token is made to be sent (type 1),
 * to be received (type 2), or holds what the receiver unwrapped (type 3).
 */
abstract class MessageToken extends Krb5TokenBase {
    protected static final byte[] privacyFlags = {0x02};

    protected int tokenType;

    protected byte[] flags;

    // sent in header bytes 8-11
    protected int sequenceNumber;

    // true on the initiator's side
    protected boolean initiator;

    protected EncryptionKey key;

    protected MessageToken(int tokenType, byte[] flags, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key) throws GSSException {
        if (tokenType < 1 || tokenType > 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "krb5.token.mode", new Integer[] {tokenType});
        if (key == null || prop == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, "krb5.token.argument");
        this.tokenType = tokenType;
        // Without explicit flags, the byte follows the message properties: privacy requested gives
        // 0x02, otherwise 0.
        this.flags = flags != null ? flags : new byte[] {prop.getPrivacy() ? privacyFlags[0] : 0};
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.key = key;
    }

    /** TOK_ID 05 04, flags, filler FF, EC 0, RRC 0 */
    protected byte[] buildHeaderBytes() {
        // Only flags[0] goes on the wire. EC and RRC are sent as zero, matching the zeroed header
        // ParsedToken.getChecksumHeader rebuilds on receipt.
        return new byte[] {5, 4, flags[0], (byte) 0xFF, 0, 0, 0, 0};
    }

    protected byte[] makeChecksum(byte[] header, byte[] data, int offset, int length, int usage, EncryptionKey key) throws GSSException {
        // The copy gives MicChecksum exactly the slice. For example, offset 4 and length 10 of a
        // 20-byte array checksums bytes 4 to 13.
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        return new MicChecksum(header, part, key, initiator, usage).getChecksum();
    }

    protected ParsedToken parseToken(byte[] token) throws GSSException {
        // Sixteen bytes is the header alone, so a token with an empty body still parses. Null
        // input is reported as a defective token.
        if (token == null || token.length < 16 || token[0] != 5 || token[1] != 4)
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "krb5.token.defective");
        return new ParsedToken(token);
    }

    abstract byte[] getPayload() throws GSSException;

    abstract byte[] wrap() throws GSSException;

    abstract Krb5TokenBase unwrap() throws GSSException;

    @Override
    byte[] toBytes() throws GSSException {
        return wrap();
    }

    @Override
    Krb5TokenBase parse() throws GSSException {
        return unwrap();
    }
}
