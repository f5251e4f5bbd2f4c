/*
 * Builds encrypted data in one of two ways: by encrypting plain text under a key, taking etype and
 * version from that key, or by parsing the DER form. asn1Encode writes that same form back. engine
 * picks the cipher by etype, so only etypes 16, 17 and 18 can be encrypted or decrypted, while
 * parsing accepts any etype.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.EncryptionType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * EncryptedData ::= SEQUENCE { etype [0] Int32, kvno [1] UInt32 OPTIONAL, cipher [2] OCTET STRING }.
 * AES (etypes 17, 18) goes through Decryptor, triple DES (16) through Des3EType.
 */
public class EncryptedData {
    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException {
        this.eType = key.getEType();
        // The version number may be null, and asn1Encode then leaves out the optional [1] field.
        this.kvno = key.getKeyVersionNumber();
        // An unsupported key etype makes engine throw KrbException(14), so no object is made.
        this.cipher = engine(eType).encrypt(plain, key.getBytes(), ivec, usage);
    }

    public EncryptedData(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData();
        this.eType = in.getExplicit(0).getInteger();
        // Fields are read in SEQUENCE order. kvno stays null when tag [1] is absent, so the
        // field's absence survives a round trip through asn1Encode.
        DerValue v = in.getOptional(1);
        this.kvno = v == null ? null : Integer.valueOf(v.getInteger());
        this.cipher = in.getExplicit(2).getOctetString();
    }

    private static EncryptionType engine(int etype) throws KrbException {
        if (etype == 17 || etype == 18) {
            return new Decryptor();
        }
        if (etype == 16) {
            return new Des3EType();
        }
        throw new KrbException(14);
    }

    /** The plain text; KrbApErrException(31) when the key (or usage) does not fit. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        // engine runs before the etype comparison, so data of an unsupported etype throws
        // KrbException(14) whatever the key. Data of etype 18 with a key of etype 17 throws
        // KrbApErrException(31).
        EncryptionType e = engine(eType);
        if (key.getEType() != eType) {
            throw new KrbApErrException(31);
        }
        e.decrypt(cipher, key.getBytes(), null, usage);
        return e.decryptedData(cipher);
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream seq = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(eType));
        if (kvno != null) {
            seq.putExplicit(1, new DerOutputStream().putInteger(kvno.intValue()));
        }
        seq.putExplicit(2, new DerOutputStream().putOctetString(cipher));
        return new DerOutputStream().putSequence(seq).toByteArray();
    }

    public byte[] getBytes() {
        return cipher;
    }

    public int getEType() {
        return eType;
    }

    public static boolean isDesEncType(int etype) {
        // The range is inclusive: etypes 1, 2 and 3 count, while 0 and 4 do not.
        return etype >= 1 && etype <= 3;
    }

    public static boolean isRc4HMacEncType(int etype) {
        return etype == 23 || etype == 24;
    }
}
