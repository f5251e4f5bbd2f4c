package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A WrapToken2 represents either a GSS-API Wrap message token (when
 * sending) or a GSS-API Wrap message body (when receiving).
 */
class WrapToken2 extends WrapToken
{
	// The user data to be wrapped or unwrapped.
	private byte[] data;
	private int dataOffset;
	private int dataLength;
	
	// Copy of the token data kept in process mode; returned by buildToken.
	private byte[] tokenCopy;

	private Debug debugLog = new Debug();

	private static final String[] messages;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		messages = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			messages[i] = decode(encoded[i]);
		}
	}

	// Reverses the XOR obfuscation of the message strings.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 21;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 32;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	// Constructs a WrapToken object given a token buffer.
	protected WrapToken2(int mode, 
						 byte[] token,
						 int offset,
						 int length,
						 MessageProp msgProp,
						 int sequenceNumber,
						 boolean initiator,
						 EncryptionKey key,
						 Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, sequenceNumber, initiator, key, ctx);

		loadToken(token, offset, length);
	}

 	// Constructs a WrapToken object from a MessageProp.
	protected WrapToken2(int mode, 
						 MessageProp msgProp,
						 int sequenceNumber,
						 boolean initiator,
						 EncryptionKey key,
						 Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, sequenceNumber, initiator, key, ctx);
	}

	// Constructs a WrapToken object given a token buffer.
	private WrapToken2(int mode, 
					   byte[] token,
					   int offset,
					   int length,
					   MessageProp msgProp,
					   int sequenceNumber,
					   boolean initiator,
					   EncryptionKey key,
					   byte[] checksum,
					   byte[] header,
					   Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, sequenceNumber, initiator, key, checksum, header, ctx);

		loadToken(token, offset, length);
	}
	
	private void loadToken(byte[] token, int offset, int length)
		throws GSSException
	{
		if (token == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
										   messages[9]);
		}

		if ((offset == 0) && ((token.length - offset) == length)) {
			// Use the token buffer directly.
			this.data = token;
			this.dataOffset = offset;
		} else {
			if ((token.length - offset) < length) {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
											   messages[10], 
											   new Integer[] { new Integer(token.length),
															   new Integer(offset),
															   new Integer(length) });
			}

			// Copy only the relevant bytes.
			byte[] copy = new byte[length];
			System.arraycopy(token, offset, copy, 0, length);
			this.data = copy;
			this.dataOffset = 0;
		}
		this.dataLength = length;
		
		// Cache a copy of the token for buildToken when in process mode.
		if (mode == 3) {
			this.tokenCopy = new byte[dataLength];
			System.arraycopy(data, dataOffset, tokenCopy, 0, dataLength);
		}
	}
	
	// Constructs, wraps and returns token from the MessageProp object.
	@Override
	byte[] toBytes() 
		throws GSSException 
	{
		if (mode != 1) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
										   messages[4], 
										   new Integer[] { new Integer(mode) });
		}

		try {
			if (debugLog.on(6)) {
				debugLog.out(6,
							messages[3] + this.dataLength + 
							messages[0] + this.dataOffset + messages[2]);
				debugLog.out(6, data);
			}
		
			ByteArrayOutputStream wrapMsgBody = new ByteArrayOutputStream();

			// Output the wrap token header.
			byte[] header = buildHeaderBytes();
			wrapMsgBody.write(header);

			// Generate the checksum over the token header and data.
			TokenChecksum ckSum = new TokenChecksum(header, data, encryptionKey, context.getChecksumSize(), true);
			byte[] checkSumValue = ckSum.getValue();

			// Write the encrypted sequence number followed by the checksum.
			byte[] encryptedSeq = 
				new KerberosCryptoHelper().encryptWithKey(sequenceNumber, 
																 initiator,
																 checkSumValue, 
																 encryptionKey);

			wrapMsgBody.write(encryptedSeq);
			wrapMsgBody.write(checkSumValue);

			return wrapWithHeader(wrapMsgBody.toByteArray());

		} catch (GSSException gssE) {
			throw gssE;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
										   messages[1],
										   new String[] { e.toString() });
		}
		return null;
	}

	// Parses/unwraps token and returns a Krb5TokenBase object.
	@Override
	Krb5TokenBase parse() 
		throws GSSException 
	{
		if (mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
										   messages[7],
										   new Integer[] { new Integer(mode) });
		}
		
		if (debugLog.on(10)) {
			debugLog.out(10,
						 messages[6] + dataLength +
						 messages[5] + dataOffset + messages[8]);
			debugLog.out(10, data);
		}

		byte[] inToken = extractMechToken(data, dataOffset, dataLength);
		return decodeToken(inToken);
	}

	protected Krb5TokenBase decodeToken(byte[] inToken) 
		throws GSSException 
	{
		try {
			TokenParts parts = splitToken(inToken);
			int signAlg = parts.getSignAlgorithm();
			if ((signAlg != 2) && (signAlg != 5)) {
					I18NException.throwGSSException(GSSException.BAD_QOP, 0,
												   messages[12],
												   new Integer[] { new Integer(signAlg) });
			}

			KerberosCryptoHelper helper = new KerberosCryptoHelper();
			int sequenceNumber = helper.decryptToInt(parts.getSequenceBytes(), initiator, 
																 parts.getChecksum(),
																 encryptionKey);

			MessageProp mp = new MessageProp(false);
			
			return new WrapToken2(3,
								  inToken,
								  0,
								  inToken.length,
								  mp,
								  sequenceNumber,
								  initiator,
								  encryptionKey,
								  parts.getChecksum(),
								  parts.getHeader(),
								  algorithmFor(signAlg, encryptionKey));
		} catch (GSSException e) {
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
										   messages[11],
										   new String[] { e.toString() });
		}
		return null;
	}

	// Verify the input token, bytes[offset..length+offset-1].
	@Override
	void process(byte[] token, int offset, int length) 
		throws GSSException 
	{
       	if (mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
										   messages[14],
										   new Integer[] { new Integer(mode) });
		}
	
		// Verify the input bytes against the token's checksum.
		byte[]inData = new byte[length];
		System.arraycopy(token, offset, inData, 0, length);
	
		TokenChecksum ckSum = 
			new TokenChecksum(this.header,
										 inData,
										 encryptionKey, 
										 this.context.getChecksumSize(),
										 true);
		ckSum = ckSum.compute();
		if (!ckSum.matches(this.checksum)) {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0,
										   messages[13]);
		}
    }
	
	// Return the token byte buffer.
	@Override
	byte[] buildToken() 
		throws GSSException 
	{
		if (mode != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
										   messages[15],
										   new Integer[] { new Integer(mode) });
		}
	
		return tokenCopy;
	}
}
