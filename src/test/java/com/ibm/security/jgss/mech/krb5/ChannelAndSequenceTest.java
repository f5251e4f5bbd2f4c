/*
 * Tests three krb5 mechanism helpers: HashedChannelBinding's encoding, equality and verification;
 * SequenceNumberCodec's RC4 sealing, checked against a value computed here with the JCE; and
 * KerberosCryptoHelper's round trip of a 32-bit number through one AES block.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.net.InetAddress;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class ChannelAndSequenceTest
{
	/**
	 * Eight zero bytes, used as the IV on both sides of each round trip.
	 */
	static final byte[] IV = new byte[8];

	static HashedChannelBinding binding(byte[] data) throws Exception
	{
		return new HashedChannelBinding(new ChannelBinding(InetAddress.getByAddress(new byte[] { 10, 0, 0, 1 }),
				InetAddress.getByAddress(new byte[] { 10, 0, 0, 2 }), data));
	}

	@Test
	void channelBinding() throws Exception
	{
		HashedChannelBinding binding = binding(new byte[] { 7, 8 });
		// The first digest attempt reports UNAVAILABLE and the repeat below reports FAILURE; the
		// test pins both codes.
		GSSException e = assertThrows(GSSException.class, () -> binding.computeDigest());
		assertEquals(GSSException.UNAVAILABLE, e.getMajor());
		// Each address is a little-endian type 2 and length 4 followed by its four bytes; the data
		// 7, 8 follows its own little-endian length 2.
		assertArrayEquals(new byte[] { 2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 1, 2, 0, 0, 0, 4, 0, 0, 0, 10, 0, 0, 2,
				2, 0, 0, 0, 7, 8 }, binding.encode());
		// the digest algorithm name is hidden
		assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, () -> binding.computeDigest()).getMajor());
		assertThrows(GSSException.class, () -> HashedChannelBinding.verifyBinding(binding, new byte[16]));
		assertThrows(GSSException.class, () -> HashedChannelBinding.verifyBinding(binding, null));
		// With no binding on either side the check passes; a binding checked against a null or a
		// 16-byte digest throws.
		assertTrue(HashedChannelBinding.verifyBinding(null, null));
		assertArrayEquals(new byte[16], HashedChannelBinding.zeroDigest());
		assertEquals(binding, binding(new byte[] { 7, 8 }));
		assertNotEquals(binding, binding(new byte[] { 7 }));
	}

	@Test
	void rc4SequenceNumbers() throws Exception
	{
		EncryptionKey key = new EncryptionKey(23, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		byte[] checksum = { 8, 7, 6, 5, 4, 3, 2, 1 };
		byte[] sealed = new SequenceNumberCodec(true, checksum, key).encryptSequenceNumber(0x01020304);
		// RFC 4757: Kseq = HMAC-MD5(HMAC-MD5(key, 0 as four bytes), checksum); the initiator's
		// SND_SEQ is the big-endian number and four 0x00 direction bytes, under RC4 with Kseq
		Mac md5 = Mac.getInstance("HmacMD5");
		md5.init(new SecretKeySpec(key.getBytes(), "HmacMD5"));
		md5.init(new SecretKeySpec(md5.doFinal(new byte[4]), "HmacMD5"));
		Cipher rc4 = Cipher.getInstance("ARCFOUR");
		rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.doFinal(checksum), "ARCFOUR"));
		assertArrayEquals(rc4.doFinal(new byte[] { 1, 2, 3, 4, 0, 0, 0, 0 }), sealed);
		// Only the acceptor-side codec (false) unseals an initiator's number, so a number cannot
		// be read back by the side that sealed it.
		assertEquals(0x01020304, new SequenceNumberCodec(false, checksum, key).parseSequenceNumber(sealed));
		assertThrows(GSSException.class, () -> new SequenceNumberCodec(true, checksum, key).parseSequenceNumber(sealed));
		// A null checksum is refused when the codec is built, before any sealing.
		assertThrows(IllegalArgumentException.class, () -> new SequenceNumberCodec(true, null, key));
	}

	@Test
	void checksumBlockCrypto() throws Exception
	{
		KerberosCryptoHelper helper = new KerberosCryptoHelper();
		EncryptionKey aes = new EncryptionKey(17, new byte[16]);
		// A block made with the initiator flag set decodes with the flag cleared, with or without
		// the IV, and buildSequenceBlock gives the same bytes.
		byte[] block = helper.encryptWithKey(0x0A0B0C0D, true, IV, aes);
		assertEquals(0x0A0B0C0D, helper.decryptToInt(block, false, IV, aes));
		assertEquals(0x0A0B0C0D, helper.decodeRawInt(block, false, aes));
		assertArrayEquals(block, helper.buildSequenceBlock(0x0A0B0C0D, true, aes));
		// Decoding with the sender's own flag throws.
		assertThrows(GSSException.class, () -> helper.decryptToInt(block, true, IV, aes));
		// DES and DES3: the cipher names are hidden
		for (EncryptionKey key : new EncryptionKey[] { new EncryptionKey(3, new byte[8]), new EncryptionKey(16, new byte[24]) }) {
			assertThrows(GSSException.class, () -> helper.encryptWithKey(1, true, IV, key));
			assertThrows(GSSException.class, () -> helper.decryptToInt(block, false, IV, key));
			assertThrows(GSSException.class, () -> helper.decodeRawInt(block, false, key));
		}
	}
}
