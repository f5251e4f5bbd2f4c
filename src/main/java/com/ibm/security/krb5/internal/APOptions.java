package com.ibm.security.krb5.internal;

/**
 * RFC 4120 APOptions (KerberosFlags): 0 reserved, 1 use-session-key,
 * 2 mutual-required.
 */
public class APOptions extends KerberosFlags
{
  public APOptions()
  {
  }

  public APOptions(boolean[] flags)
  {
    super(flags);
  }
}
