/*
 * Checks the crypto building blocks against fixed vectors: n-fold, password string-to-key, AES
 * ciphertext stealing and the RC4 stream cipher. AES encryption and decryption are run across
 * several plaintext lengths, and the checksum is compared with an independent javax.crypto
 * computation in hmacSha196. The tests also cover triple-DES calls raising KrbCryptoException and
 * how default etype lists are drawn from a configuration file or from the keys on hand.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {
   private static byte[] hex(String s) {
      return HexFormat.of().parseHex(s.replace(" ", ""));
   }

   /** HMAC-SHA1 under Kc = DK(key, usage | 0x99), cut to 96 bits (RFC 3961 5.1, RFC 3962), with javax.crypto. */
   private static byte[] hmacSha196(byte[] key, int usage, byte[] data) throws Exception {
      Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
      aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
      // The constant is the 4-byte big-endian usage followed by 0x99, n-folded to one 16-byte
      // block and encrypted to give the first key block. Only the low byte of usage is placed, so
      // this helper holds for usages 0 to 255, such as the 13 used below.
      byte[] k1 = aes.doFinal(new NFold(new byte[] {0, 0, 0, (byte)usage, (byte)0x99}).fold(16));
      byte[] kc = Arrays.copyOf(k1, key.length);
      // A 32-byte key needs a second block, which is made by encrypting the first block again and
      // appending the result.
      if (key.length == 32) {
         System.arraycopy(aes.doFinal(k1), 0, kc, 16, 16);
      }
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(kc, "HmacSHA1"));
      // The 20-byte HMAC-SHA1 output is cut to its first 12 bytes, which is 96 bits.
      return Arrays.copyOf(mac.doFinal(data), 12);
   }

   @Test
   void nFoldMatchesRfc3961Vectors() {
      assertArrayEquals(hex("be072631276b1955"), new NFold("012345").fold(8));
      assertArrayEquals(hex("78a07b6caf85fa"), new NFold("password").fold(7));
      assertArrayEquals(hex("bb6ed30870b7f0e0"), new NFold("Rough Consensus, and Running Code").fold(8));
      assertArrayEquals(hex("59429585e66c284b061919421d2cd1ba90a53a4477"), new NFold("password").fold(21));
      assertArrayEquals(hex("6b65726265726f737b9b5b2b93132b93"), new NFold("kerberos").fold(16));
   }

   @Test
   void stringToKeyMatchesRfc3962Vectors() throws Exception {
      char[] pw = "password".toCharArray();
      String salt = "ATHENA.MIT.EDUraeburn";
      byte[] one = {0, 0, 0, 1};
      // one and n1200 are big-endian iteration counts of 1 and 0x04b0 = 1200; the last stringToKey
      // argument is the key length in bytes.
      byte[] n1200 = {0, 0, 4, (byte)0xb0};
      assertArrayEquals(hex("fe697b52bc0d3ce14432ba036a92e65bbb52280990a2fa27883998d72af30161"),
            Decryptor.stringToKey(pw, salt, one, 32));
      assertArrayEquals(hex("4c01cd46d632d01e6dbe230a01ed642a"), Decryptor.stringToKey(pw, salt, n1200, 16));
      assertArrayEquals(hex("55a6ac740ad17b4846941051e1e8b0a7548d93b0ab30a8bc3ff16280382b8c2a"),
            Decryptor.stringToKey(pw, salt, n1200, 32));
   }

   @Test
   void ctsMatchesRfc3962Vectors() throws Exception {
      // The 16 ASCII bytes form an AES-128 key.
      byte[] key = "chicken teriyaki".getBytes("US-ASCII");
      String[][] vectors = {
            {"4920776f756c64206c696b652074686520", "c6353568f2bf8cb4d8a580362da7ff7f97"},
            {"4920776f756c64206c696b65207468652047656e6572616c20476175277320",
                  "fc00783e0efdb2c1d445d4c8eff7ed2297687268d6ecccc0c07b25e25ecfe5"},
            {"4920776f756c64206c696b65207468652047656e6572616c2047617527732043",
                  "39312523a78662d5be7fcbcc98ebf5a897687268d6ecccc0c07b25e25ecfe584"}};
      // The plaintexts are 17, 31 and 32 bytes long: one byte past a block, one byte short of two
      // blocks, and exactly two blocks. true encrypts and false decrypts.
      for (String[] v : vectors) {
         assertArrayEquals(hex(v[1]), Decryptor.cts(key, null, hex(v[0]), true));
         assertArrayEquals(hex(v[0]), Decryptor.cts(key, null, hex(v[1]), false));
      }
   }

   @Test
   void aesRoundTripAcrossBlockLengths() throws Exception {
      for (int keyLength : new int[] {16, 32}) {
         byte[] key = RandomBytes.generate(keyLength);
         for (int len : new int[] {0, 1, 16, 17, 40}) {
            byte[] plain = RandomBytes.generate(len);
            Decryptor d = new Decryptor();
            byte[] cipher = d.encrypt(plain, key, null, 7);
            // The output is one 16-byte block ahead of the plaintext plus a 12-byte checksum after
            // it; for example, len 17 gives 45 bytes, and len 0 still gives 28.
            assertEquals(16 + len + 12, cipher.length);
            d.decrypt(cipher, key, null, 7);
            // decrypt keeps the recovered plaintext inside the Decryptor, and decryptedData reads
            // it back.
            assertArrayEquals(plain, d.decryptedData(null));
            assertEquals(keyLength == 32 ? 18 : 17, d.eType());
         }
         Decryptor d = new Decryptor();
         byte[] data = "data".getBytes("US-ASCII");
         // The checksum over bytes 0 to 4 of data with usage 13 must equal the independently
         // computed HMAC.
         assertArrayEquals(hmacSha196(key, 13, data), d.calculateChecksum(key, 13, data, 0, 4));
      }
   }

   @Test
   void rc4SequenceCipher() throws Exception {
      byte[] plain = "Attack at dawn".getBytes("US-ASCII");
      byte[] cipher = SequenceCipher.crypt("Secret".getBytes("US-ASCII"), plain, true);
      assertArrayEquals(hex("45a01f645fc35b383552544b9bf5"), cipher);
      assertArrayEquals(plain, SequenceCipher.crypt("Secret".getBytes("US-ASCII"), cipher, false));
      // usageBytes stores the usage little-endian in four bytes: 13 becomes 0d 00 00 00.
      assertArrayEquals(hex("0d000000"), ArcFourCrypto.usageBytes(13));
   }

   @Test
   void des3CipherCallsEndInKrbCryptoException() {
      Des3EType des3 = new Des3EType();
      // Des3EType reports etype 16, but its encrypt and stringToKey calls throw
      // KrbCryptoException.
      assertEquals(16, des3.eType());
      assertThrows(KrbCryptoException.class, () -> des3.encrypt(new byte[8], new byte[24], 2));
      assertThrows(KrbCryptoException.class, () -> Des3EType.stringToKey("password"));
   }

   @Test
   void defaultEtypes(@TempDir Path dir) throws Exception {
      // An empty setting name gives the built-in order 18, 17, 16.
      assertArrayEquals(new int[] {18, 17, 16}, EncryptionType.getDefaults(""));
      Path conf = Files.writeString(dir.resolve("krb5.conf"),
            "[libdefaults]\n default_tkt_enctypes = des3-cbc-sha1 23, aes128-cts-hmac-sha1-96 des3-hmac-sha1\n");
      String old = System.setProperty("java.security.krb5.conf", conf.toString());
      try {
         // Names may be separated by spaces or commas; 23 and the second triple-DES name are
         // dropped, leaving 16 and 17 in the order listed.
         assertArrayEquals(new int[] {16, 17}, EncryptionType.getDefaults("default_tkt_enctypes"));
         // A setting absent from the file falls back to the built-in order.
         assertArrayEquals(new int[] {18, 17, 16}, EncryptionType.getDefaults("default_tgs_enctypes"));
      } finally {
         // The previous property value is restored so that later tests read their own
         // configuration.
         if (old == null) {
            System.clearProperty("java.security.krb5.conf");
         } else {
            System.setProperty("java.security.krb5.conf", old);
         }
      }
      EncryptionKey[] keys = {new EncryptionKey(23, new byte[16]), new EncryptionKey(17, new byte[16])};
      // With keys given, the defaults are narrowed to etypes that have a key, here only 17.
      assertArrayEquals(new int[] {17}, EncryptionType.getDefaults("", keys));
      EncryptionKey[] none = {new EncryptionKey(23, new byte[16])};
      // When no default etype has a key, the call fails with return code 14.
      assertEquals(14, assertThrows(KrbException.class, () -> EncryptionType.getDefaults("", none)).returnCode());
   }
}
