package com.ibm.security.krb5.internal.util;

import java.nio.charset.Charset;

/** Tells whether the platform's default charset is an EBCDIC one. */
public class PlatformCheck {

    public static boolean isAlternatePlatform() {
	String name = Charset.defaultCharset().name().toUpperCase();
	return name.startsWith("IBM") || name.contains("EBCDIC") || name.startsWith("CP037") || name.startsWith("CP1047");
    }

    public static boolean useAlternateCharset() {
	return isAlternatePlatform();
    }
}
