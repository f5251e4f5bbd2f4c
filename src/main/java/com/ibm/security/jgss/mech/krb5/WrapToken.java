/*
 * Builds and reads the header of a Kerberos wrap token and picks the concrete token class that
 * handles the rest of the token. The static factories fromBytes and fromStream first call
 * algorithmFor to get a Krb5Context from the message's QOP or, when the QOP is 0, from the key's
 * encryption type. They then construct one of four subclasses, chosen by that context's sign
 * algorithm. Every instance holds its mode, message properties, context, sequence number,
 * direction and key. buildHeaderBytes writes the fixed header, splitToken reads it back, and
 * subclasses supply process and buildToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class WrapToken extends Krb5TokenBase {
    /**
     * Two-byte identifier at the start of every header; splitToken rejects a token whose first two
     * bytes differ from it.
     */
    protected static final byte[] tokenId = {(byte) 1, (byte) 1};

    /**
     * Four 0xFF bytes that follow the sign algorithm in the header; splitToken skips them without
     * checking their contents.
     */
    protected static final byte[] filler = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};

    protected MessageProp messageProp;

    protected Krb5Context context;

    protected int sequenceNumber;

    /**
     * Starts as true but is always overwritten by the constructor.
     */
    protected boolean initiator = true;

    protected EncryptionKey encryptionKey;

    /**
     * Set only by the second constructor; getPayload returns it in mode 3.
     */
    protected byte[] checksum = null;

    protected byte[] header = null;

    /**
     * The constructor accepts only 1, 2 or 3; the getters for payload, header and algorithm work
     * only in mode 3.
     */
    protected int mode;

    private static Debug debugLog = new Debug();

    /**
     * Looked up by array index at each error site, so reordering or removing entries changes which
     * message each failure reports.
     */
    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /** Reverses the XOR encoding of the message strings, cycling through a five-value key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded messages share one String instance.
        return new String(chars).intern();
    }

    static WrapToken fromBytes(int mode, byte[] tokenBytes, int offset, int length, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey) throws GSSException {
        // The QOP, or the key when the QOP is 0, decides the subclass. For example, QOP 0 with key
        // type 16 yields sign algorithm 5, which goes to WrapToken2.
        Krb5Context context = algorithmFor(messageProp, encryptionKey);
        switch (context.getSignAlgorithm()) {
            case 2:
            case 5:
                return new WrapToken2(mode, tokenBytes, offset, length, messageProp, sequenceNumber, initiator, encryptionKey, context);
            case 4:
                return new Krb5WrapToken2(mode, tokenBytes, offset, length, messageProp, sequenceNumber, initiator, encryptionKey, context);
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17], new Integer[] { new Integer(context.getSignAlgorithm()) });
        return null;
    }

    static WrapToken fromStream(int mode, InputStream is, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey) throws GSSException {
        // Same dispatch as fromBytes, but the chosen subclasses read the token from the stream.
        Krb5Context context = algorithmFor(messageProp, encryptionKey);
        switch (context.getSignAlgorithm()) {
            case 2:
            case 5:
                return new StreamWrapToken(mode, is, messageProp, sequenceNumber, initiator, encryptionKey, context);
            case 4:
                return new Krb5WrapTokenStream(mode, is, messageProp, sequenceNumber, initiator, encryptionKey, context);
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14], new Integer[] { new Integer(context.getSignAlgorithm()) });
        return null;
    }

    /**
     * A nonzero QOP fixes the pair directly and does not need the key, so a null key is accepted
     * here. Only QOP 0 falls through to the key-based choice below.
     */
    static Krb5Context algorithmFor(int qop, EncryptionKey encryptionKey) throws GSSException {
        Krb5Context context;
        if (qop != 0) {
            int sealAlg = 0;
            // Maps QOP to seal algorithm: 2 gives 6, 5 gives 8 and 4 gives 7. Any other nonzero
            // value is reported as BAD_QOP.
            if (qop == 2) {
                sealAlg = 6;
            } else if (qop == 5) {
                sealAlg = 8;
            } else if (qop == 4) {
                sealAlg = 7;
            } else {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[9], new Integer[] { new Integer(qop) });
            }
            context = new Krb5Context(qop, sealAlg);
            debugLog.out(6, messages[12] + context);
            return context;
        }
        // With QOP 0 the key is the only input left, so a missing key is reported as FAILURE
        // rather than BAD_QOP.
        if (encryptionKey == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10]);
        int eType = encryptionKey.getEType();
        // Key type 16 gives sign 5 and seal 8, RC4-HMAC types give 4 and 7, and every other type
        // falls back to 2 and 6.
        if (eType == 16) {
            context = new Krb5Context(5, 8);
        } else if (EncryptedData.isRc4HMacEncType(eType)) {
            context = new Krb5Context(4, 7);
        } else {
            context = new Krb5Context(2, 6);
        }
        debugLog.out(6, messages[11] + context + messages[13] + eType);
        return context;
    }

    private static Krb5Context algorithmFor(MessageProp messageProp, EncryptionKey encryptionKey) throws GSSException {
        // Checked before getQOP so that a missing MessageProp is reported as BAD_QOP.
        if (messageProp == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[3]);
        return algorithmFor(messageProp.getQOP(), encryptionKey);
    }

    protected WrapToken(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey, Krb5Context context) throws GSSException {
        // Mode is checked first, so an invalid mode is reported even when other arguments are also
        // null.
        if (mode == 1 || mode == 2 || mode == 3) {
            this.mode = mode;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[] { new Integer(mode) });
        }
        if (encryptionKey == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8]);
        if (messageProp == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7]);
        if (context == null)
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5]);
        this.messageProp = messageProp;
        this.context = context;
        this.sequenceNumber = sequenceNumber;
        this.initiator = initiator;
        this.encryptionKey = encryptionKey;
    }

    /**
     * Used when checksum and header are already known. They are stored after the validating
     * constructor has run.
     */
    protected WrapToken(int mode, MessageProp messageProp, int sequenceNumber, boolean initiator, EncryptionKey encryptionKey, byte[] checksum, byte[] header, Krb5Context context) throws GSSException {
        this(mode, messageProp, sequenceNumber, initiator, encryptionKey, context);
        this.checksum = checksum;
        this.header = header;
    }

    protected byte[] buildHeaderBytes() throws GSSException {
        byte[] sgn_alg = this.context.getSignAlgorithmBytes();
        // With a two-byte sign algorithm this gives 2 + 2 + 4 = 8 bytes, the same header length
        // that splitToken copies.
        byte[] headerBytes = new byte[tokenId.length + sgn_alg.length + filler.length];
        System.arraycopy(tokenId, 0, headerBytes, 0, tokenId.length);
        System.arraycopy(sgn_alg, 0, headerBytes, tokenId.length, sgn_alg.length);
        System.arraycopy(filler, 0, headerBytes, tokenId.length + sgn_alg.length, filler.length);
        return headerBytes;
    }

    protected void writeTo(ByteArrayOutputStream baos) throws GSSException {
        if (baos == null)
            I18NException.throwIllegalArgumentException(messages[0]);
        byte[] bytes = buildHeaderBytes();
        baos.write(bytes, 0, bytes.length);
    }

    protected TokenParts splitToken(byte[] tokenBytes) throws Exception {
        int current = 0;
        // The first 8 bytes are kept whole as the header. Its fields are then parsed from the same
        // offsets.
        byte[] header = new byte[8];
        System.arraycopy(tokenBytes, current, header, 0, 8);
        byte[] tokenType = new byte[tokenId.length];
        System.arraycopy(tokenBytes, current, tokenType, 0, tokenId.length);
        current += tokenId.length;
        if (!Arrays.equals(tokenType, tokenId))
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[16]);
        byte[] sgn_algBytes = new byte[2];
        System.arraycopy(tokenBytes, current, sgn_algBytes, 0, 2);
        current += 2;
        // The checksum size below comes from this value read from the token, not from
        // this.context.
        int sgn_alg = Krb5Context.parseSignAlgorithm(sgn_algBytes);
        current += filler.length;
        // Sequence number bytes occupy offsets 8 to 15, right after the 8-byte header, and are not
        // decrypted here.
        byte[] sequenceNumberBytes = new byte[8];
        System.arraycopy(tokenBytes, current, sequenceNumberBytes, 0, 8);
        current += 8;
        int checksumSize = 0;
        // Sign algorithm 5 carries a 20-byte checksum and all others carry 8. A token therefore
        // needs at least 16 + 20 = 36 bytes for algorithm 5 and 24 bytes otherwise.
        if (sgn_alg == 5) {
            checksumSize = 20;
        } else {
            checksumSize = 8;
        }
        // Only the checksum read is bounds-checked against the token length.
        if (current + checksumSize > tokenBytes.length)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15]);
        byte[] checksumBytes = new byte[checksumSize];
        System.arraycopy(tokenBytes, current, checksumBytes, 0, checksumSize);
        return new TokenParts(sgn_alg, header, sequenceNumberBytes, checksumBytes);
    }

    byte[] getPayload() throws GSSException {
        // Only mode 3 exposes the stored checksum as payload. Other modes are reported as
        // UNAVAILABLE together with the mode number.
        if (this.mode == 3)
            return this.checksum;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new Integer[] { new Integer(this.mode) });
        return null;
    }

    int getSequenceNumber() {
        return this.sequenceNumber;
    }

    MessageProp getMessageProp() {
        return this.messageProp;
    }

    byte[] getHeader() throws GSSException {
        // Like getPayload, the header set by the second constructor is available only in mode 3.
        if (this.mode == 3)
            return this.header;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[4], new Integer[] { new Integer(this.mode) });
        return null;
    }

    int getAlgorithmType() throws GSSException {
        if (this.mode == 3)
            return this.context.getSignAlgorithm();
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[1], new Integer[] { new Integer(this.mode) });
        return -1;
    }

    /**
     * Subclasses parse the token bytes starting at offset for length bytes, using the state set by
     * the constructor.
     */
    abstract void process(byte[] tokenBytes, int offset, int length) throws GSSException;

    /**
     * Subclasses assemble the complete token, and writeTo can supply its leading header.
     */
    abstract byte[] buildToken() throws GSSException;
}
