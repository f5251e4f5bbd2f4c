/*
 * Checks that KrbException turns return codes into message text, that errorMessage gives either
 * null or a resolved text for each code from 0 to 68, and that equality and hash code depend on
 * both the code and any attached KRBError.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.KRBError;

import org.junit.jupiter.api.Test;

class KrbExceptionTest
{
  @Test
  void codesGiveTheirMessagesAndCompareByCodeAndError() throws Exception
  {
    assertEquals("Pre-authentication information was invalid", new KrbException(24).getMessage());
    assertEquals("Client not found in Kerberos database", new KrbException(6).getMessage());
    assertEquals("Option not allowed in an initial ticket request", new KrbException(101).getMessage());
    for (int code = 0; code <= 68; code++) {
      String message = KrbException.errorMessage(code);
      assertTrue(message == null || !message.startsWith("krb5."), "message of " + code);
    }
    // Code 30 has no message, so errorMessage returns null for it; the loop above accepts null for
    // this reason.
    assertNull(KrbException.errorMessage(30));

    KRBError error = new KRBError(null, null, null, 0, 25, null, new PrincipalName("bob@EXAMPLE.COM"), "more", null);
    KrbException withError = new KrbException(25, error);
    assertEquals(25, withError.returnCode());
    assertSame(error, withError.getError());
    // Two exceptions with the same code and the same KRBError are equal and hash alike; the same
    // code without the error is not equal.
    assertEquals(withError, new KrbException(25, error));
    assertEquals(withError.hashCode(), new KrbException(25, error).hashCode());
    assertNotEquals(withError, new KrbException(25));
    assertNotEquals(new KrbException(24), new KrbException(25));
    assertEquals(new KrbException(24), new KrbException(24));
    // Asn1Exception keeps its number, here 902, as its return code.
    assertEquals(902, new Asn1Exception(902).returnCode());
  }
}
