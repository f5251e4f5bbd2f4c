/*
 * Builds and parses Kerberos GSS context tokens using a TGT from the test KDC. The cases are an
 * AP-REQ whose authenticator carries the RFC 1964 checksum, AP-REP and KRB-ERROR tokens, the GSS
 * framing header, and the cleaner that clears registered context state. The first Krb5Token
 * argument picks a mode: the tests build with 1 and parse received bytes with 2, and a mode-1
 * token refuses to parse.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Ticket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Context tokens built from real credentials (Apache Kerby KDC on 127.0.0.1). */
class ContextTokenTest
{
	static Credentials creds;

	@BeforeAll
	static void login() throws Exception
	{
		creds = TestKdc.login().getCreds();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	/**
	 * Returns the first offset at which part occurs in data, or -1 if it does not occur.
	 */
	static int indexOf(byte[] data, byte[] part)
	{
		for (int i = 0; i + part.length <= data.length; i++)
			if (java.util.Arrays.equals(data, i, i + part.length, part, 0, part.length))
				return i;
		return -1;
	}

	static Krb5Token parsed(byte[] token) throws GSSException
	{
		return (Krb5Token) new Krb5Token(2, token, 0, token.length).parse();
	}

	@Test
	void apRequestFromCredentials() throws Exception
	{
		KRBCred cred = new KRBCred(new Ticket[] { creds.getTicket() }, new EncryptedData(creds.getSessionKey(), new byte[] { 0 }, 14));
		byte[] credBytes = cred.asn1Encode();
		byte[] token = new Krb5Token(1, new APOptions(), creds, 7, null, 0x22, cred, null).toBytes();
		// The token starts with TOK_ID 01 00 for an AP-REQ and has no 0x60 GSS header, so toBytes
		// returns the inner token only.
		assertArrayEquals(new byte[] { 1, 0 }, new byte[] { token[0], token[1] });
		Krb5Token request = parsed(token);
		assertEquals(1, request.getTokenType());
		APReq apReq = request.getApReq();
		assertArrayEquals(creds.getTicket().asn1Encode(), apReq.ticket.asn1Encode());
		// the authenticator, under the session key, carries the GSS checksum (RFC 1964 1.1.1)
		byte[] authenticator = apReq.authenticator.decrypt(creds.getSessionKey(), 11);
		assertEquals(0x62, authenticator[0] & 0xFF);
		// Lgth 16, then a 16-byte zero digest because no binding was given, flags 0x22, DlgOpt 1,
		// the credential length low byte first, and the credential; a 300-byte credential would be
		// written 0x2C, 0x01.
		byte[] checksum = concat(new byte[] { 16, 0, 0, 0 }, new byte[16], new byte[] { 0x22, 0, 0, 0, 1, 0,
				(byte) credBytes.length, (byte) (credBytes.length >> 8) }, credBytes);
		assertTrue(indexOf(authenticator, checksum) > 0);
		assertThrows(GSSException.class, () -> request.getApRep());

		// parseFields: with and without the delegated credential, and too short
		Krb5Token accepted = new Krb5Token(3, apReq);
		accepted.parseFields(checksum);
		assertEquals(0x22, accepted.getContextFlags());
		assertArrayEquals(credBytes, accepted.getCred().asn1Encode());
		Krb5Token plain = new Krb5Token(3, apReq);
		// 24 bytes hold Lgth, digest and flags only, so no credential is read.
		plain.parseFields(java.util.Arrays.copyOf(checksum, 24));
		assertNull(plain.getCred());
		assertArrayEquals(new byte[16], plain.getChannelBindingDigest());
		// Fewer than 24 bytes, a credential one byte short of its declared length, and a Lgth of
		// 17 each throw.
		assertThrows(GSSException.class, () -> accepted.parseFields(new byte[23]));
		assertThrows(GSSException.class, () -> accepted.parseFields(java.util.Arrays.copyOf(checksum, checksum.length - 1)));
		checksum[0] = 17;
		assertThrows(GSSException.class, () -> accepted.parseFields(checksum));

		// the channel-binding digest name is hidden
		HashedChannelBinding binding = new HashedChannelBinding(new ChannelBinding(InetAddress.getLoopbackAddress(), null, null));
		// Building with a channel binding fails, since that binding's digest cannot be computed.
		assertThrows(GSSException.class, () -> new Krb5Token(1, null, creds, 7, binding, 0, null, null).toBytes());
	}

	@Test
	void replyAndErrorTokens() throws Exception
	{
		// Key usage 12 is the AP-REP encrypted part's; the reply token starts with TOK_ID 02 and
		// the error token with 03.
		APRep apRep = new APRep(new EncryptedData(creds.getSessionKey(), new byte[] { 5 }, 12));
		byte[] reply = new Krb5Token(1, apRep).toBytes();
		assertEquals(2, reply[0]);
		assertArrayEquals(new byte[] { 5 }, parsed(reply).getApRep().encPart.decrypt(creds.getSessionKey(), 12));
		KRBError error = new KRBError(null, null, null, 0, 41, null, new PrincipalName("bob@EXAMPLE.COM"), "bad", new byte[] { 9 });
		byte[] errorToken = new Krb5Token(1, error).toBytes();
		assertEquals(3, errorToken[0]);
		assertEquals(3, parsed(errorToken).getTokenType());
		assertThrows(GSSException.class, () -> parsed(errorToken).getApReq());

		Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(errorToken, 0, errorToken.length);
		assertTrue(util.isErrorToken());
		assertEquals(41, util.getErrorCode());
		assertEquals("bad", util.getErrorString());
		assertArrayEquals(new byte[] { 9 }, util.getEData());
		assertFalse(new Krb5TokenErrorUtil(reply, 0, reply.length).isErrorToken());
		// A 03 token whose body is an empty SEQUENCE is not a valid KRB-ERROR, so the util fails
		// while being constructed.
		assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(new byte[] { 3, 0, 0x30, 0 }, 0, 4));

		GSSException e = assertThrows(GSSException.class, () -> parsed(new byte[] { 4, 0, 0x30, 0 }));
		assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
		assertThrows(GSSException.class, () -> new Krb5Token(4, apRep));
		assertThrows(GSSException.class, () -> new Krb5Token(2, apRep).toBytes());
		assertThrows(GSSException.class, () -> new Krb5Token(1, reply, 0, reply.length).parse());
	}

	@Test
	void framing() throws Exception
	{
		byte[] body = new byte[300];
		byte[] framed = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, body).asn1Encode();
		// 0x82 means two length bytes follow: 0x0137 is 311, the 11-byte OID TLV (06 09 and nine
		// bytes) plus the 300-byte body.
		assertArrayEquals(new byte[] { 0x60, (byte) 0x82, 1, 0x37, 6, 9 }, java.util.Arrays.copyOf(framed, 6));
		assertArrayEquals(body, Krb5TokenBase.extractMechToken(concat(new byte[2], framed), 2, framed.length));
		assertArrayEquals(body, Krb5TokenBase.readMechToken(new ByteArrayInputStream(framed)));
		assertThrows(GSSException.class, () -> Krb5TokenBase.extractMechToken(framed, 0, 100));
		// The 4 header bytes and the 11 OID bytes end at index 14, so this changes the OID's last
		// byte; the mechanism no longer matches and extraction fails.
		framed[14] = 3;
		assertThrows(GSSException.class, () -> Krb5TokenBase.extractMechToken(framed, 0, framed.length));
	}

	@Test
	void cleanerClearsStaleContexts() throws Exception
	{
		// Shortens the cleaner's period so the test need not wait long; the field is static and
		// stays changed for later tests in the same JVM.
		ContextRegistry.cleanupInterval = 1;
		Map state = new HashMap();
		state.put("key", "value");
		Map[] tables = { state };
		ContextRegistry.register("context-1", tables);
		// Polls up to 50 times 100 ms, about five seconds, until the cleaner nulls the slot; by
		// then it has also emptied the map.
		for (int i = 0; i < 50 && tables[0] != null; i++)
			Thread.sleep(100);
		assertNull(tables[0]);
		assertTrue(state.isEmpty());
	}
}
