/*
 * Keeps one SecureRandom for the package, also read by Nonce; generate fills a new array of the
 * given length.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/** Random confounders, nonces and keys. */
public final class RandomBytes {
   static final SecureRandom RANDOM = new SecureRandom();

   public static byte[] generate(int length) {
      byte[] bytes = new byte[length];
      RANDOM.nextBytes(bytes);
      return bytes;
   }
}
