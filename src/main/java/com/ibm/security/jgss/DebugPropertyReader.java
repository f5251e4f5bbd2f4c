package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads the GSS debug options from the system property com.ibm.security.jgss.debug. */
class DebugPropertyReader implements PrivilegedAction
{
	public Object run()
	{
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
