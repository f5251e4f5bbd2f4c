/*
 * Encodes a pre-authentication timestamp of the moment the object was created, with the
 * microseconds within that second written as pausec.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/** PA-ENC-TS-ENC ::= SEQUENCE { patimestamp [0] KerberosTime, pausec [1] Microseconds OPTIONAL }, of now. */
public class PAEncTSEnc
{
  /**
   * The time is fixed at construction, so encoding later or more than once gives the same
   * timestamp.
   */
  private final KerberosTime timestamp = new KerberosTime(true);

  public byte[] asn1Encode() throws IOException
  {
    return new DerOutputStream().putSequence(new DerOutputStream()
        .putExplicit(0, this.timestamp.asn1Encode())
        .putExplicit(1, new DerOutputStream().putInteger(this.timestamp.getMicroSeconds()))).toByteArray();
  }
}
