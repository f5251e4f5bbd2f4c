/*
 * Stand-in for the crypto provider's AES key specification, which this library
 * uses but does not hold: a KeySpec holding the key bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec
{
	private final byte[] key;

	public AESKeySpec(byte[] key)
	{
		this.key = key;
	}
}
