package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/**
 * RFC 4120 KerberosFlags: a BIT STRING of at least 32 bits, bit 0 the
 * leftmost. The base of KDCOptions and TicketFlags.
 */
public class KerberosFlags
{
  private final boolean[] bits;

  public KerberosFlags()
  {
    this.bits = new boolean[32];
  }

  public KerberosFlags(boolean[] flags)
  {
    this.bits = new boolean[Math.max(32, flags.length)];
    System.arraycopy(flags, 0, this.bits, 0, flags.length);
  }

  public boolean get(int bit)
  {
    return bit >= 0 && bit < this.bits.length && this.bits[bit];
  }

  public void set(int bit, boolean value)
  {
    this.bits[bit] = value;
  }

  public boolean[] toBooleanArray()
  {
    return this.bits;
  }

  public byte[] asn1Encode() throws IOException
  {
    return new DerOutputStream().putBitString(this.bits).toByteArray();
  }
}
