/*
 * Encodes a list of authorization entries as a DER SEQUENCE by concatenating each entry's encoding
 * in array order and wrapping the result once.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/** RFC 4120 AuthorizationData: SEQUENCE OF AuthorizationDataEntry. */
public class AuthorizationData
{
  private final AuthorizationDataEntry[] entries;

  public AuthorizationData(AuthorizationDataEntry[] entries)
  {
    this.entries = entries;
  }

  public AuthorizationDataEntry[] getEntries()
  {
    return this.entries;
  }

  public byte[] asn1Encode() throws IOException
  {
    DerOutputStream body = new DerOutputStream();
    // An empty array encodes as an empty SEQUENCE.
    for (AuthorizationDataEntry entry : this.entries) {
      body.write(entry.asn1Encode());
    }
    return new DerOutputStream().putSequence(body).toByteArray();
  }
}
