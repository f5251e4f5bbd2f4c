package com.ibm.security.krb5.internal.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The pieces of RFC 4757 (RC4-HMAC) the RC4 wrap tokens use. */
public final class ArcFourCrypto {
   /** "signaturekey" with its terminating zero: HMAC(K, this) is the signing key. */
   public static final byte[] SIGNATURE_CONSTANT = {'s', 'i', 'g', 'n', 'a', 't', 'u', 'r', 'e', 'k', 'e', 'y', 0};

   /** A key usage as the 4-byte little-endian integer RFC 4757 puts before the checksummed data. */
   public static byte[] usageBytes(int usage) {
      return new byte[] {(byte)usage, (byte)(usage >>> 8), (byte)(usage >>> 16), (byte)(usage >>> 24)};
   }

   /** RC4 of data[off, off + len) under key; encryption and decryption are the same operation. */
   public static byte[] crypt(byte[] key, byte[] data, int off, int len, boolean encrypt) throws KrbCryptoException {
      try {
         Cipher rc4 = Cipher.getInstance("ARCFOUR");
         rc4.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
         return rc4.doFinal(data, off, len);
      } catch (GeneralSecurityException e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /** The MAC of data under key, with the caller's Mac algorithm. */
   public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws KrbCryptoException {
      try {
         mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
         return mac.doFinal(data);
      } catch (GeneralSecurityException e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }
}
