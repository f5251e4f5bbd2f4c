/*
 * Encrypts, decrypts and checksums Kerberos messages with AES under keys derived per key usage,
 * and turns passwords into keys. Each keyed operation first derives its subkeys through derive and
 * dk, and derive records the key length in keyLength, so eType, keySize and checksumType describe
 * the key of the last call (16 bytes before any call). encrypt and decrypt run the
 * ciphertext-stealing mode in cts over a random confounder plus the plain text, with a truncated
 * HMAC-SHA1 appended. decrypt keeps its plain text in a field that decryptedData hands back.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes128-cts-hmac-sha1-96 (etype 17) and aes256-cts-hmac-sha1-96 (etype 18) of RFC 3962,
 * chosen by the length of the key (16 or 32 bytes).
 */
public class Decryptor extends EncryptionType {
   /**
    * AES block size in bytes; also the length of the confounder.
    */
   private static final int BLOCK = 16;
   /**
    * Bytes of HMAC-SHA1 output kept: the first 12 of 20, the 96 bits in the etype names.
    */
   private static final int MAC_SIZE = 12;
   /**
    * Set only by a successful decrypt; a decrypt that throws leaves it as it was.
    */
   private byte[] decrypted;
   /**
    * Bytes of the key last passed through derive; 16 until then.
    */
   private int keyLength = 16;

   public Decryptor() {
   }

   @Override
   public int eType() {
      return keyLength == 32 ? 18 : 17;
   }

   @Override
   public int keyType() {
      return eType();
   }

   @Override
   public int keySize() {
      return keyLength;
   }

   @Override
   public int checksumType() {
      return keyLength == 32 ? 16 : 15;
   }

   @Override
   public int checksumSize() {
      return MAC_SIZE;
   }

   @Override
   public int confounderSize() {
      return BLOCK;
   }

   @Override
   public int blockSize() {
      return BLOCK;
   }

   @Override
   public int minimumPadSize() {
      return 0;
   }

   /** The plain text of the last decrypt, without the confounder. */
   @Override
   public byte[] decryptedData(byte[] ignored) {
      return decrypted;
   }

   @Override
   public byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage) throws KrbCryptoException {
      // Ke (usage with 0xAA) enciphers and Ki (usage with 0x55) signs, two different keys from one
      // base key and usage.
      byte[] ke = derive(key, usage, 0xAA);
      byte[] ki = derive(key, usage, 0x55);
      // Confounder then plain text; e.g. 5 plain bytes give 21 bytes here, 21 after cts and 33 in
      // the output.
      byte[] data = new byte[BLOCK + plain.length];
      System.arraycopy(RandomBytes.generate(BLOCK), 0, data, 0, BLOCK);
      System.arraycopy(plain, 0, data, BLOCK, plain.length);
      byte[] cipher = cts(ke, ivec, data, true);
      byte[] out = Arrays.copyOf(cipher, cipher.length + MAC_SIZE);
      // The MAC covers the confounder and plain text, not the cipher text, and only its first 12
      // bytes are appended.
      System.arraycopy(hmac(ki, data, 0, data.length), 0, out, cipher.length, MAC_SIZE);
      return out;
   }

   @Override
   public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws KrbApErrException, KrbCryptoException {
      // A whole confounder block and a full MAC are the minimum; shorter input fails like a bad
      // MAC.
      if (cipher.length < BLOCK + MAC_SIZE) {
         throw new KrbApErrException(31);
      }
      byte[] ke = derive(key, usage, 0xAA);
      byte[] ki = derive(key, usage, 0x55);
      int len = cipher.length - MAC_SIZE;
      // Only the part before the trailing MAC is deciphered; the confounder is still at its front.
      byte[] data = cts(ke, ivec, Arrays.copyOf(cipher, len), false);
      byte[] mac = hmac(ki, data, 0, data.length);
      // MessageDigest.isEqual compares the recomputed truncated MAC with the received one byte for
      // byte over their whole length.
      if (!MessageDigest.isEqual(Arrays.copyOf(mac, MAC_SIZE), Arrays.copyOfRange(cipher, len, cipher.length))) {
         throw new KrbApErrException(31);
      }
      // Drops the 16-byte confounder.
      decrypted = Arrays.copyOfRange(data, BLOCK, data.length);
   }

   /** HMAC-SHA1-96 of data[off, off + len) under Kc = DK(key, usage | 0x99). */
   public byte[] calculateChecksum(byte[] key, int usage, byte[] data, int off, int len) throws KrbCryptoException {
      // Kc uses kind 0x99; this call also sets keyLength from key.
      return Arrays.copyOf(hmac(derive(key, usage, 0x99), data, off, len), MAC_SIZE);
   }

   /**
    * The RFC 3962 string-to-key: PBKDF2-HMAC-SHA1 over the password and salt with the iteration
    * count of s2kparams (4 bytes, big-endian; 4096 when absent), then DK(tkey, "kerberos").
    * keyLength is in bytes (16 or 32).
    */
   public static byte[] stringToKey(char[] password, String salt, byte[] s2kparams, int keyLength) throws KrbCryptoException {
      int count = 4096;
      // Null or any length other than 4 keeps 4096; e.g. 00 01 00 00 gives 65536.
      if (s2kparams != null && s2kparams.length == 4) {
         count = ((s2kparams[0] & 0xff) << 24) | ((s2kparams[1] & 0xff) << 16) | ((s2kparams[2] & 0xff) << 8) | (s2kparams[3] & 0xff);
      }
      // A null salt counts as empty; the output length is asked for in bits.
      PBEKeySpec spec = new PBEKeySpec(password, (salt == null ? "" : salt).getBytes(StandardCharsets.UTF_8), count, keyLength * 8);
      try {
         byte[] tkey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
         // The PBKDF2 output is only a temporary key; DK with the constant "kerberos" gives the
         // final key of the same length.
         return dk(tkey, "kerberos".getBytes(StandardCharsets.US_ASCII));
      } catch (GeneralSecurityException e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   private byte[] derive(byte[] key, int usage, int kind) throws KrbCryptoException {
      // Side effect read by eType, keySize and checksumType.
      keyLength = key.length;
      // The constant is the usage as 4 big-endian bytes, then kind; usage 2 with 0xAA gives 00 00
      // 00 02 AA.
      return dk(key, new byte[] {(byte)(usage >>> 24), (byte)(usage >>> 16), (byte)(usage >>> 8), (byte)usage, (byte)kind});
   }

   /** DK(key, constant) of RFC 3961 5.1: AES encryptions chained from n-fold(constant); random-to-key is the identity. */
   private static byte[] dk(byte[] key, byte[] constant) throws KrbCryptoException {
      try {
         Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
         aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
         // The key length must be a multiple of BLOCK: one AES block for a 16-byte key, two
         // chained blocks for 32.
         byte[] out = new byte[key.length];
         byte[] block = new NFold(constant).fold(BLOCK);
         for (int pos = 0; pos < out.length; pos += BLOCK) {
            block = aes.doFinal(block);
            System.arraycopy(block, 0, out, pos, BLOCK);
         }
         return out;
      } catch (GeneralSecurityException e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   private static byte[] hmac(byte[] key, byte[] data, int off, int len) throws KrbCryptoException {
      try {
         Mac mac = Mac.getInstance("HmacSHA1");
         mac.init(new SecretKeySpec(key, "HmacSHA1"));
         mac.update(data, off, len);
         return mac.doFinal();
      } catch (GeneralSecurityException e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }

   /**
    * AES-CBC with ciphertext stealing, the last two blocks swapped (RFC 3962 section 5);
    * the input is at least one block long.
    */
   static byte[] cts(byte[] key, byte[] ivec, byte[] in, boolean encrypt) throws KrbCryptoException {
      try {
         int n = in.length;
         // Only the first 16 bytes of ivec are used; null gives a zero IV.
         IvParameterSpec iv = new IvParameterSpec(ivec == null ? new byte[BLOCK] : ivec, 0, BLOCK);
         SecretKeySpec spec = new SecretKeySpec(key, "AES");
         Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
         // A single block is plain CBC with no stealing or swap.
         if (n == BLOCK) {
            cbc.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec, iv);
            return cbc.doFinal(in);
         }
         // E.g. n = 20: blocks is 2, the short final block holds last = 4 bytes, and head = 0
         // bytes precede the last two blocks.
         int blocks = (n + BLOCK - 1) / BLOCK;
         int last = n - (blocks - 1) * BLOCK;
         int head = (blocks - 2) * BLOCK;
         byte[] out = new byte[n];
         if (encrypt) {
            // CBC over the zero-padded input, then the last two blocks swapped and cut to n
            cbc.init(Cipher.ENCRYPT_MODE, spec, iv);
            byte[] c = cbc.doFinal(Arrays.copyOf(in, blocks * BLOCK));
            System.arraycopy(c, 0, out, 0, head);
            // The final full CBC block moves to the second-last place and only the first last
            // bytes of the second-last one follow, so the output stays n bytes long.
            System.arraycopy(c, head + BLOCK, out, head, BLOCK);
            System.arraycopy(c, head, out, head + BLOCK, last);
            return out;
         }
         cbc.init(Cipher.DECRYPT_MODE, spec, iv);
         // Everything before the last two blocks is ordinary CBC; with head 0 this yields an empty
         // array.
         System.arraycopy(cbc.doFinal(in, 0, head), 0, out, 0, head);
         // The cipher block chained into the swapped pair: the IV when there are only two blocks.
         byte[] prev = head == 0 ? iv.getIV() : Arrays.copyOfRange(in, head - BLOCK, head);
         Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
         ecb.init(Cipher.DECRYPT_MODE, spec);
         // the block at head enciphers the padded last block chained on the full second-last block,
         // whose tail is the tail of that decryption
         byte[] d = ecb.doFinal(in, head, BLOCK);
         byte[] full = d.clone();
         // Rebuilds the full second-last cipher block from the stolen bytes and the tail of d; for
         // n = 20 that is in[16..20) then d[4..16).
         System.arraycopy(in, head + BLOCK, full, 0, last);
         for (int i = 0; i < last; i++) {
            // XOR with the rebuilt block undoes the chaining of the short final plain block.
            out[head + BLOCK + i] = (byte)(d[i] ^ full[i]);
         }
         // Deciphering the rebuilt block and XOR with prev gives the second-last plain block.
         byte[] p = ecb.doFinal(full);
         for (int i = 0; i < BLOCK; i++) {
            out[head + i] = (byte)(p[i] ^ prev[i]);
         }
         return out;
      } catch (GeneralSecurityException e) {
         throw new KrbCryptoException(e.toString(), true);
      }
   }
}
