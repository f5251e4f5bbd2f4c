/*
 * Holds the fields of a Kerberos Authenticator and encodes them in tag order inside application
 * tag 2. Optional fields left null are omitted from the encoding. crealm, cname and ctime are
 * encoded unconditionally and so must be set before asn1Encode.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Authenticator ::= [APPLICATION 2] SEQUENCE { authenticator-vno [0] INTEGER (5),
 * crealm [1] Realm, cname [2] PrincipalName, cksum [3] Checksum OPTIONAL,
 * cusec [4] Microseconds, ctime [5] KerberosTime, subkey [6] EncryptionKey OPTIONAL,
 * seq-number [7] UInt32 OPTIONAL, authorization-data [8] AuthorizationData OPTIONAL }.
 */
public class Authenticator
{
  public Realm crealm;
  public PrincipalName cname;
  public Checksum cksum;
  public int cusec;
  public KerberosTime ctime;
  public EncryptionKey subkey;
  /**
   * Boxed so that null can mean no sequence number; the int is treated as unsigned when encoded.
   */
  public Integer seqNumber;
  public AuthorizationData authorizationData;

  public Authenticator(Realm crealm, PrincipalName cname, Checksum cksum, int cusec,
      KerberosTime ctime, EncryptionKey subkey, Integer seqNumber, AuthorizationData authorizationData)
  {
    this.crealm = crealm;
    this.cname = cname;
    this.cksum = cksum;
    this.cusec = cusec;
    this.ctime = ctime;
    this.subkey = subkey;
    this.seqNumber = seqNumber;
    this.authorizationData = authorizationData;
  }

  public byte[] asn1Encode() throws IOException
  {
    DerOutputStream body = new DerOutputStream()
        .putExplicit(0, new DerOutputStream().putInteger(5))
        .putExplicit(1, this.crealm.asn1Encode())
        .putExplicit(2, this.cname.asn1Encode());
    if (this.cksum != null) {
      body.putExplicit(3, this.cksum.asn1Encode());
    }
    // cusec is written as given, with no range check.
    body.putExplicit(4, new DerOutputStream().putInteger(this.cusec))
        .putExplicit(5, this.ctime.asn1Encode());
    if (this.subkey != null) {
      body.putExplicit(6, this.subkey.asn1Encode());
    }
    // Masks to 32 bits so a negative int encodes as the unsigned value UInt32 expects; for
    // example, -1 becomes 4294967295 rather than a negative INTEGER.
    if (this.seqNumber != null) {
      body.putExplicit(7, new DerOutputStream().putInteger(
          BigInteger.valueOf(this.seqNumber.intValue() & 0xFFFFFFFFL)));
    }
    if (this.authorizationData != null) {
      body.putExplicit(8, this.authorizationData.asn1Encode());
    }
    return new DerOutputStream().putApplication(2,
        new DerOutputStream().putSequence(body).toByteArray()).toByteArray();
  }
}
