/*
 * Builds and parses AP-REQ messages from options, a ticket and an encrypted authenticator. The
 * decoding constructor checks application tag 14 and the inner SEQUENCE, skips pvno and msg-type
 * without checking their values, then decodes the other fields in tag order. asn1Encode writes the
 * fixed values 5 and 14 and then each part's own encoding in the same order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REQ ::= [APPLICATION 14] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (14),
 * ap-options [2] APOptions, ticket [3] Ticket, authenticator [4] EncryptedData }.
 */
public class APReq
{
  public APOptions apOptions;
  public Ticket ticket;
  public EncryptedData authenticator;

  public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator)
  {
    // A null options argument becomes an empty APOptions, so asn1Encode always has a field 2 to
    // write.
    this.apOptions = apOptions == null ? new APOptions() : apOptions;
    this.ticket = ticket;
    this.authenticator = authenticator;
  }

  public APReq(byte[] encoding) throws Asn1Exception, IOException
  {
    DerValue der = new DerValue(encoding);
    if (!der.isApplication(14)) {
      throw new Asn1Exception(Krb5.ASN1_BAD_ID);
    }
    DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
    in.getExplicit(0);
    in.getExplicit(1);
    // ap-options arrives as a BIT STRING, and its bits become the flag array.
    this.apOptions = new APOptions(in.getExplicit(2).getBitString());
    this.ticket = new Ticket(in.getExplicit(3));
    this.authenticator = new EncryptedData(in.getExplicit(4));
  }

  public byte[] asn1Encode() throws IOException
  {
    return new DerOutputStream().putApplication(14, new DerOutputStream().putSequence(new DerOutputStream()
        .putExplicit(0, new DerOutputStream().putInteger(5))
        .putExplicit(1, new DerOutputStream().putInteger(14))
        .putExplicit(2, this.apOptions.asn1Encode())
        .putExplicit(3, this.ticket.asn1Encode())
        .putExplicit(4, this.authenticator.asn1Encode())).toByteArray()).toByteArray();
  }
}
