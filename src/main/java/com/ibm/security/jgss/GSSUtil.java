package com.ibm.security.jgss;

/** Switches of the GSS mechanisms, read from boolean system properties. */
public class GSSUtil
{
	public static boolean useMSInterop()
	{
		return Boolean.getBoolean("com.ibm.security.jgss.spnego.msinterop");
	}

	public static boolean is2478Behavior()
	{
		return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
	}
}
