/*
 * Encodes and decodes a KRB-CRED message, the APPLICATION 22 wrapper that carries tickets and an
 * encrypted credential part. Decoding checks the application tag, then reads the tagged fields in
 * order. Encoding rebuilds the same nesting with a fixed pvno of 5 and msg-type of 22.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB-CRED ::= [APPLICATION 22] SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (22),
 * tickets [2] SEQUENCE OF Ticket, enc-part [3] EncryptedData }.
 */
public class KRBCred
{
  public Ticket[] tickets;
  public EncryptedData encPart;

  public KRBCred(Ticket[] tickets, EncryptedData encPart)
  {
    this.tickets = tickets;
    this.encPart = encPart;
  }

  public KRBCred(byte[] encoding) throws Asn1Exception, IOException
  {
    DerValue der = new DerValue(encoding);
    if (!der.isApplication(22)) {
      throw new Asn1Exception(Krb5.ASN1_BAD_ID);
    }
    DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
    // pvno and msg-type are read only to move the stream past them; their values are not checked.
    in.getExplicit(0);
    in.getExplicit(1);
    DerValue[] list = in.getExplicit(2).getSequence();
    // Each element under tag 2 is decoded as a Ticket, so an empty sequence gives a zero-length
    // array.
    this.tickets = new Ticket[list.length];
    for (int i = 0; i < list.length; i++) {
      this.tickets[i] = new Ticket(list[i]);
    }
    this.encPart = new EncryptedData(in.getExplicit(3));
  }

  public byte[] asn1Encode() throws Asn1Exception, IOException
  {
    DerOutputStream list = new DerOutputStream();
    for (Ticket ticket : this.tickets) {
      list.write(ticket.asn1Encode());
    }
    // The nesting runs from the inside out: the tagged fields, then a SEQUENCE around them, then
    // the APPLICATION 22 tag around the SEQUENCE bytes.
    return new DerOutputStream().putApplication(22, new DerOutputStream().putSequence(new DerOutputStream()
        .putExplicit(0, new DerOutputStream().putInteger(5))
        .putExplicit(1, new DerOutputStream().putInteger(22))
        .putExplicit(2, new DerOutputStream().putSequence(list))
        .putExplicit(3, this.encPart.asn1Encode())).toByteArray()).toByteArray();
  }
}
