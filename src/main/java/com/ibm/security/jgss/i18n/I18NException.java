/*
 * Each method looks the key up in the exception bundle, formats any arguments into the text, then
 * throws the matching exception type. The GSS variants also carry the given major and minor codes.
 * A key the bundle lacks becomes the message as is.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose message comes from the exception bundle. Each
 * method always throws.
 */
public final class I18NException
{
	private static String text(String key, Object[] args)
	{
		// All messages come from the one shared exception bundle. With args null, the bundle text
		// is returned without MessageFormat processing, so any braces or quotes in it stay
		// unchanged.
		return PropertyResource.getExceptionInstance().getFormattedString(key, args);
	}

	public static void throwGSSException(int major, int minor, String key) throws GSSException
	{
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] args) throws GSSException
	{
		GSSException e = new GSSException(major, minor, text(key, args));
		throw e;
	}

	public static void throwIllegalArgumentException(String key)
	{
		throw new IllegalArgumentException(text(key, null));
	}

	public static void throwIllegalArgumentException(String key, Object[] args)
	{
		throw new IllegalArgumentException(text(key, args));
	}

	public static void throwIOException(String key) throws IOException
	{
		throw new IOException(text(key, null));
	}

	public static void throwIOException(String key, Object[] args) throws IOException
	{
		throw new IOException(text(key, args));
	}

	public static void throwException(String key, Object[] args) throws Exception
	{
		throw new Exception(text(key, args));
	}

	public static void throwRuntimeException(String key)
	{
		throw new RuntimeException(text(key, null));
	}

	public static void throwUnsupportedOperationException(String key)
	{
		throw new UnsupportedOperationException(text(key, null));
	}
}
