/*
 * Runs the AS exchange against the shared TestKdc. It covers password and keytab logins, the state
 * rules of KrbAsReqBuilder, the KDC's error codes, the nonce check when decrypting a reply,
 * ticket-flag matching, and the error for a realm that has no KDC.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credentials2;


import java.lang.reflect.Field;

import javax.security.auth.kerberos.KeyTab;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AS exchange against a real KDC (Apache Kerby, in process on 127.0.0.1). */
class AsExchangeTest
{
  static final String REALM = TestKdc.REALM;
  static final char[] PASSWORD = TestKdc.PASSWORD;

  @BeforeAll
  static void startKdc() throws Exception
  {
    TestKdc.start();
  }

  static PrincipalName tgs() throws Exception
  {
    return TestKdc.tgs();
  }

  /**
   * Builds an unsent request for the client with the TGS as target; each test calls action itself.
   */
  static KrbAsReqBuilder builder(String client, char[] password) throws Exception
  {
    KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName(client), password);
    builder.setTarget(tgs());
    return builder;
  }

  @Test
  void passwordLogin() throws Exception
  {
    KrbAsReqBuilder builder = builder("alice", PASSWORD);
    // getCreds before action throws IllegalStateException, since no reply exists yet.
    assertThrows(IllegalStateException.class, () -> builder.getCreds());
    builder.action();
    Credentials creds = builder.getCreds();
    assertEquals("alice@" + REALM, creds.getClient().toString());
    assertEquals(tgs(), creds.getServer());
    int etype = creds.getSessionKey().getEType();
    assertTrue(etype == 17 || etype == 18, "AES session key");
    // Ticket flag bits 9 and 10 are initial and pre-authent in RFC 4120, so the KDC required
    // pre-authentication and received it.
    assertTrue(builder.getCCreds().flags.get(9) && builder.getCCreds().flags.get(10), "initial, pre-authenticated");
    Ticket ticket = creds.getTicket();
    // Decoding the DER and encoding it again must give the same bytes.
    assertArrayEquals(ticket.asn1Encode(), new Ticket(ticket.asn1Encode()).asn1Encode());
    assertEquals(tgs(), ticket.sname);
    Credentials2 cached = builder.getCCreds();
    assertEquals(tgs(), cached.serverName);
    assertTrue(creds.getEndTime().getTime() > System.currentTimeMillis());
    assertEquals(creds.getEndTime().getTime(), cached.endTime.getTime());
    // the default etypes include DES3 (16), whose cipher names the code hides: the code's own exception
    assertThrows(KrbException.class, () -> builder.getKeys());
    // After action the builder is spent: a second action or a new target throws
    // IllegalStateException.
    assertThrows(IllegalStateException.class, () -> builder.action());
    assertThrows(IllegalStateException.class, () -> builder.setTarget(tgs()));
    builder.destroy();
    // password is private, so reflection reads it to check that destroy overwrote every char with
    // zero.
    Field password = KrbAsReqBuilder.class.getDeclaredField("password");
    password.setAccessible(true);
    assertArrayEquals(new char[PASSWORD.length], (char[]) password.get(builder), "password zeroed");
  }

  @Test
  void keytabLogin() throws Exception
  {
    KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("bob@" + REALM), KeyTab.getInstance(TestKdc.keytab()));
    builder.setTarget(tgs());
    builder.action();
    assertEquals("bob@" + REALM, builder.getCreds().getClient().toString());
    assertNotNull(builder.getCreds().getTicket());
    // With a keytab, getKeys throws IllegalStateException rather than the KrbException seen in the
    // password case.
    assertThrows(IllegalStateException.class, () -> builder.getKeys());
  }

  @Test
  void wrongPasswordGivesKdcError() throws Exception
  {
    // after the pre-authentication retry, Kerby answers a bad PA-ENC-TIMESTAMP with code 31 (MIT: 24)
    KrbException e = assertThrows(KrbException.class, () -> builder("alice", "wrong".toCharArray()).action());
    assertEquals(31, e.returnCode());
    // The message is errorMessage for the code, and the exception keeps the KRB-ERROR itself with
    // its code and e-text.
    assertEquals(KrbException.errorMessage(31), e.getMessage());
    assertEquals(31, e.getError().errorCode);
    assertEquals("PREAUTH_FAILED", e.getError().eText);
  }

  @Test
  void unknownClient() throws Exception
  {
    KrbException e = assertThrows(KrbException.class, () -> builder("nobody", PASSWORD).action());
    // Code 6 is KDC_ERR_C_PRINCIPAL_UNKNOWN in RFC 4120.
    assertEquals(6, e.returnCode());
  }

  @Test
  void forwardedOptionRejected() throws Exception
  {
    KrbAsReqBuilder builder = builder("alice", PASSWORD);
    KDCOptions options = new KDCOptions();
    // KDCOptions bit 2 is forwarded in RFC 4120; this request fails with KRB_ERR_BAD_KDC_OPTION.
    options.set(2, true);
    builder.setOptions(options);
    assertEquals(Krb5.KRB_ERR_BAD_KDC_OPTION, assertThrows(KrbException.class, () -> builder.action()).returnCode());
  }

  @Test
  void nonceMismatchDetected() throws Exception
  {
    PrincipalName alice = new PrincipalName("alice@" + REALM);
    // An AES-128 key derived from the password and the client's salt goes into the first request;
    // the second request is built without one.
    EncryptionKey key = EncryptionKey.acquireSecretKey(PASSWORD, alice.getSalt(), 17, null);
    KrbAsReq request = new KrbAsReq(key, null, alice, tgs(), null, null, null, new int[] { 17 }, null);
    KrbAsRep reply = new KrbAsRep(new KdcComm(REALM).send(request.encode()));
    KrbAsReq other = new KrbAsReq(null, null, alice, tgs(), null, null, null, new int[] { 17 }, null);
    // other carries a different nonce, so decrypting against it gives KRB_ERR_NONCE_MISMATCH; the
    // failed attempt leaves reply usable with the request that produced it.
    KrbException e = assertThrows(KrbException.class, () -> reply.decryptUsingPassword(PASSWORD, other, alice));
    assertEquals(Krb5.KRB_ERR_NONCE_MISMATCH, e.returnCode());
    reply.decryptUsingPassword(PASSWORD, request, alice);
    assertEquals(alice, reply.getCreds().getClient());
  }

  @Test
  void ticketFlagsMatchRequestedOptions()
  {
    // Flags are set at bits 1 and 9; options with bit 1 match, and adding bit 8, which the flags
    // lack, breaks the match.
    TicketFlags flags = new TicketFlags(new boolean[] { false, true, false, false, false, false, false, false, false, true });
    LoginOptions options = new LoginOptions();
    options.set(1, true);
    assertTrue(flags.match(options));
    options.set(8, true);
    assertFalse(flags.match(options));
  }

  @Test
  void unreachableRealm() throws Exception
  {
    // No KDC is found for NOWHERE.ORG, so send throws KRB_ERR_NO_KDC and the one-byte payload
    // plays no part.
    assertEquals(Krb5.KRB_ERR_NO_KDC, assertThrows(KrbException.class, () -> new KdcComm("NOWHERE.ORG").send(new byte[1])).returnCode());
  }
}
