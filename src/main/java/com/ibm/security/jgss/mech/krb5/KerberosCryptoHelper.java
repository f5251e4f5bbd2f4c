/*
 * Packs a 32-bit sequence number into one 8-byte block, little-endian in bytes 0-3 with a
 * direction marker in bytes 4-7, and unpacks it again. The key's etype picks the cipher: 16 goes
 * through des3EncryptBlock, 17 and 18 leave the block as is, and any other etype uses a JCE cipher
 * with a DES key from Krb5TokenBase.makeDesKey. encryptWithKey writes this side's marker and
 * decryptToInt checks for the peer's, so the two sides must pass opposite initiator flags.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

class KerberosCryptoHelper {

	private Debug debug = new Debug();

	private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	private static final String[] strings;

	static {
		// Message texts are stored encoded and decoded with a repeating XOR mask
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "" };
		strings = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				// Masks repeat every five positions, so position 7 takes the case 2 mask, 34.
				switch (pos % 5) {
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 36;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 74;
					break;
				default:
					mask = 88;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			strings[index] = new String(chars).intern();
		}
	}

	KerberosCryptoHelper() {
	}

	byte[] encryptWithKey(int intToEncrypt, boolean initiator,
			byte initialVectorArray[], EncryptionKey encKey)
			throws GSSException {
		try {
			byte retVal[] = null;
			byte toEncrypt[] = new byte[8];
			Krb5TokenBase.writeIntLEAt(intToEncrypt, toEncrypt, 0);
			// An initiator marks bytes 4-7 with 0x00 and an acceptor with 0xFF (byte -1), so 5
			// from an initiator becomes 05 00 00 00 00 00 00 00.
			int direction = initiator ? 0 : -1;
			for (int i = 4; i < toEncrypt.length; i++)
				toEncrypt[i] = (byte) direction;

			debug.out(6, strings[15] + intToEncrypt);
			debug.out(6, toEncrypt);
			if (encKey.getEType() == 16) {
				retVal = des3EncryptBlock(toEncrypt, encKey.getBytes(),
						initialVectorArray, Cipher.ENCRYPT_MODE);
			} else if (encKey.getEType() == 17
					|| encKey.getEType() == 18)
				retVal = toEncrypt;
			else {
				// One DES block with the first 8 bytes of initialVectorArray as IV; the output
				// must stay at 8 bytes, so a transformation that adds padding fails the check
				// below.
				Cipher cipher = Cipher
						.getInstance(strings[13]);
				IvParameterSpec ivs = new IvParameterSpec(
						initialVectorArray, 0, 8);
				Key secretKey = Krb5TokenBase.makeDesKey(encKey
						.getBytes());
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivs, new SecureRandom());
				retVal = cipher.doFinal(toEncrypt);
			}
			// Every cipher path must yield exactly one 8-byte block.
			if (retVal.length != 8)
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[14],
						new Integer[] { new Integer(retVal.length),
								new Integer(8) });
			debug.out(6, strings[12]
					+ hexEncoder.encode(retVal));
			return retVal;
		} catch (Exception e) {
			// Any other failure, such as a missing JCE algorithm or a bad key, is reported as a
			// FAILURE carrying the exception text.
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[16],
					new String[] { e.toString() });
			return null;
		}
	}

	/**
	 * Returns the number little-endian in bytes 0-3 with bytes 4-7 left at zero; nothing is
	 * encrypted, and the etype only decides whether the block is logged.
	 */
	byte[] buildSequenceBlock(int sequenceNumber, boolean initiator,
			EncryptionKey encKey) throws GSSException {
		byte sequenceBytes[] = new byte[8];
		Krb5TokenBase.writeIntLEAt(sequenceNumber, sequenceBytes, 0);
		if (encKey.getEType() == 17
				|| encKey.getEType() == 18)
			debug.out(6,
					(strings[4]
							+ hexEncoder.encode(sequenceBytes)));
		return sequenceBytes;
	}

	/**
	 * Reverses encryptWithKey through the same etype-chosen path, then returns bytes 0-3 read
	 * little-endian.
	 */
	int decryptToInt(byte bytesToDecrypt[], boolean initiator,
			byte initialVectorArray[], EncryptionKey encKey)
			throws GSSException {
		int retVal;
		try {
			byte decryptedBlock[] = null;
			byte toDecrypt[] = new byte[bytesToDecrypt.length];
			System.arraycopy(bytesToDecrypt, 0, toDecrypt, 0,
					bytesToDecrypt.length);
			if (encKey.getEType() == 16)
				decryptedBlock = des3EncryptBlock(toDecrypt,
						encKey.getBytes(), initialVectorArray, Cipher.DECRYPT_MODE);
			else if (encKey.getEType() == 17
					|| encKey.getEType() == 18)
				decryptedBlock = toDecrypt;
			else {
				Cipher cipher = Cipher
						.getInstance(strings[9]);
				IvParameterSpec ivs = new IvParameterSpec(
						initialVectorArray, 0, 8);
				Key secretKey = Krb5TokenBase.makeDesKey(encKey
						.getBytes());
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivs, new SecureRandom());
				decryptedBlock = cipher.doFinal(toDecrypt);
			}
			if (decryptedBlock.length != 8)
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[11],
						new Integer[] {
								new Integer(decryptedBlock.length),
								new Integer(8) });
			debug.out(10,
					strings[7]
							+ hexEncoder
									.encode(decryptedBlock));
			// The peer wrote the opposite marker, so an initiator expects 0xFF and an acceptor
			// 0x00 in bytes 4-7; a mismatch is BAD_MIC.
			byte directionValue = (byte) (initiator ? -1 : 0);
			for (int i = 4; i < 8; i++)
				if (decryptedBlock[i] != directionValue)
					I18NException.throwGSSException(GSSException.BAD_MIC, 0,
							strings[10]);

			retVal = Krb5TokenBase.readIntLE(decryptedBlock);
			debug.out(10, strings[8] + retVal);
		} catch (GSSException e) {
			// Rethrown as is so BAD_MIC and size errors are not turned into FAILURE.
			throw e;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[6],
					new String[] { e.toString() });
			return -1;
		}
		return retVal;
	}

	/**
	 * Reads an unencrypted block from an etype 17 or 18 key and returns bytes 0-3 little-endian;
	 * the direction bytes are not checked.
	 */
	int decodeRawInt(byte bytesToDecode[], boolean initiator,
			EncryptionKey encKey) throws GSSException {
		byte decodedBlock[];
		int retVal;
		try {
			byte toDecode[] = new byte[bytesToDecode.length];
			System.arraycopy(bytesToDecode, 0, toDecode, 0,
					bytesToDecode.length);
			decodedBlock = null;
			if (encKey.getEType() == 17
					|| encKey.getEType() == 18)
				decodedBlock = toDecode;
			if (decodedBlock.length != 8)
				I18NException.throwGSSException(GSSException.FAILURE, 0,
						strings[0],
						new Integer[] {
								new Integer(decodedBlock.length),
								new Integer(8) });
			debug.out(10, strings[2]
					+ hexEncoder.encode(decodedBlock));
			retVal = Krb5TokenBase.readIntLE(decodedBlock);
			debug.out(10, strings[3] + retVal);
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					strings[1],
					new String[] { e.toString() });
			return -1;
		}
		return retVal;
	}

	/**
	 * Uses exactly the first 8 bytes of initVector as the IV and rejects a shorter one;
	 * encryptMode selects encryption or decryption, so decryptToInt shares this method.
	 */
	private byte[] des3EncryptBlock(byte blockToEncrypt[],
			byte desKeyAsBytes[], byte initVector[], int encryptMode)
			throws Exception {
		byte ivec[];
		ivec = null;
		if (initVector.length < 8)
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5],
					new Integer[] { new Integer(initVector.length),
							new Integer(8) });
		ivec = new byte[8];
		System.arraycopy(initVector, 0, ivec, 0, 8);
		return Des3EType.des3encrypt(blockToEncrypt, ivec, desKeyAsBytes,
				encryptMode);
	}

}
