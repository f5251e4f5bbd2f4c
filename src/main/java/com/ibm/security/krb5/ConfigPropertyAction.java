package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/** Reads the Kerberos debug options from the system property com.ibm.security.krb5.debug. */
class ConfigPropertyAction implements PrivilegedAction
{
  public Object run()
  {
    return System.getProperty("com.ibm.security.krb5.debug");
  }
}
