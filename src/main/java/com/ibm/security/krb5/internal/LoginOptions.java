package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/** The KDC options of an initial ticket request, as a login asks for them. */
public class LoginOptions extends KDCOptions
{
}
