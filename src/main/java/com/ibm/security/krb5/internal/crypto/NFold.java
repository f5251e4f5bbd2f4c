package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/** The n-fold operation of RFC 3961 section 5.1. */
public final class NFold {
   private final byte[] input;

   public NFold(String input) {
      this(input.getBytes(StandardCharsets.UTF_8));
   }

   public NFold(byte[] input) {
      this.input = input;
   }

   /** Folds the input to the given number of bytes (an empty input folds to zeros). */
   public byte[] fold(int bytes) {
      int k = input.length;
      int[] sum = new int[bytes];
      if (k == 0 || bytes == 0) {
         return new byte[bytes];
      }
      int lcm = bytes / gcd(bytes, k) * k;
      int bits = k * 8;
      // copy c of the input is rotated right by 13 * c bits; the copies are summed in n-byte blocks
      for (int pos = 0; pos < lcm; pos++) {
         int copy = pos / k;
         int b = 0;
         for (int bit = 0; bit < 8; bit++) {
            int src = (int)((((pos % k) * 8L + bit - 13L * copy) % bits + bits) % bits);
            b = (b << 1) | ((input[src >> 3] >> (7 - (src & 7))) & 1);
         }
         sum[pos % bytes] += b;
      }
      // ones' complement addition: carries run towards the front and wrap around the end
      int carry;
      do {
         carry = 0;
         for (int i = bytes - 1; i >= 0; i--) {
            int v = sum[i] + carry;
            sum[i] = v & 0xff;
            carry = v >>> 8;
         }
         sum[bytes - 1] += carry;
      } while (carry != 0);
      byte[] out = new byte[bytes];
      for (int i = 0; i < bytes; i++) {
         out[i] = (byte)sum[i];
      }
      return out;
   }

   private static int gcd(int a, int b) {
      return b == 0 ? a : gcd(b, a % b);
   }
}
