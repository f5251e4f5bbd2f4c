/*
 * Texts looked up by key, either as stored or with arguments formatted in.
 */
package com.ibm.security.jgss.i18n;

public interface I18NResource
{
	String getString(String key);

	String getFormattedString(String key, Object[] args);
}
