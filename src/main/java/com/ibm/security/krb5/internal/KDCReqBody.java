/*
 * Holds the fields of a Kerberos ticket request body and turns them into DER in the fixed tag
 * order 0 to 11. The constructor only stores the references it is given. asn1Encode walks the
 * fields in order, wraps each in its context tag and leaves out the optional ones that are null,
 * then wraps the whole in a SEQUENCE. getNonce exposes the nonce so that a reply can be matched
 * against the request.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;

/**
 * KDC-REQ-BODY ::= SEQUENCE { kdc-options [0] KDCOptions, cname [1] PrincipalName OPTIONAL,
 * realm [2] Realm, sname [3] PrincipalName OPTIONAL, from [4] KerberosTime OPTIONAL,
 * till [5] KerberosTime, rtime [6] KerberosTime OPTIONAL, nonce [7] UInt32,
 * etype [8] SEQUENCE OF Int32, addresses [9] HostAddresses OPTIONAL,
 * enc-authorization-data [10] EncryptedData OPTIONAL, additional-tickets [11] SEQUENCE OF Ticket OPTIONAL }.
 */
public class KDCReqBody
{
  private final KDCOptions options;
  private final PrincipalName cname;
  private final Realm realm;
  private final PrincipalName sname;
  private final KerberosTime from;
  private final KerberosTime till;
  private final KerberosTime rtime;
  private final int nonce;
  private final int[] eType;
  private final HostAddresses addresses;
  private final EncryptedData encAuthorizationData;
  private final Ticket[] additionalTickets;

  public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
      KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eType,
      HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets)
  {
    this.options = options;
    this.cname = cname;
    this.realm = realm;
    this.sname = sname;
    this.from = from;
    this.till = till;
    this.rtime = rtime;
    this.nonce = nonce;
    this.eType = eType;
    this.addresses = addresses;
    this.encAuthorizationData = encAuthorizationData;
    this.additionalTickets = additionalTickets;
  }

  public int getNonce()
  {
    return this.nonce;
  }

  public byte[] asn1Encode() throws IOException
  {
    // Tag 0, kdc-options, is required and opens the body. putExplicit returns the stream, so every
    // later tag is appended after it in order.
    DerOutputStream body = new DerOutputStream().putExplicit(0, this.options.asn1Encode());
    if (this.cname != null) {
      body.putExplicit(1, this.cname.asn1Encode());
    }
    body.putExplicit(2, this.realm.asn1Encode());
    if (this.sname != null) {
      body.putExplicit(3, this.sname.asn1Encode());
    }
    if (this.from != null) {
      body.putExplicit(4, this.from.asn1Encode());
    }
    body.putExplicit(5, this.till.asn1Encode());
    if (this.rtime != null) {
      body.putExplicit(6, this.rtime.asn1Encode());
    }
    // nonce is a UInt32, so the int is widened as unsigned before encoding: a nonce of -1 becomes
    // 0xFFFFFFFFL, which is 4294967295, and is written as a positive INTEGER rather than -1.
    body.putExplicit(7, new DerOutputStream().putInteger(BigInteger.valueOf(this.nonce & 0xFFFFFFFFL)));
    DerOutputStream etypes = new DerOutputStream();
    // Each requested etype is written as an INTEGER in array order. etype is not optional, so an
    // empty array still yields tag 8 holding an empty SEQUENCE.
    for (int etype : this.eType) {
      etypes.putInteger(etype);
    }
    body.putExplicit(8, new DerOutputStream().putSequence(etypes));
    if (this.addresses != null) {
      body.putExplicit(9, this.addresses.asn1Encode());
    }
    if (this.encAuthorizationData != null) {
      body.putExplicit(10, this.encAuthorizationData.asn1Encode());
    }
    if (this.additionalTickets != null) {
      DerOutputStream tickets = new DerOutputStream();
      for (Ticket ticket : this.additionalTickets) {
        // Each Ticket encoding is already a complete DER value, so it is written raw and the list
        // is then wrapped as SEQUENCE OF Ticket under tag 11.
        tickets.write(ticket.asn1Encode());
      }
      body.putExplicit(11, new DerOutputStream().putSequence(tickets));
    }
    return new DerOutputStream().putSequence(body).toByteArray();
  }
}
