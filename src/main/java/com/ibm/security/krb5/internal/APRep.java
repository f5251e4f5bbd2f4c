/*
 * Encodes and decodes the AP-REP message around its encrypted part, using application tag 15 and
 * an inner SEQUENCE. Decoding checks only the application tag: pvno and msg-type are read without
 * checking their values. Encoding always writes 5 and 15.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REP ::= [APPLICATION 15] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (15),
 * enc-part [2] EncryptedData }.
 */
public class APRep
{
  public EncryptedData encPart;

  public APRep(EncryptedData encPart)
  {
    this.encPart = encPart;
  }

  public APRep(byte[] encoding) throws Asn1Exception, IOException
  {
    DerValue der = new DerValue(encoding);
    if (!der.isApplication(15)) {
      throw new Asn1Exception(Krb5.ASN1_BAD_ID);
    }
    DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
    // Fields 0 and 1 are read only to move past them to enc-part.
    in.getExplicit(0);
    in.getExplicit(1);
    this.encPart = new EncryptedData(in.getExplicit(2));
  }

  public byte[] asn1Encode() throws IOException
  {
    return new DerOutputStream().putApplication(15, new DerOutputStream().putSequence(new DerOutputStream()
        .putExplicit(0, new DerOutputStream().putInteger(5))
        .putExplicit(1, new DerOutputStream().putInteger(15))
        .putExplicit(2, this.encPart.asn1Encode())).toByteArray()).toByteArray();
  }
}
