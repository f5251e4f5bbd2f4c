/*
 * Implements a Kerberos triple-DES encryption type whose work is done by the usage-taking encrypt
 * and decrypt. Each call derives separate encryption and integrity keys from a 24-byte base key
 * through deriveKey. deriveKey chains des3encrypt over a folded constant and expands the 21
 * resulting bytes into a key with makeKey. Encryption adds an 8-byte random confounder and zero
 * padding, encrypts, and appends a 20-byte MAC of the plaintext; decryption reverses this and
 * leaves the recovered data in an instance field that decryptedData returns. stringToKey builds a
 * base key from a password and an optional salt with NFold, makeKey and deriveKey.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {
   public static final int KD_AS_REQ_PA_ENC_TS = 1;
   public static final int KD_KDC_REP_TICKET = 2;
   public static final int KD_AS_REP_ENCPART = 3;
   public static final int KD_TGS_REQ_AD_SESSKEY = 4;
   public static final int KD_TGS_REQ_AD_SUBKEY = 5;
   public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
   public static final int KD_TGS_REQ_AUTH = 7;
   public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
   public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
   public static final int KD_AP_REQ_AUTH_CKSUM = 10;
   public static final int KD_AP_REQ_AUTH = 11;
   public static final int KD_AP_REP_ENCPART = 12;
   public static final int KD_KRB_PRIV_ENCPART = 13;
   public static final int KD_KRB_CRED_ENCPART = 14;
   public static final int KD_KRB_SAFE_CKSUM = 15;
   public static final int KD_APP_DATA_ENCRYPT = 16;
   public static final int KD_APP_DATA_CKSUM = 17;
   public static final int KD_KRB_ERROR_CKSUM = 18;
   public static final int KD_AD_KDCISSUED_CKSUM = 19;
   public static final int KD_AD_MTE = 20;
   public static final int KD_AD_ITE = 21;
   public static final int KD_GSS_DES_WRAP = 22;
   public static final int KD_GSS_DES_MIC = 23;
   public static final int KD_GSS_DES_SEQ = 24;
   public static final byte KD_CHECKSUM = -103;
   /**
    * encrypt and decrypt write these into the fifth byte of the derivation constant, after the
    * four big-endian usage bytes; as unsigned bytes -86 is 0xAA and 85 is 0x55, so the encryption
    * and integrity keys come from different constants.
    */
   public static final byte KD_ENCRYPTION = -86;
   public static final byte KD_INTEGRITY = 85;
   public static final int KEY_SIZE = 24;
   /**
    * makeKey turns these 21 bytes of key material into KEY_SIZE bytes: three groups of 7 bytes
    * each become an 8-byte slot.
    */
   public static final int NFOLD_SIZE = 21;
   public static final int BLOCK_SIZE = 8;
   public static final int SHA1_DIGEST_SIZE = 20;
   private static final byte[] KERBEROS;
   private static final byte[] ZERO_IV;
   private static String DES3;
   /**
    * Plaintext from the most recent successful usage-based decrypt; a later decrypt on the same
    * instance replaces it.
    */
   private byte[] decrypted = null;
   private static final String[] strings;

   @Override
   public int eType() {
      return 16;
   }

   @Override
   public final byte[] decryptedData(byte[] data) {
      // The argument is ignored; the result is whatever the last decrypt stored, or null if none
      // has succeeded yet.
      return this.decrypted;
   }

   @Override
   public int confounderSize() {
      // Must stay in step with RandomBytes.generate(8) in encrypt and with the 8-byte strip in
      // decrypt.
      return 8;
   }

   @Override
   public int minimumPadSize() {
      return 0;
   }

   @Override
   public int blockSize() {
      return BLOCK_SIZE;
   }

   @Override
   public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
         return null;
   }

   @Override
   public int checksumSize() {
      return -1;
   }

   @Override
   public int checksumType() {
      return -1;
   }

   @Override
   public int keyType() {
      return 16;
   }

   @Override
   public int keySize() {
      return KEY_SIZE;
   }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final byte[] ivec) throws KrbCryptoException {
         // Only the overloads that take a usage number do any work; these ones hand off to
         // I18NException.throwUnsupportedOperationException.
         I18NException.throwUnsupportedOperationException(Des3EType.strings[4]);
         return null;
    }

    @Override
    public final void decrypt(final byte[] cipherText, final byte[] key, final byte[] ivec) throws KrbApErrException, KrbCryptoException {
         I18NException.throwUnsupportedOperationException(Des3EType.strings[29]);
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key) throws KrbCryptoException {
         I18NException.throwUnsupportedOperationException(Des3EType.strings[48]);
         return null;
    }

    @Override
    public final void decrypt(final byte[] cipherText, final byte[] key) throws KrbApErrException, KrbCryptoException {
         I18NException.throwUnsupportedOperationException(Des3EType.strings[28]);
    }

    @Override
    public final void decrypt(final byte[] cipherText, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        // A null ivec makes the full decrypt fall back to ZERO_IV.
        this.decrypt(cipherText, key, null, usage);
    }

    @Override
    public final void decrypt(final byte[] cipherText, final byte[] baseKey, final byte[] ivec, final int usage) throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.strings[43] + Thread.currentThread().getName() + Des3EType.strings[47]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[42] + usage);
        }
        // Runs before the length test, so a null cipherText or a wrong-sized key or IV is rejected
        // first.
        this.checkInputs(cipherText, baseKey, ivec, usage);
        // The last SHA1_DIGEST_SIZE bytes are the MAC, so shorter input cannot even hold it; a
        // 20-byte input leaves an empty encrypted part.
        if (cipherText.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[41]);
        }
        final byte[] iv = (ivec == null) ? Des3EType.ZERO_IV : ivec;
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            final byte[] constant = new byte[5];
            // Fills bytes 0–3 with the usage, for example usage 2 gives {0,0,0,2}; byte 4 is then
            // set to KD_ENCRYPTION and later reused with KD_INTEGRITY.
            intToBytesMSBF(usage, constant);
            final byte[] encrypted = new byte[cipherText.length - SHA1_DIGEST_SIZE];
            System.arraycopy(cipherText, 0, encrypted, 0, encrypted.length);
            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(baseKey, constant);
            final byte[] plain = des3encrypt(encrypted, iv, encryptionKey, Cipher.DECRYPT_MODE);
            final byte[] checksum = new byte[SHA1_DIGEST_SIZE];
            System.arraycopy(cipherText, cipherText.length - SHA1_DIGEST_SIZE, checksum, 0, checksum.length);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(baseKey, constant);
            // The MAC covers the decrypted plaintext, confounder and padding included, matching
            // what encrypt fed to hmacSha1.
            final byte[] computed = hmacSha1(plain, integrityKey);
            // MessageDigest.isEqual compares the two arrays in full; a mismatch ends decryption
            // before anything is stored in decrypted.
            if (!MessageDigest.isEqual(computed, checksum)) {
                if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                    final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[46] + Thread.currentThread().getName() + Des3EType.strings[37]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[38]);
                    krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[45] + new HexDumpEncoder().encodeBuffer(checksum));
                }
                throw new KrbApErrException(31);
            }
            // After a valid MAC, a plaintext without a full confounder block is still refused, so
            // the strip below never gets a negative length.
            if (plain.length < 8) {
                throw new KrbApErrException(31, Des3EType.strings[36], null);
            }
            // Strip the leading confounder block
            final byte[] data = new byte[plain.length - 8];
            System.arraycopy(plain, 8, data, 0, data.length);
            // Only this line updates the shared result, and only after both the MAC and length
            // checks pass.
            this.decrypted = data;
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[40] + Thread.currentThread().getName() + Des3EType.strings[44]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[39]);
                krb5Debug.out(Krb5Debug.CRYPTO, this.decrypted);
            }
        }
        catch (KrbApErrException | KrbCryptoException ex) {
            // Kerberos exceptions pass through unchanged so callers can still read the error code;
            // anything else is wrapped below.
            throw ex;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            // Derived keys are zeroed on every exit path, whether the call returns or throws;
            // baseKey is the caller's and is left alone.
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] key, final int usage) throws KrbCryptoException {
        return this.encrypt(data, key, null, usage);
    }

    @Override
    public final byte[] encrypt(final byte[] data, final byte[] baseKey, final byte[] ivec, final int usage) throws KrbCryptoException {
        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            new Krb5Debug(Des3EType.strings[34] + Thread.currentThread().getName() + Des3EType.strings[30]).out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[35] + usage);
        }
        // The same rules apply as in decrypt: data and key must be non-null, key 24 bytes, ivec
        // null or 8 bytes.
        this.checkInputs(data, baseKey, ivec, usage);
        final byte[] iv = (ivec == null) ? Des3EType.ZERO_IV : ivec;
        byte[] encryptionKey = null;
        byte[] integrityKey = null;
        try {
            final byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);
            constant[4] = KD_ENCRYPTION;
            encryptionKey = deriveKey(baseKey, constant);
            constant[4] = KD_INTEGRITY;
            integrityKey = deriveKey(baseKey, constant);
            // Pads only to a multiple of the block size; the 8-byte confounder keeps that
            // alignment. For example 13 data bytes give rem 5, 3 padding bytes, a 24-byte
            // plaintext and a 44-byte result.
            final int rem = data.length % BLOCK_SIZE;
            byte[] padding = null;
            if (rem != 0) {
                padding = new byte[BLOCK_SIZE - rem];
            }
            // A fresh random confounder per call makes equal data under the same key encrypt
            // differently.
            final byte[] confounder = RandomBytes.generate(8);
            final byte[] plain = new byte[confounder.length + data.length + ((padding == null) ? 0 : padding.length)];
            System.arraycopy(confounder, 0, plain, 0, confounder.length);
            System.arraycopy(data, 0, plain, confounder.length, data.length);
            if (padding != null) {
                // The new array already holds zeros here, so the padding bytes are zero either
                // way.
                Arrays.fill(plain, confounder.length + data.length, plain.length, (byte)0);
            }
            final byte[] encrypted = des3encrypt(plain, iv, encryptionKey, Cipher.ENCRYPT_MODE);
            // The MAC is taken over the plaintext, not the ciphertext; decrypt must decrypt first
            // and then check it.
            final byte[] checksum = hmacSha1(plain, integrityKey);
            final byte[] result = new byte[encrypted.length + checksum.length];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            // The output layout is the ciphertext followed by the 20-byte MAC, which is the split
            // decrypt expects.
            System.arraycopy(checksum, 0, result, encrypted.length, checksum.length);
            if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
                final Krb5Debug krb5Debug = new Krb5Debug(Des3EType.strings[33] + Thread.currentThread().getName() + Des3EType.strings[31]);
                krb5Debug.out(Krb5Debug.CRYPTO, Des3EType.DES3 + Des3EType.strings[32]);
                krb5Debug.out(Krb5Debug.CRYPTO, result);
            }
            return result;
        }
        catch (KrbCryptoException ex) {
            throw ex;
        }
        catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        finally {
            if (encryptionKey != null) {
                Arrays.fill(encryptionKey, (byte)0);
            }
            if (integrityKey != null) {
                Arrays.fill(integrityKey, (byte)0);
            }
        }
    }

    private void checkInputs(final byte[] data, final byte[] key, final byte[] ivec, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[19]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[18]);
        }
        // The key.length test relies on the null test above having thrown.
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[17], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        }
        if (ivec != null && ivec.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(Des3EType.strings[16], new Integer[] { new Integer(BLOCK_SIZE), new Integer(ivec.length) });
        }
    }

    /**
     * Runs the whole buffer through a single doFinal, with no padding added here, so callers pass
     * block-aligned data; a null iv means ZERO_IV. Any provider failure comes back as a
     * KrbCryptoException carrying the original message.
     */
    public static final byte[] des3encrypt(byte[] data, byte[] iv, byte[] key, int opmode) throws KrbCryptoException {
      try {
         Cipher cipher = Cipher.getInstance(strings[15]);
         SecretKeySpec keySpec = new SecretKeySpec(key, strings[14]);
         if (iv == null) {
            iv = ZERO_IV;
         }

         cipher.init(opmode, keySpec, new IvParameterSpec(iv), new SecureRandom());
         data = cipher.doFinal(data);
         if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
            Krb5Debug debug = new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[13]);
            debug.out(Krb5Debug.CRYPTO, DES3 + strings[12]);
            debug.out(Krb5Debug.CRYPTO, data);
         }

         return data;
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * Computes the MAC named by strings[6] over data with key and rejects any output that is not
    * SHA1_DIGEST_SIZE bytes, so callers can rely on a 20-byte array.
    */
   static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException {
      byte[] result;
      try {
         Mac mac = Mac.getInstance(strings[6]);
         SecretKeySpec keySpec = new SecretKeySpec(key, strings[10]);
         mac.init(keySpec);
         mac.update(data);
         result = mac.doFinal();
      } catch (Exception e) {
         throw new KrbCryptoException(e.toString(), true);
      }

      if (result.length != SHA1_DIGEST_SIZE) {
         throw new KrbCryptoException(strings[9], new Integer[]{new Integer(result.length), new Integer(SHA1_DIGEST_SIZE)});
      }

      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[5]);
         debug.out(Krb5Debug.CRYPTO, DES3 + strings[7]);
         debug.out(Krb5Debug.CRYPTO, result);
      }

      return result;
   }

   /**
    * Writes n big-endian into the first four bytes of buf and leaves any later bytes alone, which
    * lets encrypt and decrypt reuse byte 4 for the key-type suffix.
    */
   static final void intToBytesMSBF(int n, byte[] buf) {
      buf[0] = (byte)(n >>> 24);
      buf[1] = (byte)(n >>> 16);
      buf[2] = (byte)(n >>> 8);
      buf[3] = (byte)n;
   }

   /**
    * Returns a new 4-byte big-endian array; for example 0x01020304 gives {1,2,3,4}.
    */
   private static final byte[] intToBytesMSBF(int n) {
      byte[] buf = new byte[4];
      buf[0] = (byte)(n >>> 24);
      buf[1] = (byte)(n >>> 16);
      buf[2] = (byte)(n >>> 8);
      buf[3] = (byte)n;
      return buf;
   }

   public static final byte[] stringToKey(String password) throws KrbCryptoException {
      if (password == null) {
         I18NException.throwIllegalArgumentException(strings[3]);
      }

      // The password is folded to 21 bytes, expanded to a 24-byte key, and that key is then passed
      // through deriveKey with the KERBEROS constant.
      byte[] keyBytes = new NFold(password).fold(NFOLD_SIZE);
      keyBytes = makeKey(keyBytes);
      return deriveKey(keyBytes, KERBEROS);
   }

   public static final byte[] stringToKey(String password, String salt) throws KrbCryptoException {
      // The salt is appended straight to the password; a null salt gives the same key as the
      // one-argument form.
      return salt != null ? stringToKey(password + salt) : stringToKey(password);
   }

   public static final byte[] deriveKey(byte[] key, String constant) throws KrbCryptoException {
      if (constant == null) {
         I18NException.throwIllegalArgumentException(strings[2]);
      }

      byte[] bytes = null;

      try {
         // The charset is chosen by PlatformCheck; if the encoding throws, the platform default
         // charset is used instead, so the call does not fail on encoding.
         if (PlatformCheck.useAlternateCharset()) {
            bytes = constant.getBytes(strings[1]);
         } else {
            bytes = constant.getBytes(strings[0]);
         }
      } catch (Exception e) {
         bytes = constant.getBytes();
      }

      return deriveKey(key, bytes);
   }

   public static final byte[] deriveKey(byte[] key, int usage) throws KrbCryptoException {
      // The 4-byte big-endian usage is not block-sized, so the byte-array overload folds it to 8
      // bytes.
      return deriveKey(key, intToBytesMSBF(usage));
   }

   public static final byte[] deriveKey(byte[] key, byte[] constant) throws KrbCryptoException {
      if (key == null) {
         I18NException.throwIllegalArgumentException(strings[23]);
      }

      if (constant == null) {
         I18NException.throwIllegalArgumentException(strings[25]);
      }

      if (key.length != KEY_SIZE) {
         I18NException.throwIllegalArgumentException(strings[26], new Integer[]{new Integer(KEY_SIZE), new Integer(key.length)});
      }

      byte[] block = null;
      byte[] derived = new byte[NFOLD_SIZE];
      byte[] input;
      // A constant that is exactly one block is used as it is; any other length, including the 4-
      // and 5-byte usage constants, is folded by NFold to 8 bytes.
      if (constant.length == BLOCK_SIZE) {
         input = new byte[BLOCK_SIZE];
         System.arraycopy(constant, 0, input, 0, BLOCK_SIZE);
      } else {
         input = new NFold(constant).fold(BLOCK_SIZE);
      }

      // Chain DES3 encryptions of the folded constant until 21 bytes are filled
      for(int offset = 0; offset < NFOLD_SIZE; offset += BLOCK_SIZE) {
         block = des3encrypt(input, null, key, Cipher.ENCRYPT_MODE);
         if (NFOLD_SIZE - offset <= BLOCK_SIZE) {
            System.arraycopy(block, 0, derived, offset, NFOLD_SIZE - offset);
            break;
         }

         System.arraycopy(block, 0, derived, offset, BLOCK_SIZE);
         System.arraycopy(block, 0, input, 0, BLOCK_SIZE);
      }

      // Intermediate key material is zeroed; derived is handed to makeKey, and only the expanded
      // result leaves the method.
      Arrays.fill(input, (byte)0);
      Arrays.fill(block, (byte)0);
      byte[] result = makeKey(derived);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
         Krb5Debug debug = new Krb5Debug(strings[27] + Thread.currentThread().getName() + strings[22]);
         debug.out(Krb5Debug.CRYPTO, DES3 + strings[24]);
         debug.out(Krb5Debug.CRYPTO, result);
      }

      return result;
   }

   private static final byte[] makeKey(byte[] bytes) {
      if (bytes == null) {
         I18NException.throwIllegalArgumentException(strings[20]);
      }

      // Exactly 21 bytes are accepted, which both stringToKey and deriveKey supply.
      if (bytes.length != NFOLD_SIZE) {
         I18NException.throwIllegalArgumentException(strings[21], new Integer[]{new Integer(bytes.length), new Integer(NFOLD_SIZE)});
      }

      byte[] key = new byte[KEY_SIZE];

      // Spread each 7-byte group over 8 bytes, gathering the low bits into the last byte
      for(int i = 0; i < 3; ++i) {
         System.arraycopy(bytes, i * 7, key, i * 8, 7);
         key[i * 8 + 7] = (byte)(((key[i * 8] & 255) & 1) << 1 | ((key[i * 8 + 1] & 255) & 1) << 2 | ((key[i * 8 + 2] & 255) & 1) << 3 | ((key[i * 8 + 3] & 255) & 1) << 4 | ((key[i * 8 + 4] & 255) & 1) << 5 | ((key[i * 8 + 5] & 255) & 1) << 6 | ((key[i * 8 + 6] & 255) & 1) << 7);
         DesKeyParity.setParity(key, i * 8);
      }

      return key;
   }

   // Strings are stored XOR-masked with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
         case 0:
            mask = 92;
            break;
         case 1:
            mask = 47;
            break;
         case 2:
            mask = 26;
            break;
         case 3:
            mask = 39;
            break;
         default:
            mask = 67;
         }
         chars[i] = (char)(chars[i] ^ mask);
      }
      // Interning makes equal decoded texts share one String instance.
      return new String(chars).intern();
   }

   static {
      // Table lookups elsewhere reach strings[48], so the table must keep at least 49 entries.
      String[] decoded = new String[49];
      for (int index = 0; index < decoded.length; index++) {
         decoded[index] = decode("");
      }
      strings = decoded;
      KERBEROS = new byte[0];
      // Eight zero bytes, one per block byte; it is used whenever a caller passes no IV and
      // throughout deriveKey.
      ZERO_IV = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
      DES3 = decode("");
   }
}
