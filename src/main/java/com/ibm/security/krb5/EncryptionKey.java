/*
 * Holds key bytes with their etype and an optional version. A key is built directly, from DER, or
 * from a password through acquireSecretKey, and findKey chooses among several. getBytes returns
 * the same array destroy zeroes, so callers holding it see the wipe.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.crypto.Decryptor;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * A Kerberos key: EncryptionKey ::= SEQUENCE { keytype [0] Int32, keyvalue [1] OCTET STRING },
 * plus the key version number where known.
 */
public class EncryptionKey implements Cloneable {
    private final int keyType;
    private byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(int etype, byte[] key) {
        this(key, etype, null);
    }

    public EncryptionKey(byte[] key, int etype, Integer kvno) {
        // The caller's array is cloned, so the caller may wipe its own copy; acquireSecretKey and
        // clone both rely on this.
        this.keyValue = key.clone();
        this.keyType = etype;
        this.kvno = kvno;
    }

    public EncryptionKey(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData();
        this.keyType = in.getExplicit(0).getInteger();
        this.keyValue = in.getExplicit(1).getOctetString();
        // The DER form carries no version number, so a parsed key has kvno null.
        this.kvno = null;
    }

    /** The key made from a password: AES (etypes 17, 18) as RFC 3962, triple DES (16) as RFC 3961. */
    public static EncryptionKey acquireSecretKey(char[] password, String salt, int etype, byte[] s2kparams)
            throws KrbException {
        byte[] key;
        if (etype == 17 || etype == 18) {
            // Etype 17 asks for a 16-byte key and 18 for a 32-byte key, with s2kparams passed
            // through.
            key = Decryptor.stringToKey(password, salt, s2kparams, etype == 17 ? 16 : 32);
        } else if (etype == 16) {
            key = Des3EType.stringToKey(new String(password), salt);
        } else {
            throw new KrbException(14);
        }
        EncryptionKey k = new EncryptionKey(etype, key);
        // Zeroing the derived bytes leaves k untouched, since k holds its own clone.
        Arrays.fill(key, (byte) 0);
        return k;
    }

    /** The key of that etype with the highest version number, null when none. */
    public static EncryptionKey findKey(int etype, EncryptionKey[] keys) {
        EncryptionKey found = null;
        for (int i = 0; keys != null && i < keys.length; i++) {
            EncryptionKey k = keys[i];
            // A match replaces the held pick when none is held, when the held key has no version,
            // or when the new version is higher. With versions 2, null, 3 in that order, 2 is
            // taken, null is skipped, and 3 wins. An equal version keeps the earlier key.
            if (k.keyType == etype && (found == null || found.kvno == null
                    || (k.kvno != null && k.kvno.intValue() > found.kvno.intValue()))) {
                found = k;
            }
        }
        return found;
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(keyType))
                .putExplicit(1, new DerOutputStream().putOctetString(keyValue))).toByteArray();
    }

    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    @Override
    public Object clone() {
        // The cloning constructor gives the copy its own bytes, so destroying the copy leaves this
        // key intact.
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }
}
