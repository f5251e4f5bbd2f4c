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
	private byte[] payload2;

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
						 int keyUsage,
						 boolean isConfidential,
						 EncryptionKey key,
						 Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, keyUsage, isConfidential, key, ctx);

		loadToken(token, offset, length);
	}

 	// Constructs a WrapToken object from a MessageProp.
	protected WrapToken2(int mode, 
						 MessageProp msgProp,
						 int keyUsage,
						 boolean isConfidential,
						 EncryptionKey key,
						 Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, keyUsage, isConfidential, key, ctx);
	}

	// Constructs a WrapToken object given a token buffer.
	private WrapToken2(int mode, 
					   byte[] token,
					   int offset,
					   int length,
					   MessageProp msgProp,
					   int cksumLength,
					   boolean isConfidential,
					   EncryptionKey key,
					   byte[] seqBytes,
					   byte[] cksum,
					   Krb5Context ctx) 
		throws GSSException 
	{
		super(mode, msgProp, cksumLength, isConfidential, key, seqBytes, cksum, ctx);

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
			byte[] data_tmp = new byte[length];
			System.arraycopy(token, offset, data_tmp, 0, length);
			this.data = data_tmp;
			this.dataOffset = 0;
		}
		this.dataLength = length;
		
		// Cache the input payload for buildToken when in process mode.
		if (mode == 3) {
			this.payload2 = new byte[dataLength];
			System.arraycopy(data, dataOffset, payload2, 0, dataLength);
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
			int ckSumSize = algorithm.getChecksumSize();
			TokenChecksum ckSum = new TokenChecksum(header, data, encryptionKey, ckSumSize, true);
			byte[] checkSumValue = ckSum.getValue();

			// Write the encrypted checksum followed by the checksum itself.
			byte[] signatureMsg = 
				new KerberosCryptoHelper().encryptWithKey(keyUsage, 
																 confidential,
																 checkSumValue, 
																 encryptionKey);

			wrapMsgBody.write(signatureMsg);
			wrapMsgBody.write(checkSumValue);

			byte[] outMsg = wrapMsgBody.toByteArray();
			return wrapWithHeader(outMsg);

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
			int tokenId = parts.getTokenId();
			if ((tokenId != 2) && (tokenId != 5)) {
					I18NException.throwGSSException(GSSException.BAD_QOP, 0,
												   messages[12],
												   new Integer[] { new Integer(tokenId) });
			}

			KerberosCryptoHelper helper = new KerberosCryptoHelper();
			int cksumLen = helper.decryptToInt(parts.getEncryptedData(), confidential, 
																 parts.getSequenceBytes(),
																 encryptionKey);

			MessageProp mp = new MessageProp(false);
			
			return new WrapToken2(3,
								  inToken,
								  0,
								  inToken.length,
								  mp,
								  cksumLen,
								  confidential,
								  encryptionKey,
								  parts.getSequenceBytes(),
								  parts.getChecksum(),
								  algorithmFor(tokenId, encryptionKey));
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
	
		// Verify the input bytes against the payload.
		byte[]inCksum = new byte[length];
		System.arraycopy(token, offset, inCksum, 0, length);
	
		TokenChecksum ckSum = 
			new TokenChecksum(this.checksum,
										 inCksum,
										 encryptionKey, 
										 this.algorithm.getChecksumSize(),
										 true);
		ckSum = ckSum.compute();
		if (!ckSum.matches(this.payload)) {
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
	
		return payload2;
	}
}
