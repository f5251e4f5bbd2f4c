package com.ibm.security.krb5.internal.crypto;

/** DES key parity: each key byte gets an odd number of set bits, through its lowest bit. */
public final class DesKeyParity {
   /** Sets odd parity on the 8 key bytes starting at offset. */
   public static void setParity(byte[] key, int offset) {
      for (int i = offset; i < offset + 8; i++) {
         int b = key[i] & 0xfe;
         key[i] = (byte)((Integer.bitCount(b) & 1) == 0 ? b | 1 : b);
      }
   }
}
