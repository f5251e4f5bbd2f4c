/*
 * Handles GSS wrap tokens in three roles, chosen by tokenType. Type 1 holds outgoing data: toBytes
 * emits buildHeader's header followed by a checksum over the data, keyed for this side's role.
 * Type 2 holds received bytes: parse and decodeToken split them into checksum, header, flags and
 * sequence number, and build a new type-3 token. Type 3 verifies: updateData recomputes the
 * checksum keyed for the peer's role and compares it with the received one, and finish returns the
 * stored payload. Each operation checks tokenType first, so calls must follow that order: parse,
 * then updateData, then finish on the returned token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends WrapToken3 {
    private byte[] token;
    private int offset;
    private int length;
    private byte[] payload;

    /**
     * Builds a token over given bytes; parseToken normalises them so the stored region always
     * starts at offset 0.
     */
    protected Krb5WrapToken (int tokenType, byte[] token, int offset, int length, 
			     MessageProp msgProp, int seqNumber, boolean initiator,
                             EncryptionKey key, byte[] flags) 
                             throws GSSException {
	super(tokenType, msgProp, seqNumber, initiator, key, flags);
	parseToken(token, offset, length, flags);
    } 

    /**
     * Leaves token, offset, length and payload unset, for subclasses that obtain the bytes later.
     */
    protected Krb5WrapToken (int tokenType, MessageProp msgProp, int seqNumber, 
			     boolean initiator, EncryptionKey key, 
                             byte[] flags) 
                             throws GSSException {
	super(tokenType, msgProp, seqNumber, initiator, key, flags);
    }

    /**
     * Used by decodeToken to carry the parsed checksum and header into the type-3 token.
     */
    private Krb5WrapToken (int tokenType, byte[] token, int offset, int length, 
			   MessageProp msgProp, int seqNumber, boolean initiator,
                           EncryptionKey key, byte[] tokenChecksum,
                           byte[] tokenHeader, byte[] flags) 
			   throws GSSException {
	super(tokenType, msgProp, seqNumber, initiator, key, tokenChecksum, 
              tokenHeader, flags);
	parseToken(token, offset, length, flags);
    }

    private void parseToken(byte[] token, int offset, int length, 
                            byte[] flags) 
                            throws GSSException {
        if (token == null) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
	        0, strings[16]);
	}
	this.token = token;
	this.offset = offset;
	this.length = length;
	// The caller's array is kept only when offset is 0 and length equals its size; otherwise the
	// region is copied. Example: size 10, offset 2, length 5 gives 10 - 2 = 8 >= 5, so bytes 2 to
	// 6 are copied into a new 5-byte array. With length 9, 8 < 9 is reported as FAILURE.
	if (offset != 0 || token.length - offset != length) {
            if (token.length - offset < length) {
	        I18NException.throwGSSException(GSSException.FAILURE, 
		    0, strings[17], new Integer[] {
		    new Integer(token.length), new Integer(offset), 
		    new Integer(length)});
	    }
	    byte[] krbToken = new byte[length];
	    System.arraycopy(token, offset, krbToken, 0, length);
	    this.token = krbToken;
	    this.offset = 0;
	}
	// A null flags argument keeps the flags set by the superclass constructor.
	if (flags != null) {
	    this.flags = flags;
        }
	// Type 3 keeps a separate copy of the whole stored region as the payload that finish returns.
	if (tokenType == 3) {
            payload = new byte [this.length];
            System.arraycopy (this.token, this.offset, payload, 0, this.length);
        }
    }

    // Creates this object's GSS-API level token
    @Override
    byte[] toBytes() throws GSSException {
        // Only type 1 can be serialised; other types are reported as UNAVAILABLE.
        if (tokenType != 1) {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
		strings[5], new Integer[] {new Integer(tokenType)});
	}
	try {
	    if (debug.on(6)) {
		debug.out(6,strings[7] + length + strings[6] + 
		    offset + strings[4]);
		debug.out(6,token);
	    }
	    ByteArrayOutputStream result = new ByteArrayOutputStream();
	    byte[] header = buildHeader();
        	result.write(header); 
	    // The sender signs with its own role's usage; updateData on the receiving side uses the
	    // opposite choice, so both sides compute the same key usage.
	    int keyUsage = initiator ? KG_USAGE_INITIATOR_SIGN : KG_USAGE_ACCEPTOR_SIGN; 
               result.write(checksum(header, token, key, keyUsage, true));
            return result.toByteArray();
	} catch (GSSException e) {
	    throw e;
	} catch (Exception f) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0, 
				    strings[3], new String[]{f.toString()});
	}
	return null;
    }

    // Parse GSS-API level token
    @Override
    Krb5TokenBase parse() throws GSSException {
        // Only a type-2 token may be parsed; the result is a new type-3 object rather than this
        // one.
        if (tokenType != 2) {
	    I18NException.throwGSSException(GSSException.FAILURE, 
	        0, strings[1], new Integer[] {new Integer(tokenType)});
        }
	if (debug.on(10)) {
	   debug.out(10,strings[0]);
	   debug.out(10,token);
	}
	return decodeToken (token);
    } 

    protected Krb5TokenBase decodeToken(byte[] token) throws GSSException {
	try {
            // parseToken(byte[]) is the other overload, returning the parts split out of the
            // token.
            TokenParts2 parts = parseToken (token);
            KerberosCryptoHelper krb5Helper = new KerberosCryptoHelper();
            // The sequence number is decoded from its raw bytes using the role flag and the
            // session key.
            int seqNumber = krb5Helper.decodeRawInt (parts.getSequenceBytes(), initiator, key);

            MessageProp msgProp = new MessageProp (false);
            // The new token covers the full array with offset 0, so parseToken keeps it without
            // copying.
            return new Krb5WrapToken (3, token, 0, token.length,
                    msgProp, seqNumber, initiator, key, 
                    parts.getChecksum(), parts.getHeader(), parts.getFlags());
	} catch (GSSException e) {
	    throw e;
	} catch (Exception f) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
			       strings[18], new String[]{f.toString()});
	}
	return null;
    }


    // Checksums the given data and compares the result with the token's header
    @Override
    void updateData(byte[] buffer, int offset, int length) throws GSSException {
        if (tokenType != 3) {
	    I18NException.throwGSSException(GSSException.UNAVAILABLE,
	        0, strings[10], new Integer[] {new Integer(tokenType)});
        }

        // Copies only the given region, so the checksum covers exactly buffer[offset ..
        // offset+length-1].
        byte[] checksumData = new byte[length];
        System.arraycopy (buffer, offset, checksumData, 0, length);

        // Reversed relative to toBytes: an initiator verifies with KG_USAGE_ACCEPTOR_SIGN, which
        // is the value the acceptor used when it signed.
        int keyUsage = initiator ? KG_USAGE_ACCEPTOR_SIGN : KG_USAGE_INITIATOR_SIGN;
        byte[] calculatedChksum = checksum (tokenHeader, checksumData, key, keyUsage, true);

	if (debug.on (10)) { 
	    debug.out (10, strings[13] + 
	       Thread.currentThread().getName() + strings[15]);
            debug.out (10, strings[8]);
            debug.out (10, calculatedChksum);
            debug.out (10, strings[14]);
            debug.out (10, checksumData);
            debug.out (10, strings[11]);
            debug.out (10, strings[12] + keyUsage);
        }

	// The checksums must match byte for byte; any difference, including length, is reported as
	// BAD_MIC.
	if (!Arrays.equals (calculatedChksum, tokenChecksum)) {
	    I18NException.throwGSSException(GSSException.BAD_MIC,
		0, strings[9]);
	}	
    }

    // Return payload.
    @Override
    byte[] finish() throws GSSException {
        // Returns the payload array itself, so changes made by the caller alter this token's copy.
        if (tokenType == 3) {
            return payload;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 
            0, strings[2], new Integer[] {new Integer(tokenType)});
        return null;
    }

    // Removes the XOR mask from a stored message string
    private static String decodeString(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // The mask repeats every five characters; for example, index 9 gives 9 % 5 = 4, which
            // falls to the default mask 45.
            switch (i % 5) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 16;
                    break;
                case 3:
                    mask = 106;
                    break;
                default:
                    mask = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }


    /**
     * Messages for exceptions and debug output, read by index throughout the class; indexes 0 to
     * 18 are all referenced.
     */
    private static final String [] strings = {
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString(""),
	decodeString("")
    };

}
