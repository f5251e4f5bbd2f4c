/*
 * Two shared instances are created when the class loads, one per bundle. getFormattedString builds
 * on getString, so the missing-key fallback applies to formatted texts too.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the mechanism, read from a properties bundle. A key the bundle
 * lacks gives the key itself.
 */
public class PropertyResource implements I18NResource
{
	/**
	 * ResourceBundle.getBundle throws MissingResourceException when a bundle cannot be found,
	 * which here fails class initialisation.
	 */
	private static final PropertyResource general = new PropertyResource("com.ibm.security.jgss.i18n.General");
	private static final PropertyResource exception = new PropertyResource("com.ibm.security.jgss.i18n.Exception");

	private final ResourceBundle bundle;

	private PropertyResource(String name)
	{
		bundle = ResourceBundle.getBundle(name);
	}

	public static PropertyResource getGeneralInstance()
	{
		return general;
	}

	public static PropertyResource getExceptionInstance()
	{
		return exception;
	}

	public String getString(String key)
	{
		if (key == null)
			return null;
		try
		{
			return bundle.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	public String getFormattedString(String key, Object[] args)
	{
		String pattern = getString(key);
		// A missing key with arguments still yields the bare key. For example, "a.b" with args {3}
		// comes back as "a.b", since it holds no {0} placeholder.
		if (pattern == null || args == null)
			return pattern;
		return MessageFormat.format(pattern, args);
	}
}
