/*
 * An exception for Kerberos application errors that passes a return code, and optionally a message
 * id with its arguments, straight to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

public class KrbApErrException extends KrbException
{
  private static final long serialVersionUID = 7545264413323118315L;

  public KrbApErrException(int returnCode)
  {
    super(returnCode);
  }

  public KrbApErrException(int returnCode, String messageId, Object[] args)
  {
    super(returnCode, messageId, args);
  }
}
