package com.ibm.security.krb5.internal.crypto;

/** RC4 of the 8 sequence-number bytes of an RFC 4757 token under the derived Kseq. */
public final class SequenceCipher {
   public static byte[] crypt(byte[] key, byte[] data, boolean encrypt) throws KrbCryptoException {
      return ArcFourCrypto.crypt(key, data, 0, data.length, encrypt);
   }
}
