/*
 * Checks the core Kerberos value types. Principal names parse, print, derive salts and survive a
 * DER round trip. A KRB-ERROR carrying METHOD-DATA decodes back equal and yields etype, salt and
 * parameters from its preauth hints. Encrypted data round-trips under both AES key sizes and
 * refuses a wrong key usage or a flipped byte. Password-derived keys and key lookup follow the
 * requested etype. The private helpers build DER by hand, so the decoders are fed input the
 * library did not produce itself.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.Test;

import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

class CoreTypesTest {

    @Test
    void principalNameParsesAndCodes() throws Exception {
        // The escaped slash keeps "a/b" as one component, so the name has two components; the
        // second argument is the name type read back after decoding.
        PrincipalName p = new PrincipalName("HTTP/a\\/b@EXAMPLE.COM", 2);
        assertArrayEquals(new String[] { "HTTP", "a/b" }, p.getNameStrings());
        assertEquals("EXAMPLE.COM", p.getRealmAsString());
        assertEquals("HTTP/a\\/b@EXAMPLE.COM", p.toString());
        // The salt is the realm followed by every component, with no separators and the escape
        // removed: "EXAMPLE.COM" + "HTTP" + "a/b".
        assertEquals("EXAMPLE.COMHTTPa/b", p.getSalt());

        // The encoding holds no realm, so the realm is passed in separately; without it the
        // decoded name would not equal p.
        PrincipalName back = new PrincipalName(new DerValue(p.asn1Encode()), p.getRealm());
        assertEquals(p, back);
        assertEquals(2, back.getNameType());

        PrincipalName bare = new PrincipalName("alice");
        assertNull(bare.getRealm());
        // A realm-less name still matches a name with a realm when the components agree; it fails
        // against p because p's components differ.
        assertTrue(bare.match(new PrincipalName("alice@X")));
        assertFalse(bare.match(p));
        // Both an empty realm and an empty name are refused with RealmException.
        assertThrows(RealmException.class, () -> bare.setRealm(""));
        assertThrows(RealmException.class, () -> new PrincipalName(""));
    }

    @Test
    void krbErrorCarriesPreauthHints() throws Exception {
        // PA-ETYPE-INFO2 { {18, "SALT", 00001000}, {17} } and PA-ETYPE-INFO { {16, "OLD"} } in METHOD-DATA
        byte[] info2 = seq(entry(18, new DerOutputStream().putGeneralString("SALT"), new byte[] { 0, 0, 16, 0 }), entry(17, null, null));
        // This older-style entry gives its salt as an OCTET STRING rather than a GeneralString, so
        // the salt decoder must handle both forms.
        byte[] info = seq(entry(16, new DerOutputStream().putOctetString("OLD".getBytes("UTF-8")), null));
        // METHOD-DATA is itself a SEQUENCE of PA-DATA, built with the same seq helper as the hint
        // lists inside it.
        byte[] methodData = seq(new PAData(19, info2).asn1Encode(), new PAData(11, info).asn1Encode());
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        PrincipalName server = new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        // A fixed time is used so the decoded copy can compare equal to this one field for field.
        KRBError error = new KRBError(null, null, new KerberosTime(1700000000000L), 42, 25, client, server, "need preauth", methodData);

        KRBError back = new KRBError(error.asn1Encode());
        assertEquals(error, back);
        assertEquals(25, back.errorCode);
        assertEquals("need preauth", back.eText);
        assertArrayEquals(methodData, back.eData);
        assertEquals(client, back.cName);
        // getEType gives 18, the etype of the first ETYPE-INFO2 entry here.
        assertEquals(18, back.getEType());

        PAData.SaltAndParams sp = PAData.getSaltAndParams(18, back.getPA());
        assertEquals("SALT", sp.salt);
        assertArrayEquals(new byte[] { 0, 0, 16, 0 }, sp.params);
        // The etype 17 entry was written without a salt, so its salt is null.
        assertNull(PAData.getSaltAndParams(17, back.getPA()).salt);
        // Etype 16 appears only in the PA-ETYPE-INFO list, and its octet-string salt is read back
        // as text.
        assertEquals("OLD", PAData.getSaltAndParams(16, back.getPA()).salt);
        // A null hint list still gives a SaltAndParams object, with a null salt, rather than null
        // itself.
        assertNull(PAData.getSaltAndParams(18, null).salt);

        // Clearing eData removes every hint: getPA becomes null and getEType falls back to 0.
        back.eData = null;
        assertNull(back.getPA());
        assertEquals(0, back.getEType());
        // A principal name's encoding is not a KRB-ERROR, so decoding it fails with Asn1Exception.
        assertThrows(Asn1Exception.class, () -> new KRBError(client.asn1Encode()));
    }

    @Test
    void encryptedDataAesRoundTrip() throws Exception {
        byte[] plain = "a Kerberos message".getBytes("UTF-8");
        for (int etype = 17; etype <= 18; etype++) {
            // The key length follows the etype: 16 bytes for 17 and 32 bytes for 18; the key
            // version is 3.
            EncryptionKey key = new EncryptionKey(new byte[etype == 17 ? 16 : 32], etype, 3);
            EncryptedData sent = new EncryptedData(key, plain, 11);
            EncryptedData got = new EncryptedData(new DerValue(sent.asn1Encode()));
            assertEquals(etype, got.getEType());
            assertArrayEquals(sent.asn1Encode(), got.asn1Encode());
            assertArrayEquals(plain, got.decrypt(key, 11));
            // Usage 12 derives different keys from the usage 11 used to encrypt, so the integrity
            // check fails with return code 31.
            assertEquals(31, assertThrows(KrbApErrException.class, () -> got.decrypt(key, 12)).returnCode());
            byte[] cipher = sent.asn1Encode();
            // The cipher octets are the last field of the encoding, so flipping a bit five bytes
            // from the end changes the ciphertext itself.
            cipher[cipher.length - 5] ^= 1;
            EncryptedData changed = new EncryptedData(new DerValue(cipher));
            assertEquals(31, assertThrows(KrbApErrException.class, () -> changed.decrypt(key, 11)).returnCode());
        }
        // A key of etype 23 is refused at encryption with return code 14; this constructor takes
        // the etype first.
        assertEquals(14, assertThrows(KrbException.class, () -> new EncryptedData(new EncryptionKey(23, new byte[16]), plain, 11)).returnCode());
    }

    @Test
    void passwordKeyFollowsEtype() throws Exception {
        // RFC 3962 appendix B, iteration count 1
        EncryptionKey k = EncryptionKey.acquireSecretKey("password".toCharArray(), "ATHENA.MIT.EDUraeburn", 17, new byte[] { 0, 0, 0, 1 });
        // The expected value is the 16-byte key for this password, this salt and one iteration.
        assertEquals("42263c6e89f4fc28b8df68ee09799f15", hex(k.getBytes()));
        // With null parameters, etype 18 still yields a full 32-byte key.
        assertEquals(32, EncryptionKey.acquireSecretKey("p".toCharArray(), "s", 18, null).getBytes().length);
        assertEquals(14, assertThrows(KrbException.class, () -> EncryptionKey.acquireSecretKey("p".toCharArray(), "s", 99, null)).returnCode());
        EncryptionKey[] keys = { new EncryptionKey(new byte[16], 17, 1), new EncryptionKey(new byte[16], 17, 4), new EncryptionKey(new byte[32], 18, 2) };
        // Of the two etype 17 keys, keys[1] with version 4 is returned, not the version 1 key.
        assertSame(keys[1], EncryptionKey.findKey(17, keys));
        assertNull(EncryptionKey.findKey(16, keys));
    }

    /**
     * Builds one hint entry: etype under [0], an optional salt under [1] and optional params under
     * [2] as an OCTET STRING, all in one SEQUENCE. The salt arrives already encoded, so the caller
     * chooses GeneralString or OCTET STRING.
     */
    private static byte[] entry(int etype, DerOutputStream salt, byte[] params) throws Exception {
        DerOutputStream e = new DerOutputStream().putExplicit(0, new DerOutputStream().putInteger(etype));
        if (salt != null) {
            e.putExplicit(1, salt);
        }
        if (params != null) {
            e.putExplicit(2, new DerOutputStream().putOctetString(params));
        }
        return new DerOutputStream().putSequence(e).toByteArray();
    }

    /**
     * Concatenates items that are already encoded into the body of a single SEQUENCE.
     */
    private static byte[] seq(byte[]... items) throws Exception {
        DerOutputStream body = new DerOutputStream();
        for (byte[] i : items) {
            body.write(i);
        }
        return new DerOutputStream().putSequence(body).toByteArray();
    }

    /**
     * Two lowercase hex digits per byte; for example, 0x0f becomes "0f".
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
