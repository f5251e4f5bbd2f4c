/*
 * Converts the keys a JDK KeyTab holds for one principal into EncryptionKey objects. Each
 * conversion keeps the etype, the key bytes and the version number.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KeyTab;

public class Krb5Util
{
	/** The keys a keytab holds for a principal (through the JDK's public KeyTab), as EncryptionKeys. */
	public static EncryptionKey[] keysFromJavaxKeyTab(KeyTab keyTab, PrincipalName principal)
	{
		KerberosKey[] keys = keyTab.getKeys(new KerberosPrincipal(principal.toString()));
		EncryptionKey[] result = new EncryptionKey[keys.length];
		for(int i = 0; i < keys.length; i++)
		{
			result[i] = new EncryptionKey(keys[i].getEncoded(), keys[i].getKeyType(), Integer.valueOf(keys[i].getVersionNumber()));
			try
			{
				// EncryptionKey's constructor clones the encoded bytes, so destroying the
				// KerberosKey afterwards leaves the converted key intact. A failed destroy does
				// not stop the loop.
				keys[i].destroy();
			}
			catch(javax.security.auth.DestroyFailedException e) { }
		}
		return result;
	}
}
