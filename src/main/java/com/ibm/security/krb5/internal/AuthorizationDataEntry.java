/*
 * Pairs an authorization-data type number with its raw bytes and encodes them as a two-field
 * SEQUENCE, with the bytes as an OCTET STRING; there is no decoding path.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;

/** One element of AuthorizationData: SEQUENCE { ad-type [0] Int32, ad-data [1] OCTET STRING }. */
public class AuthorizationDataEntry
{
  public int adType;
  public byte[] adData;

  public AuthorizationDataEntry(int adType, byte[] adData)
  {
    this.adType = adType;
    this.adData = adData;
  }

  public byte[] asn1Encode() throws IOException
  {
    return new DerOutputStream().putSequence(new DerOutputStream()
        .putExplicit(0, new DerOutputStream().putInteger(this.adType))
        .putExplicit(1, new DerOutputStream().putOctetString(this.adData))).toByteArray();
  }
}
