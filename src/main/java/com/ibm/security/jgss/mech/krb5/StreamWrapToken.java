/*
 * Unwraps Kerberos GSS-API wrap tokens read from an InputStream instead of a byte array. The
 * constructor keeps the stream and rejects null. parse, allowed only in mode 2, reads the
 * mechanism token from that stream and passes the bytes to the inherited decodeToken, which checks
 * the signing algorithm, recovers the sequence number and returns a mode-3 WrapToken2 used for
 * verification.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A StreamWrapToken deals with streams. 
 */
class StreamWrapToken extends WrapToken2
{
	// The user data stream to be wrapped or unwrapped.
	private InputStream input;	

	private static final String[] messages;

	static {
		String[] encoded = { "", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// Each entry is decoded once at class load, so messages[i] keeps the same index as
			// encoded[i].
			messages[i] = decode(encoded[i]);
		}
	}

	// Reverses the XOR obfuscation of the message strings.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The XOR key cycles every five characters, so positions 0 and 5 share a key.
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 65;
					break;
				case 3:
					key = 9;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Constructs a StreamWrapToken object given an InputStream.
	protected StreamWrapToken(int mode, 
							  InputStream inStream,
							  MessageProp msgProp,
							  int sequenceNumber,
							  boolean initiator,
							  EncryptionKey key,
							  Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, sequenceNumber, initiator, key, ctx);

		// Rejecting a null stream here means parse can pass input to readMechToken without a null
		// check.
		if (inStream != null) {
			this.input = inStream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
										   messages[0]);
		}
	}
	
	// Parses/unwraps token and returns a Krb5TokenBase object.
	@Override
	Krb5TokenBase parse() 
		throws GSSException 
	{
		// Only mode 2 may parse; any other mode raises FAILURE with the mode as argument.
		if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
										   messages[1],
										   new Integer[] { new Integer(mode) });
		}
		
		byte[] inbuf = readMechToken(this.input);
		return decodeToken(inbuf);
	}
}
