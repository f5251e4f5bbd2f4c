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
    protected static final byte[] tokenId = {(byte) 1, (byte) 1};

    protected static final byte[] filler = {(byte) 255, (byte) 255, (byte) 255, (byte) 255};

    protected MessageProp messageProp;

    protected Krb5Context algorithm;

    protected int keyUsage;

    protected boolean confidential = true;

    protected EncryptionKey encryptionKey;

    protected byte[] payload = null;

    protected byte[] checksum = null;

    protected int mode;

    private static Debug debug2 = new Debug();

    private static final String[] messages3 = {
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
        return new String(chars).intern();
    }

    static WrapToken fromBytes(int keyUsage, byte[] tokenBytes, int offset, int length, MessageProp messageProp, int mode, boolean permitNullChecksum, EncryptionKey encryptionKey) throws GSSException {
        Krb5Context algorithm = algorithmFor(messageProp, encryptionKey);
        switch (algorithm.getSignAlgorithm()) {
            case 2:
            case 5:
                return new WrapToken2(keyUsage, tokenBytes, offset, length, messageProp, mode, permitNullChecksum, encryptionKey, algorithm);
            case 4:
                return new Krb5WrapToken2(keyUsage, tokenBytes, offset, length, messageProp, mode, permitNullChecksum, encryptionKey, algorithm);
        }
        I18NException.throwGSSException(14, 0, messages3[17], new Integer[] { new Integer(algorithm.getSignAlgorithm()) });
        return null;
    }

    static WrapToken fromStream(int keyUsage, InputStream is, MessageProp messageProp, int mode, boolean permitNullChecksum, EncryptionKey encryptionKey) throws GSSException {
        Krb5Context algorithm = algorithmFor(messageProp, encryptionKey);
        switch (algorithm.getSignAlgorithm()) {
            case 2:
            case 5:
                return new StreamWrapToken(keyUsage, is, messageProp, mode, permitNullChecksum, encryptionKey, algorithm);
            case 4:
                return new Krb5WrapTokenStream(keyUsage, is, messageProp, mode, permitNullChecksum, encryptionKey, algorithm);
        }
        I18NException.throwGSSException(14, 0, messages3[14], new Integer[] { new Integer(algorithm.getSignAlgorithm()) });
        return null;
    }

    static Krb5Context algorithmFor(int qop, EncryptionKey encryptionKey) throws GSSException {
        Krb5Context algorithm;
        if (qop != 0) {
            int type = 0;
            if (qop == 2) {
                type = 6;
            } else if (qop == 5) {
                type = 8;
            } else if (qop == 4) {
                type = 7;
            } else {
                I18NException.throwGSSException(14, 0, messages3[9], new Integer[] { new Integer(qop) });
            }
            algorithm = new Krb5Context(qop, type);
            debug2.out(6, messages3[12] + algorithm);
            return algorithm;
        }
        if (encryptionKey == null)
            I18NException.throwGSSException(11, 0, messages3[10]);
        int eType = encryptionKey.getEType();
        if (eType == 16) {
            algorithm = new Krb5Context(5, 8);
        } else if (EncryptedData.isRc4HMacEncType(eType)) {
            algorithm = new Krb5Context(4, 7);
        } else {
            algorithm = new Krb5Context(2, 6);
        }
        debug2.out(6, messages3[11] + algorithm + messages3[13] + eType);
        return algorithm;
    }

    private static Krb5Context algorithmFor(MessageProp messageProp, EncryptionKey encryptionKey) throws GSSException {
        if (messageProp == null)
            I18NException.throwGSSException(14, 0, messages3[3]);
        int qop = messageProp.getQOP();
        return algorithmFor(qop, encryptionKey);
    }

    protected WrapToken(int keyUsage, MessageProp messageProp, int mode, boolean permitNullChecksum, EncryptionKey encryptionKey, Krb5Context algorithm) throws GSSException {
        if (keyUsage == 1 || keyUsage == 2 || keyUsage == 3) {
            this.mode = keyUsage;
        } else {
            I18NException.throwGSSException(11, 0, messages3[6], new Integer[] { new Integer(keyUsage) });
        }
        if (encryptionKey == null)
            I18NException.throwGSSException(11, 0, messages3[8]);
        if (messageProp == null)
            I18NException.throwGSSException(14, 0, messages3[7]);
        if (algorithm == null)
            I18NException.throwGSSException(14, 0, messages3[5]);
        this.messageProp = messageProp;
        this.algorithm = algorithm;
        this.keyUsage = mode;
        this.confidential = permitNullChecksum;
        this.encryptionKey = encryptionKey;
    }

    protected WrapToken(int keyUsage, MessageProp messageProp, int mode, boolean permitNullChecksum, EncryptionKey encryptionKey, byte[] payload, byte[] checksum, Krb5Context algorithm) throws GSSException {
        this(keyUsage, messageProp, mode, permitNullChecksum, encryptionKey, algorithm);
        this.payload = payload;
        this.checksum = checksum;
    }

    protected byte[] buildHeaderBytes() throws GSSException {
        byte[] sgn_alg = this.algorithm.getSignAlgorithmBytes();
        byte[] headerBytes = new byte[tokenId.length + sgn_alg.length + filler.length];
        System.arraycopy(tokenId, 0, headerBytes, 0, tokenId.length);
        System.arraycopy(sgn_alg, 0, headerBytes, tokenId.length, sgn_alg.length);
        System.arraycopy(filler, 0, headerBytes, tokenId.length + sgn_alg.length, filler.length);
        return headerBytes;
    }

    protected void writeTo(ByteArrayOutputStream baos) throws GSSException {
        if (baos == null)
            I18NException.throwIllegalArgumentException(messages3[0]);
        byte[] bytes = buildHeaderBytes();
        baos.write(bytes, 0, bytes.length);
    }

    protected TokenParts splitToken(byte[] tokenBytes) throws Exception {
        int current = 0;
        byte[] header = new byte[8];
        System.arraycopy(tokenBytes, current, header, 0, 8);
        byte[] tokenType = new byte[tokenId.length];
        try {
            System.arraycopy(tokenBytes, current, tokenType, 0, tokenId.length);
            current += tokenId.length;
            if (!Arrays.equals(tokenType, tokenId))
                I18NException.throwGSSException(10, 0, messages3[16]);
        } catch (Exception e) {
            throw e;
        }
        byte[] sgn_algBytes = new byte[2];
        System.arraycopy(tokenBytes, current, sgn_algBytes, 0, 2);
        current += 2;
        int sgn_alg = Krb5Context.parseSignAlgorithm(sgn_algBytes);
        current += filler.length;
        byte[] sequenceNumberBytes = new byte[8];
        System.arraycopy(tokenBytes, current, sequenceNumberBytes, 0, 8);
        current += 8;
        int checksumSize = 0;
        if (sgn_alg == 5) {
            checksumSize = 20;
        } else {
            checksumSize = 8;
        }
        try {
            if (current + checksumSize > tokenBytes.length)
                I18NException.throwGSSException(11, 0, messages3[15]);
        } catch (Exception e) {
            throw e;
        }
        byte[] checksumBytes = new byte[checksumSize];
        System.arraycopy(tokenBytes, current, checksumBytes, 0, checksumSize);
        current += checksumSize;
        return new TokenParts(sgn_alg, header, sequenceNumberBytes, checksumBytes);
    }

    byte[] getPayload() throws GSSException {
        if (this.mode == 3)
            return this.payload;
        I18NException.throwGSSException(16, 0, messages3[2], new Integer[] { new Integer(this.mode) });
        return null;
    }

    int getKeyUsage() {
        return this.keyUsage;
    }

    MessageProp getMessageProp() {
        return this.messageProp;
    }

    byte[] getChecksum() throws GSSException {
        if (this.mode == 3)
            return this.checksum;
        I18NException.throwGSSException(16, 0, messages3[4], new Integer[] { new Integer(this.mode) });
        return null;
    }

    int getAlgorithmType() throws GSSException {
        if (this.mode == 3)
            return this.algorithm.getSignAlgorithm();
        I18NException.throwGSSException(16, 0, messages3[1], new Integer[] { new Integer(this.mode) });
        return -1;
    }

    abstract void process(byte[] tokenBytes, int offset, int length) throws GSSException;

    abstract byte[] buildToken() throws GSSException;
}
