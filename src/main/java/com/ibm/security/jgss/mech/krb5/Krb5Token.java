/*
 * Builds and reads GSS-API Kerberos 5 context tokens, each a two-byte token ID followed by an
 * ASN.1-encoded AP-REQ, AP-REP or KRB-ERROR. A token built in mode 1 is serialized by toBytes,
 * which assembles an authenticator carrying the checksum from buildChecksumData when no ready
 * AP-REQ was given. A token built in mode 2 from raw bytes is turned by parse into a new mode-3
 * token holding the decoded message, and parseFields reads a checksum body back into context
 * flags, binding digest and delegated credential. Accessors first check tokenType and mode and
 * report UNAVAILABLE when they do not match.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * One class covers all three message kinds; tokenType (1 request, 2 reply, 3 error) says which of
 * apReq, apRep or krbError is meaningful, and mode says which of toBytes, parse or the
 * decoded-field getters may be called.
 */
class Krb5Token extends Krb5TokenBase {
	private APRep apRep = null;
	private APReq apReq = null;
	private KRBError krbError = null;
	/**
	 * Keeps the caller's whole input buffer, while tokenBytes holds only the copied slice that
	 * parse reads.
	 */
	private byte[] rawBytes = null;

	private int tokenType = 0;
	private APOptions apOptions = null;
	private int sequenceNumber = 0;
	private HashedChannelBinding channelBindings = null;
	/**
	 * Filled only by parseFields; toBytes computes its digest straight from channelBindings
	 * instead.
	 */
	private byte[] channelBindingDigest = null;
	private int contextFlags = 0;
	private KRBCred cred = null;

	/**
	 * Set only when toBytes builds the AP-REQ itself, so it stays null for tokens made from a
	 * ready APReq.
	 */
	private Authenticator authenticator = null;
	private Credentials credentials = null;
	private byte[] tokenBytes = null;
	private EncryptionKey subkey = null;
	private int mode;

	public static final int GSS_CHECKSUM_TYPE = 32771;
	/**
	 * Four-byte binding length, sixteen-byte digest and four-byte flags: 4 + 16 + 4 = 24, the
	 * checksum body without a delegated credential.
	 */
	public static final int FIXED_HEADER_LENGTH = 24;
	public static final int CHANNEL_BINDING_LENGTH = 16;
	static final byte PAD_BYTE = 0;
	public static final byte AP_REQ_TOKEN_ID[] = { 1, 0 };
	public static final byte AP_REP_TOKEN_ID[] = { 2, 0 };
	public static final byte KRB_ERROR_TOKEN_ID[] = { 3, 0 };
	public static final int TOKEN_ID_LENGTH = 2;

	static final int STATE_NONE = 0;
	static final int STATE_REQUEST = 1;

	static final int STATE_REPLY = 2;

	static final int STATE_ERROR = 3;

	/**
	 * Request token to be built by toBytes: the credentials supply client, ticket and session key,
	 * and a non-null cred is added to the checksum as a delegated credential.
	 */
	Krb5Token(int mode, APOptions apOptions, Credentials credentials,
			int sequenceNumber, HashedChannelBinding channelBindings,
			int contextFlags, KRBCred cred, EncryptionKey subkey) throws GSSException {
		if ((mode == 1) || (mode == 2)|| (mode == 3))
			this.mode = mode;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[19],
					new Integer[] { new Integer(mode) });
		}

		this.tokenType = 1;

		this.apOptions = apOptions;
		this.credentials = credentials;
		this.sequenceNumber = sequenceNumber;
		this.channelBindings = channelBindings;
		this.contextFlags = contextFlags;
		this.cred = cred;
		this.subkey = subkey;
	}

	/**
	 * Wraps an already built or decoded AP-REQ, so toBytes just re-encodes it.
	 */
	Krb5Token(int mode, APReq apReq) throws GSSException {
		if ((mode == 1) || (mode == 2)|| (mode == 3))
			this.mode = mode;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[27],
					new Integer[] { new Integer(mode) });
		}

		this.apReq = apReq;
		this.tokenType = 1;
	}

	Krb5Token(int mode, APRep apRep) throws GSSException {
		if ((mode == 1) || (mode == 2)|| (mode == 3))
			this.mode = mode;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[25],
					new Integer[] { new Integer(mode) });
		}

		this.apRep = apRep;
		this.tokenType = 2;
	}

	Krb5Token(int mode, KRBError krbError) throws GSSException {
		if ((mode == 1) || (mode == 2)|| (mode == 3))
			this.mode = mode;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[3],
					new Integer[] { new Integer(mode) });
		}

		this.krbError = krbError;
		this.tokenType = 3;
	}

	/**
	 * tokenType stays 0 here, so only parse is useful on this token; len bytes are copied from
	 * offset, and a bad offset or length fails in arraycopy before parsing starts.
	 */
	Krb5Token(int mode, byte[] buf, int offset, int len) throws GSSException {
		if ((mode == 1) || (mode == 2)|| (mode == 3))
			this.mode = mode;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[14],
					new Integer[] { new Integer(mode) });
		}

		this.rawBytes = buf;
		this.tokenBytes = new byte[len];
		System.arraycopy(this.rawBytes, offset, this.tokenBytes, 0, len);
	}

	// Token creation methods

	@Override
	byte[] toBytes() throws GSSException {
		// Only mode-1 tokens may be serialized; parsed tokens carry decoded messages, not values
		// to encode.
		if (this.mode != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[17],
					new Integer[] { new Integer(this.mode) });
		}
		byte[] result = null;
		try {
			byte[] kerbToken = null;
			byte[] tokenID = null;
			if (this.tokenType == 1) {
				tokenID = AP_REQ_TOKEN_ID;

				// A supplied AP-REQ takes priority, and the credential, sequence number and
				// binding fields are then ignored.
				if (this.apReq != null) {
					kerbToken = this.apReq.asn1Encode();
				} else {
					byte[] checksumData = buildChecksumData();

					KerberosTime now = new KerberosTime(true);

					// Realm choice falls through three sources: the client principal's realm, then
					// the configured default realm, then the server's realm; failures reading the
					// configuration are swallowed so the last fallback still applies.
					Realm authRealm = this.credentials.getClient().getRealm();

					if (authRealm == null) {
						String defaultRealm = null;
						try {
							defaultRealm = Config.getInstance().getDefaultRealm();
							authRealm = new Realm(defaultRealm);
						} catch (RealmException re) {
						} catch (KrbException re) {
						}
						if (authRealm == null) {
							authRealm = this.credentials.getServer().getRealm();
						}
					}
					// The microsecond part and the timestamp both come from the same KerberosTime,
					// so they describe one instant; the sequence number and optional subkey travel
					// inside the encrypted authenticator.
					this.authenticator = new Authenticator(
							authRealm,
							this.credentials.getClient(),
							new Checksum(checksumData, GSS_CHECKSUM_TYPE),
							now.getMicroSeconds(),
							now,
							this.subkey,
							new Integer(this.sequenceNumber),
							null);

					EncryptedData authenticatorData = null;
					
					EncryptionKey key = this.credentials.getSessionKey();
					if (EncryptedData.isDesEncType(key.getEType())) {
						authenticatorData = new EncryptedData(
								key,
								this.authenticator.asn1Encode(), 11);
					} else {
						authenticatorData = new EncryptedData(
								key,
								this.authenticator.asn1Encode(), 11);
					}

					// The AP-REQ is kept in apReq, so a later toBytes on the same token re-encodes
					// it rather than making a fresh authenticator.
					this.apReq = new APReq(this.apOptions, this.credentials
							.getTicket(), authenticatorData);

					kerbToken = this.apReq.asn1Encode();
				}
			} else if ((this.tokenType == 2) && (this.apRep != null)) {
				tokenID = AP_REP_TOKEN_ID;
				kerbToken = this.apRep.asn1Encode();
			} else if ((this.tokenType == 3) && (this.krbError != null)) {
				tokenID = KRB_ERROR_TOKEN_ID;
				kerbToken = this.krbError.asn1Encode();
			} else {
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						Krb5Token.messages2[18],
						new Integer[] { new Integer(this.tokenType) });
			}
			// Output is the two ID bytes followed by the ASN.1 bytes, e.g. an AP-REP of 90 bytes
			// gives a 92-byte token starting 2, 0.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(tokenID, 0, TOKEN_ID_LENGTH);
			out.write(kerbToken, 0, kerbToken.length);
			result = out.toByteArray();
		} catch (GSSException e) {
			throw e;
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(),
					Krb5Token.messages2[16],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[15],
					new String[] { e.toString() });
		}
		return result;
	}

	@Override
	Krb5TokenBase parse() throws GSSException {
		Krb5TokenBase krbTok = null;
		byte[] tokenIDBytes = null;

		// Parsing is allowed only on mode-2 tokens, and each result is a separate mode-3 token, so
		// this object is never changed.
		if (this.mode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[22],
					new Integer[] { new Integer(this.mode) });
		}
		try {
			tokenIDBytes = new byte[TOKEN_ID_LENGTH];
			// A token under two bytes makes arraycopy throw, which the generic handler below
			// reports as FAILURE rather than DEFECTIVE_TOKEN.
			System.arraycopy(this.tokenBytes, 0, tokenIDBytes, 0, TOKEN_ID_LENGTH);

			byte[] kerbToken = new byte[this.tokenBytes.length - TOKEN_ID_LENGTH];
			System.arraycopy(this.tokenBytes, TOKEN_ID_LENGTH, kerbToken, 0,
					kerbToken.length);

			// The two ID bytes pick the decoder; every byte after them goes to that message's
			// constructor.
			if (Arrays.equals(tokenIDBytes, Krb5Token.AP_REQ_TOKEN_ID))
				krbTok = new Krb5Token(
						3,
						new APReq(kerbToken));
			else if (Arrays.equals(tokenIDBytes,
					Krb5Token.AP_REP_TOKEN_ID))
				krbTok = new Krb5Token(
						3,
						new APRep(kerbToken));
			else if (Arrays.equals(tokenIDBytes,
					Krb5Token.KRB_ERROR_TOKEN_ID))
				krbTok = new Krb5Token(
						3,
						new KRBError(kerbToken));
			else {
				I18NException
						.throwGSSException(GSSException.DEFECTIVE_TOKEN,
								0,
								Krb5Token.messages2[23],
								new String[] { Byte.toString(tokenIDBytes[0])
										+ Byte.toString(tokenIDBytes[1]) });
			}
		} catch (GSSException e) {
			throw e;
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(),
					Krb5Token.messages2[24],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[21],
					new String[] { e.toString() });
		}
		return krbTok;
	}

	// Accessor methods

	int getTokenType() {
		return this.tokenType;
	}

	/**
	 * Each message getter checks tokenType only, so a mode-2 raw token, whose tokenType is 0, is
	 * refused by all three.
	 */
	APRep getApRep() throws GSSException {
		APRep result = null;
		if (this.tokenType == 2)
			result = this.apRep;
		else {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					Krb5Token.messages2[12],
					new Integer[] { new Integer(this.tokenType) });
		}
		return result;
	}

	APReq getApReq() throws GSSException {
		APReq result = null;
		if (this.tokenType == 1)
			result = this.apReq;
		else {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					Krb5Token.messages2[28],
					new Integer[] { new Integer(this.tokenType) });
		}
		return result;
	}

	KRBError getKrbError() throws GSSException {
		KRBError result = null;
		if (this.tokenType == 3)
			result = this.krbError;
		else {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					Krb5Token.messages2[13],
					new Integer[] { new Integer(this.tokenType) });
		}
		return result;
	}

	/**
	 * Reports an operation as UNAVAILABLE; the null return only completes the method.
	 */
	byte[] unsupported() throws GSSException {
		I18NException
				.throwGSSException(GSSException.UNAVAILABLE, 0,
						Krb5Token.messages2[30],
						new String[] { Krb5Token.messages2[29] });
		return null;
	}

	// Builds the authenticator checksum: a length field, the channel binding
	// bytes, the context flags and, if present, the delegated credential.
	private byte[] buildChecksumData() throws GSSException {
		byte[] result = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] channelBindingBytes = null;
			byte[] contextFlagBytes = null;
			byte[] credBytes = null;
			byte[] credLenBytes = null;
			byte[] credIDBytes = null;

			// Writes the fixed header in order: binding length 16, then the digest, then the
			// flags, all little-endian, giving 24 bytes.
			byte[] bindingLengthBytes = intToLeBytes4(CHANNEL_BINDING_LENGTH);
			out.write(bindingLengthBytes, 0, bindingLengthBytes.length);

			// With no channel bindings a zero digest is written, so the header length stays fixed
			// either way.
			if (this.channelBindings == null) {
				channelBindingBytes = HashedChannelBinding.zeroDigest();
			} else {
				this.channelBindings.encode();
				channelBindingBytes = this.channelBindings.computeDigest();
			}

			out.write(channelBindingBytes, 0, channelBindingBytes.length);

			contextFlagBytes = intToLeBytes4(this.contextFlags);
			out.write(contextFlagBytes, 0, contextFlagBytes.length);

			// The delegation part adds a two-byte field of value 1, a two-byte credential length
			// and the encoded KRBCred; a 300-byte credential makes the whole body 24 + 2 + 2 + 300
			// = 328 bytes.
			if (this.cred != null) {
				credIDBytes = intToLeBytes(1, 2);
				out.write(credIDBytes, 0, credIDBytes.length);

				credBytes = this.cred.asn1Encode();
				credLenBytes = intToLeBytes(
						credBytes.length, 2);
				out.write(credLenBytes, 0, 2);
				out.write(credBytes, 0, credBytes.length);
			}
			result = out.toByteArray();
		} catch (GSSException e) {
			throw e;
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(),
					Krb5Token.messages2[0],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[1],
					new String[] { e.toString() });
		}
		return result;
	}

	void parseFields(byte[] buf) throws GSSException {
		// Anything shorter than the 24-byte header is rejected as a defective token before any
		// field is read.
		if (buf.length < FIXED_HEADER_LENGTH) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
					Krb5Token.messages2[11],
					new Integer[] { new Integer(buf.length),
							new Integer(FIXED_HEADER_LENGTH) });
		}
		try {
			int bufferOffset = 0;

			int bindingLength = readIntLE(buf);
			// Only a binding length of exactly 16 is accepted, which also keeps the digest copy
			// below inside the 24-byte minimum.
			if (bindingLength != CHANNEL_BINDING_LENGTH) {
				throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
						Krb5Token.messages2[6] + bindingLength + Krb5Token.messages2[10] + CHANNEL_BINDING_LENGTH);
			}
			bufferOffset += 4;

			this.channelBindingDigest = new byte[bindingLength];
			System.arraycopy(buf, bufferOffset, this.channelBindingDigest, 0,
					bindingLength);
			bufferOffset += bindingLength;

			byte[] contextFlagBytes = new byte[4];
			System.arraycopy(buf, bufferOffset, contextFlagBytes, 0,
					contextFlagBytes.length);
			this.contextFlags = readIntLE(contextFlagBytes);
			bufferOffset += 4;
			// A body of exactly 24 bytes carries no delegated credential, so cred keeps its
			// earlier value.
			if (buf.length == FIXED_HEADER_LENGTH)
				return;

			// A credential needs at least the two-byte ID field and two-byte length after the
			// header, so 25 to 27 bytes are defective.
			if (buf.length < FIXED_HEADER_LENGTH + 2 + 2) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						Krb5Token.messages2[9],
						new Integer[] { new Integer(buf.length),
								new Integer(FIXED_HEADER_LENGTH + 2 + 2) });
			}

			// The two-byte field after the flags is skipped without being read; only the
			// credential length that follows is checked.
			bufferOffset += 2;
			byte[] credLenBytes = new byte[2];
			System.arraycopy(buf, bufferOffset, credLenBytes, 0,
					credLenBytes.length);

			int credLen = readIntLE(credLenBytes, 2);
			bufferOffset += 2;
			// The length must account for every remaining byte: for a 328-byte body it must equal
			// 328 - 24 - 4 = 300, so trailing or missing bytes are rejected.
			if (credLen != buf.length - FIXED_HEADER_LENGTH - 4) {
				I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
						Krb5Token.messages2[8],
						new Integer[] { new Integer(credLen),
								new Integer(buf.length - FIXED_HEADER_LENGTH
										- 4) });
			}

			byte[] credBytes = new byte[credLen];
			System.arraycopy(buf, bufferOffset, credBytes, 0, credBytes.length);

			this.cred = new KRBCred(credBytes);
		} catch (GSSException e) {
			throw e;
		} catch (KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(),
					Krb5Token.messages2[5],
					new String[] { e.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					Krb5Token.messages2[7],
					new String[] { e.toString() });
		}
	}

	/**
	 * No mode check here, so the result is null unless toBytes has already built an authenticator
	 * on this same token.
	 */
	Authenticator getAuthenticator() throws GSSException {
		if (this.tokenType != 1) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
					Krb5Token.messages2[26],
					new Integer[] { new Integer(this.tokenType) });
		}
		return this.authenticator;
	}

	/**
	 * Flags, credential and digest below are read only for a request in mode 3, where parseFields
	 * supplies them.
	 */
	int getContextFlags() throws GSSException {
		if ((this.tokenType != 1) || (this.mode != 3)) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
					0,
					Krb5Token.messages2[2],
					new Integer[] { new Integer(this.tokenType),
							new Integer(this.mode) });
		}

		return this.contextFlags;
	}

	KRBCred getCred() throws GSSException {
		if ((this.tokenType != 1) || (this.mode != 3)) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
					0,
					Krb5Token.messages2[20],
					new Integer[] { new Integer(this.tokenType),
							new Integer(this.mode) });
		}

		return this.cred;
	}

	byte[] getChannelBindingDigest() throws GSSException {
		if ((this.tokenType != 1) || (this.mode != 3)) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE,
					0,
					Krb5Token.messages2[4],
					new Integer[] { new Integer(this.tokenType),
							new Integer(this.mode) });
		}

		return this.channelBindingDigest;
	}

	private static final String[] messages2;

	/**
	 * Every message is decoded once at class load, so each later lookup is a plain array index.
	 */
	static
	{
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		String[] s = new String[encoded.length];
		for (int k = 0; k < encoded.length; k++)
			s[k] = decode(encoded[k]);
		messages2 = s;
	}

	// Messages are stored XOR-scrambled with a repeating five-value key.
	private static String decode(String text)
	{
		char[] chars = text.toCharArray();
		for (int k = 0; k < chars.length; k++)
		{
			int key;
			switch (k % 5)
			{
			case 0:
				key = 44;
				break;

			case 1:
				key = 71;
				break;

			case 2:
				key = 12;
				break;

			case 3:
				key = 99;
				break;

			default:
				key = 13;
				break;
			}
			// XOR reverses itself, so the same routine that scrambles a message also restores it;
			// key position is the character index modulo 5.
			chars[k] = (char) (chars[k] ^ key);
		}
		// Interning lets equal decoded messages share a single String instance.
		return new String(chars).intern();
	}
}
