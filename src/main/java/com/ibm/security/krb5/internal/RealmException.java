/*
 * A Kerberos exception for realm errors, built from a return code alone, or from a code and a
 * detail string with null as the first superclass argument.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class RealmException extends KrbException
{
  private static final long serialVersionUID = -9100385213693792864L;

  public RealmException(int returnCode)
  {
    super(returnCode);
  }

  public RealmException(int returnCode, String detail)
  {
    super(null, returnCode, detail);
  }
}
