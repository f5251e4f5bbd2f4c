package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;

/**
 * Returns the system property java.security.krb5.realm, the realm that
 * overrides the configuration's default realm.
 */
class DefaultRealmAction implements PrivilegedAction<String>
{
	public String run()
	{
		return System.getProperty("java.security.krb5.realm");
	}
}
