/*
 * Parses a KDC's AS reply and, after decryption, turns it into Credentials. The constructor checks
 * the outer application tag: 30 is rethrown as a KrbException carrying the KRB-ERROR's code, and
 * anything other than 11 is rejected. It then requires pvno 5 and msg-type 11 and keeps the
 * padata, client name, ticket and encrypted part. One of the two decrypt methods must be called
 * next to derive a key and fill creds; until then getCreds returns null and getCCreds throws
 * NullPointerException. Each IOException from DER parsing becomes a KRB_ERR_BAD_REPLY KrbException
 * that keeps the cause.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credentials2;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * The KDC's reply to an AS-REQ: AS-REP ::= [APPLICATION 11] KDC-REP, with
 * KDC-REP ::= SEQUENCE { pvno [0] INTEGER (5), msg-type [1] INTEGER (11),
 * padata [2] SEQUENCE OF PA-DATA OPTIONAL, crealm [3] Realm, cname [4] PrincipalName,
 * ticket [5] Ticket, enc-part [6] EncryptedData }. A KRB-ERROR reply is thrown
 * as a KrbException carrying the error.
 */
public class KrbAsRep
{
  /**
   * Null when the reply has no padata field, and passed to getSaltAndParams in that state.
   */
  private PAData[] pa;
  private final PrincipalName cname;
  private final Ticket ticket;
  private final EncryptedData encPart;
  /**
   * Set only by a successful decrypt; null before that.
   */
  private Credentials creds;

  public KrbAsRep(byte[] reply) throws KrbException
  {
    try {
      DerValue der = new DerValue(reply);
      // The error check comes first, so a KRB-ERROR (application 30) is rethrown with its own
      // error code instead of being parsed as an AS-REP.
      if (der.isApplication(30)) {
        KRBError error = new KRBError(der);
        throw new KrbException(error.errorCode, error);
      }
      if (!der.isApplication(11)) {
        throw new Asn1Exception(Krb5.ASN1_BAD_ID);
      }
      // Unwraps the application tag and requires the inner SEQUENCE. The fields are read in tag
      // order, so the getExplicit and getOptional calls below must stay in the order 0 to 6.
      DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
      if (in.getExplicit(0).getInteger() != 5 || in.getExplicit(1).getInteger() != 11) {
        throw new KrbException(Krb5.KRB_ERR_BAD_REPLY);
      }
      DerValue padata = in.getOptional(2);
      if (padata != null) {
        DerValue[] items = padata.getSequence();
        this.pa = new PAData[items.length];
        for (int i = 0; i < items.length; i++) {
          this.pa[i] = new PAData(items[i]);
        }
      }
      // The client realm is decoded first so that the client name can carry it.
      Realm crealm = new Realm(in.getExplicit(3));
      this.cname = new PrincipalName(in.getExplicit(4), crealm);
      this.ticket = new Ticket(in.getExplicit(5));
      this.encPart = new EncryptedData(in.getExplicit(6));
    } catch (IOException e) {
      throw badReply(e);
    }
  }

  /** Decrypts with the password's key, salted as the reply's PA-DATA says, else with the principal's salt. */
  public void decryptUsingPassword(char[] password, KrbAsReq req, PrincipalName client) throws KrbException
  {
    int etype = this.encPart.getEType();
    // Salt and parameters are looked up for the etype of the encrypted part, so the derived key
    // matches the etype the KDC encrypted with.
    PAData.SaltAndParams saltAndParams = PAData.getSaltAndParams(etype, this.pa);
    // The client's salt is used only when PA-DATA gives none; getSalt concatenates realm and
    // components, so realm EXAMPLE.COM and name user give EXAMPLE.COMuser.
    EncryptionKey key = EncryptionKey.acquireSecretKey(password, (saltAndParams.salt != null) ? saltAndParams.salt : client.getSalt(), etype, saltAndParams.params);
    try {
      decrypt(key, req);
    } finally {
      // Runs in finally, so the derived password key is destroyed whether decryption succeeds or
      // throws.
      key.destroy();
    }
  }

  /** Decrypts with the keytab's key of the reply's etype. */
  public void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq req, PrincipalName client) throws KrbException
  {
    // All keytab keys for the client are fetched, and then the one matching the reply's etype is
    // picked; error 45 is thrown if none matches.
    EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
    try {
      EncryptionKey key = EncryptionKey.findKey(this.encPart.getEType(), keys);
      if (key == null) {
        throw new KrbException(45); // KRB_AP_ERR_NOKEY
      }
      decrypt(key, req);
    } finally {
      // Destroys every fetched key, including the one used, once decryption ends or fails.
      for (EncryptionKey key : keys) {
        key.destroy();
      }
    }
  }

  // EncASRepPart ::= [APPLICATION 25] EncKDCRepPart (26, the TGS form, accepted too);
  // EncKDCRepPart ::= SEQUENCE { key [0], last-req [1], nonce [2], key-expiration [3] OPTIONAL,
  // flags [4], authtime [5], starttime [6] OPTIONAL, endtime [7], renew-till [8] OPTIONAL,
  // srealm [9], sname [10], caddr [11] OPTIONAL, ... }
  private void decrypt(EncryptionKey key, KrbAsReq req) throws KrbException
  {
    // Decrypts with the AS-REP key usage constant; the plaintext must be an application 25 or 26
    // wrapper around the SEQUENCE.
    byte[] plain = this.encPart.decrypt(key, Des3EType.KD_AS_REP_ENCPART);
    try {
      DerValue der = new DerInputStream(plain).getDerValue();
      if (!der.isApplication(25) && !der.isApplication(26)) {
        throw new Asn1Exception(Krb5.ASN1_BAD_ID);
      }
      DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
      EncryptionKey sessionKey = new EncryptionKey(in.getExplicit(0));
      // last-req is read only to advance the stream past tag 1.
      in.getExplicit(1);
      // The nonce must equal the one sent in this request's body, otherwise KRB_ERR_NONCE_MISMATCH
      // is thrown, so a reply to a different request is refused.
      if (in.getExplicit(2).getInteger() != req.getAsReq().getReqBody().getNonce()) {
        throw new KrbException(Krb5.KRB_ERR_NONCE_MISMATCH);
      }
      // key-expiration is consumed and ignored.
      in.getOptional(3);
      TicketFlags flags = new TicketFlags(in.getExplicit(4));
      KerberosTime authTime = new KerberosTime(in.getExplicit(5));
      DerValue start = in.getOptional(6);
      KerberosTime endTime = new KerberosTime(in.getExplicit(7));
      DerValue renew = in.getOptional(8);
      Realm srealm = new Realm(in.getExplicit(9));
      PrincipalName sname = new PrincipalName(in.getExplicit(10), srealm);
      DerValue caddr = in.getOptional(11);
      // Absent starttime, renew-till and caddr become null; the ticket and client name come from
      // the outer reply, not the encrypted part.
      this.creds = new Credentials(this.ticket, this.cname, sname, sessionKey, flags, authTime,
          (start == null) ? null : new KerberosTime(start), endTime, (renew == null) ? null : new KerberosTime(renew),
          (caddr == null) ? null : new HostAddresses(caddr));
    } catch (IOException e) {
      throw badReply(e);
    }
  }

  /**
   * Builds a KRB_ERR_BAD_REPLY exception whose message appends the IOException's message and whose
   * cause is that exception.
   */
  private static KrbException badReply(IOException e)
  {
    KrbException bad = new KrbException(Krb5.KRB_ERR_BAD_REPLY, KrbException.errorMessage(Krb5.KRB_ERR_BAD_REPLY) + ": " + e.getMessage(), true);
    bad.initCause(e);
    return bad;
  }

  public PAData[] getPA()
  {
    return this.pa;
  }

  public Credentials getCreds()
  {
    return this.creds;
  }

  public Credentials2 getCCreds()
  {
    return this.creds.toCCreds();
  }
}
