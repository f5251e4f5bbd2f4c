package com.ibm.security.krb5.internal.crypto;

/** The nonce of a ticket request: a random positive int. */
public final class Nonce {
   public static int value() {
      return RandomBytes.RANDOM.nextInt(Integer.MAX_VALUE) + 1;
   }
}
