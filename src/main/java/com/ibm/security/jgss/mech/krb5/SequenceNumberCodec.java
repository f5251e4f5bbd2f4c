/*
 * Encrypts and decrypts the 8-byte sequence-number block of a security context, with the number
 * big-endian in bytes 0-3 and a direction marker in bytes 4-7. On each call KeyDerivation derives
 * a fresh key from the session key, the checksum and usage 0, and SequenceCipher then runs over
 * the block. The role fixed at construction decides both the marker written and the marker
 * expected, so two peers interoperate only with opposite initiator flags.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.SequenceCipher;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

class SequenceNumberCodec {

	private boolean initiator;

	private byte[] checksum;

	private EncryptionKey key;

	private static final int SEQUENCE_KEY_USAGE = 0;

	private Debug debug = new Debug();

	private static final String[] strings;

	static {
		// Message texts are stored encoded and decoded with a repeating XOR mask
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 77;
					break;
				case 1:
					mask = 87;
					break;
				case 2:
					mask = 94;
					break;
				case 3:
					mask = 109;
					break;
				default:
					mask = 4;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			strings[index] = new String(chars).intern();
		}
	}

	/**
	 * Rejects a null key or checksum with IllegalArgumentException; the checksum array is kept by
	 * reference, not copied.
	 */
	SequenceNumberCodec(boolean isInitiator, byte[] checksum,
			EncryptionKey key) {
		if (key == null)
			I18NException.throwIllegalArgumentException(strings[10]);
		if (checksum == null)
			I18NException.throwIllegalArgumentException(strings[11]);
		this.initiator = isInitiator;
		this.checksum = checksum;
		this.key = key;
	}

	byte[] encryptSequenceNumber(int seqNumber) throws GSSException {
		try {
			int direction;
			byte seqNumBytes[] = new byte[8];
			Krb5TokenBase.writeIntBE(seqNumber, seqNumBytes);
			// Bytes 4..7 carry the direction marker
			direction = initiator ? 0 : 255;
			// An initiator fills them with 0x00 and an acceptor with 0xFF, so 258 from an acceptor
			// becomes 00 00 01 02 FF FF FF FF before encryption.
			Arrays.fill(seqNumBytes, 4, seqNumBytes.length, (byte) direction);
			debug.out(6, strings[9] + seqNumber + strings[6]
					+ initiator);
			debug.out(6, seqNumBytes);
			byte derivedKey[] = new KeyDerivation(key, checksum,
					SEQUENCE_KEY_USAGE).derive();
			byte encryptedSequenceNumber[] = SequenceCipher.crypt(derivedKey,
					seqNumBytes, true);
			byte sequenceBlock[] = null;
			// Cipher output longer than 8 bytes is cut to its first 8; shorter output is a
			// FAILURE.
			if (encryptedSequenceNumber.length > 8) {
				sequenceBlock = new byte[8];
				System.arraycopy(encryptedSequenceNumber, 0,
						sequenceBlock, 0, 8);
			} else if (encryptedSequenceNumber.length < 8)
				I18NException
						.throwGSSException(
								GSSException.FAILURE,
								0,
								strings[8],
								new Integer[] {
										new Integer(
												encryptedSequenceNumber.length),
										new Integer(8) });
			else
				sequenceBlock = encryptedSequenceNumber;
			debug.out(6, strings[5]);
			debug.out(6, sequenceBlock);
			return sequenceBlock;
		} catch (GSSException gse) {
			// GSSExceptions pass through unchanged; any other exception becomes a FAILURE carrying
			// its text.
			throw gse;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7],
					new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Inverts encryptSequenceNumber with a key derived the same way and returns bytes 0-3 read
	 * big-endian, after the same 8-byte trimming and length check.
	 */
	int parseSequenceNumber(byte seqNumberBuffer[]) throws GSSException {
		int toReturn;
		int directionIndex;
		try {
			byte derivedKey[] = new KeyDerivation(key, checksum,
					SEQUENCE_KEY_USAGE).derive();
			byte decryptedSeqNumBuffer[] = SequenceCipher.crypt(derivedKey,
					seqNumberBuffer, false);
			byte sequenceBlock[] = null;
			if (decryptedSeqNumBuffer.length > 8) {
				sequenceBlock = new byte[8];
				System.arraycopy(decryptedSeqNumBuffer, 0,
						sequenceBlock, 0, 8);
			} else if (decryptedSeqNumBuffer.length < 8)
				I18NException
						.throwGSSException(
								GSSException.FAILURE,
								0,
								strings[1],
								new Integer[] {
										new Integer(
												decryptedSeqNumBuffer.length),
										new Integer(8) });
			else
				sequenceBlock = decryptedSeqNumBuffer;
			debug.out(6, strings[0]);
			debug.out(6, sequenceBlock);
			// The peer marks the opposite direction
			byte directionValue = (byte) (initiator ? -1 : 0);
			directionIndex = 4;
			// An initiator accepts only FF in all four bytes and an acceptor only 00; any other
			// byte is reported as BAD_MIC.
			for (; directionIndex < 8; directionIndex++)
				if (sequenceBlock[directionIndex] != directionValue)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[3]);

			toReturn = Krb5TokenBase.readIntBE(sequenceBlock);
			debug.out(10, strings[2] + toReturn);
		} catch (GSSException gse) {
			throw gse;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[4],
					new String[] { e.toString() });
			return -1;
		}
		return toReturn;
	}

}
