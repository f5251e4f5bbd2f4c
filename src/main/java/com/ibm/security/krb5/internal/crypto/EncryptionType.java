/*
 * Declares what each Kerberos encryption type supplies (sizes, type numbers, keyed encryption and
 * decryption) and picks the etypes to request. Subclasses implement the keyed forms; the forms
 * without a key usage end in an UnsupportedOperationException. getDefaults reads a list from the
 * configuration, keeps known, distinct etypes in the given order and falls back to BUILT_IN; its
 * two-argument form narrows that list to the etypes of the keys held.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.util.Arrays;

/**
 * Base of the Kerberos encryption types (RFC 3961), and the list of the
 * etypes this library asks for.
 */
public abstract class EncryptionType {
   /**
    * Preference order used when the configuration names nothing usable.
    */
   private static final int[] BUILT_IN = {18, 17, 16};

   public abstract int eType();

   public abstract byte[] decryptedData(byte[] data);

   public abstract int confounderSize();

   public abstract int minimumPadSize();

   public abstract int blockSize();

   public abstract int checksumSize();

   public abstract int checksumType();

   public abstract int keyType();

   public abstract int keySize();

   public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec, int usage) throws KrbCryptoException;

   public abstract void decrypt(byte[] cipherText, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException;

   public byte[] encrypt(byte[] data, byte[] key, int usage) throws KrbCryptoException {
      // A null ivec leaves the starting vector to the subclass.
      return encrypt(data, key, null, usage);
   }

   public void decrypt(byte[] cipherText, byte[] key, int usage) throws KrbApErrException, KrbCryptoException {
      decrypt(cipherText, key, null, usage);
   }

   // The forms without a key usage belong to the unkeyed-derivation etypes, which this library lacks
   public byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException {
      return encrypt(data, key, (byte[])null);
   }

   public byte[] encrypt(byte[] data, byte[] key, byte[] ivec) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException("crypto.usage.required");
      return null;
   }

   public void decrypt(byte[] cipherText, byte[] key) throws KrbApErrException, KrbCryptoException {
      decrypt(cipherText, key, (byte[])null);
   }

   public void decrypt(byte[] cipherText, byte[] key, byte[] ivec) throws KrbApErrException, KrbCryptoException {
      I18NException.throwUnsupportedOperationException("crypto.usage.required");
   }

   public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
      I18NException.throwUnsupportedOperationException("crypto.usage.required");
      return null;
   }

   /** The etypes named (by name or number) under configName in [libdefaults], else 18, 17, 16. */
   public static int[] getDefaults(String configName) {
      String value = null;
      try {
         // A KrbException from the configuration lookup is swallowed and leads to the built-in
         // list.
         value = Config.getInstance().getDefault(configName, "libdefaults");
      } catch (KrbException e) {
         // no configuration: the built-in list
      }
      // Room for three suffices: toEType yields only three nonzero values and duplicates are
      // dropped.
      int[] types = new int[BUILT_IN.length];
      int count = 0;
      if (value != null) {
         // Names may be split by spaces, tabs or commas, in any case; e.g. "aes128-cts 18
         // AES128-CTS rc4-hmac" gives 17, 18.
         for (String name : value.trim().split("[\\s,]+")) {
            int type = toEType(name.toLowerCase());
            boolean seen = false;
            for (int i = 0; i < count; i++) {
               seen |= types[i] == type;
            }
            // Unknown names map to 0 and are skipped.
            if (type != 0 && !seen) {
               types[count++] = type;
            }
         }
      }
      // Returns a copy so callers may change the array without altering BUILT_IN.
      return count == 0 ? BUILT_IN.clone() : Arrays.copyOf(types, count);
   }

   /** The default etypes for which one of the keys is held; KrbException(14) when none is. */
   public static int[] getDefaults(String configName, EncryptionKey[] keys) throws KrbException {
      int[] types = getDefaults(configName);
      int count = 0;
      // Keeps the configured order, not the order of keys; writing into types in place works
      // because count never passes the index being read. E.g. defaults 18, 17, 16 with keys of
      // etypes 16 and 17 give 17, 16.
      for (int type : types) {
         for (EncryptionKey key : keys) {
            if (key.getEType() == type) {
               types[count++] = type;
               // Stops at the first match, so several keys of one etype add it once.
               break;
            }
         }
      }
      if (count == 0) {
         throw new KrbException(14);
      }
      return Arrays.copyOf(types, count);
   }

   private static int toEType(String name) {
      // Matches exact strings, so callers lowercase first.
      switch (name) {
      case "18": case "aes256-cts": case "aes256-cts-hmac-sha1-96":
         return 18;
      case "17": case "aes128-cts": case "aes128-cts-hmac-sha1-96":
         return 17;
      case "16": case "des3-cbc-sha1": case "des3-hmac-sha1": case "des3-cbc-sha1-kd":
         return 16;
      default:
         return 0;
      }
   }
}
