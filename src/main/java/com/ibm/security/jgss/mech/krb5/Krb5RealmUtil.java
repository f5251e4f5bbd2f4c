/*
 * Looks up Kerberos realms in the shared Config. getDefaultRealmString asks DefaultRealmAction
 * under doPrivileged first and falls back to a configured default. mapHostToRealm tries the exact
 * host name and then each domain suffix. Both return null when a KrbException is thrown.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;

import java.security.AccessController;

public class Krb5RealmUtil {

	private static final String[] strings;

	static
	{
		// Configuration keys are stored encoded and decoded with a repeating XOR mask
		String[] encoded = { "", "", "", "", "" };
		strings = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			for(int pos = 0; pos < chars.length; pos++)
			{
				int mask;
				switch(pos % 5)
				{
				case 0:
					mask = 117;
					break;
				case 1:
					mask = 27;
					break;
				case 2:
					mask = 90;
					break;
				case 3:
					mask = 76;
					break;
				default:
					mask = 1;
					break;
				}
				chars[pos] = (char)(chars[pos] ^ mask);
			}
			strings[index] = new String(chars).intern();
		}
	}

	public static String getDefaultRealmString()
	{
		String defaultRealm = null;
		try
		{
			Config config = Config.getInstance();
			defaultRealm = AccessController.doPrivileged(new DefaultRealmAction());
			if(defaultRealm == null)
				defaultRealm = config.getDefault(strings[1], strings[0]);
		}
		catch(KrbException krberr)
		{
			return null;
		}
		return defaultRealm;
	}

	public static String mapHostToRealm(String hostName)
	{
		Config config;
		String realm = null;
		config = null;
		try
		{
			config = Config.getInstance();
			realm = config.getDefault(hostName, strings[3]);
			if(realm != null)
			{
				return realm;
			}
			// Starting at index 1 means a leading dot never counts as a suffix, and a trailing dot
			// is skipped. For host.sub.example.org the lookups are .sub.example.org,
			// sub.example.org, .example.org, example.org, .org and org, stopping at the first hit.
			int dot = 1;
			// Try each domain suffix, with and without its leading dot
			do
			{
				if(dot >= hostName.length())
					break;
				if(hostName.charAt(dot) == '.' && dot != hostName.length() - 1)
				{
					String subdomain = hostName.substring(dot);
					realm = config.getDefault(subdomain, strings[2]);
					if(realm != null)
					{
						return realm;
					}
					subdomain = hostName.substring(dot + 1);
					realm = config.getDefault(subdomain, strings[4]);
					if(realm != null)
					{
						return realm;
					}
				}
				dot++;
			} while(true);
		}
		catch(KrbException krberr) { }
		return realm;
	}

}
