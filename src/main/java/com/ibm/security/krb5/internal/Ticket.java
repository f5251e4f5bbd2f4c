/*
 * Decodes and encodes a Kerberos Ticket, the APPLICATION 1 wrapper around version, realm, server
 * name and encrypted part. The realm is not kept as a field of its own: decoding binds it to
 * sname, and encoding reads it back from sname. Tag 1 therefore always carries the server name's
 * realm.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket ::= [APPLICATION 1] SEQUENCE { tkt-vno [0] INTEGER (5), realm [1] Realm,
 * sname [2] PrincipalName, enc-part [3] EncryptedData }.
 */
public class Ticket
{
  public int tktVno;
  public PrincipalName sname;
  public EncryptedData encPart;

  public Ticket(byte[] encoding) throws Asn1Exception, IOException
  {
    this(new DerValue(encoding));
  }

  public Ticket(DerValue der) throws Asn1Exception, IOException
  {
    if (!der.isApplication(1)) {
      throw new Asn1Exception(Krb5.ASN1_BAD_ID);
    }
    DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
    // The version number is stored as read and is not checked against 5.
    this.tktVno = in.getExplicit(0).getInteger();
    Realm realm = new Realm(in.getExplicit(1));
    this.sname = new PrincipalName(in.getExplicit(2), realm);
    this.encPart = new EncryptedData(in.getExplicit(3));
  }

  public byte[] asn1Encode() throws IOException
  {
    // The nesting runs from the inside out: the four tagged fields, then a SEQUENCE, then
    // APPLICATION 1 around the SEQUENCE bytes.
    return new DerOutputStream().putApplication(1, new DerOutputStream().putSequence(new DerOutputStream()
        .putExplicit(0, new DerOutputStream().putInteger(this.tktVno))
        .putExplicit(1, this.sname.getRealm().asn1Encode())
        .putExplicit(2, this.sname.asn1Encode())
        .putExplicit(3, this.encPart.asn1Encode())).toByteArray()).toByteArray();
  }
}
