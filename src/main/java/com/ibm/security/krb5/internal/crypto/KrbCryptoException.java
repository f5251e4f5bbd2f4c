/*
 * A KrbException for crypto failures, made either from a message with a raw flag or from a message
 * id and arguments.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException extends KrbException
{
  private static final long serialVersionUID = -1657367919979982250L;

  public KrbCryptoException(String message, boolean raw)
  {
    super(message, raw);
  }

  public KrbCryptoException(String messageId, Object[] args)
  {
    super(messageId, args);
  }
}
