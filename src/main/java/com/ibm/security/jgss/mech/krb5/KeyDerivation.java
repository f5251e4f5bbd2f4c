/*
 * Derives the per-message key in two HMAC-MD5 rounds. The first is keyed with the session key over
 * the encoded usage number, and its output keys the second round over the data.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourCrypto;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * The RFC 4757 key derivation of the RC4 tokens:
 * HMAC-MD5(HMAC-MD5(key, usage as 4 little-endian bytes), data).
 */
final class KeyDerivation {
   private final EncryptionKey key;
   private final byte[] data;
   private final int usage;

   KeyDerivation(EncryptionKey key, byte[] data, int usage) {
      this.key = key;
      this.data = data;
      this.usage = usage;
   }

   byte[] derive() throws GeneralSecurityException, KrbCryptoException {
      Mac mac = Mac.getInstance("HmacMD5");
      // One Mac instance serves both rounds, and the inner call completes before its result
      // becomes the outer key.
      return ArcFourCrypto.hmac(mac, ArcFourCrypto.hmac(mac, key.getBytes(), ArcFourCrypto.usageBytes(usage)), data);
   }
}
