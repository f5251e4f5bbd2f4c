package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * An abstract base class for Kerberos tokens.
 * The class that represents a token should derive from
 * this class.
 */
abstract class Krb5TokenBase {

    static final byte[] PAD_BYTES          = {(byte) 0xFF, (byte) 0xFF};

    static final byte FLAG_CLEAR           = 0x00;
    static final byte FLAG_SET             = (byte)0xFF;

    static final int TOKEN_ID_ZERO         = 0;
    static final int TOKEN_ID_TWO          = 2;
    static final int TOKEN_ID_FOUR         = 4;
    static final int TOKEN_ID_SIX          = 6;

    protected static byte [] SIGN_ALG_ID = {0x01};     
    protected static byte [] SEAL_ALG_ID = {0x02}; 	
    protected static byte [] SEQ_DIRECTION_ID = {0x04};

    static final int TOKEN_CT_SIZE         = 1;

    static final int TOKEN_ID_ACCEPT       = 2;
    static final int TOKEN_ID_MIC          = 3;

    static final int CONF_LEN              = 8; 
    static final int CHECKSUM_LEN          = 8;
    static final int BLOCK_LEN             = 8; 
    static final int KEY_LEN               = 16;
    protected static Debug debug = new Debug(); 

    // Session key
    protected EncryptionKey sessionKey = null;

    protected final static int KRB_ERR_CODE     = 15;
    protected final static int KRB_OK_CODE      = 0;
    protected final static int KRB_AP_REQ_CODE  = 13;
    protected final static int KRB_NONE_CODE    = 0x00000000;

    protected final static int  KRB_FLAG_NONE   = 0x00;
    protected final static int  KG_USAGE_ACCEPTOR_SEAL  = 22;
    protected final static int  KG_USAGE_ACCEPTOR_SIGN  = 23;
    protected final static int  KG_USAGE_INITIATOR_SEAL = 24;
    protected final static int  KG_USAGE_INITIATOR_SIGN = 25;

    
    /*
     * Returns the byte array representation of this token.
     */
    abstract byte[] toBytes() throws GSSException;

    
    /*
     * Reads and parses a token.
     */
    abstract Krb5TokenBase parse() throws GSSException;


    byte[] wrapWithHeader(byte[] body) throws GSSException {
	TokenHeader th = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, body);
	return th.asn1Encode();
    }
    
    
    static byte[] extractMechToken(byte[] token, int offset, int len) 
	throws GSSException {

	try {
	    // Make a copy of the appropriate part of the token.
	    byte[] tempToken = new byte[len];
	    System.arraycopy(token, offset, tempToken, 0, len);

	    TokenHeader th = 
		new TokenHeader(tempToken, true);
	    
	    // Check to see that the mech-type is OID for krb5
	    Oid krb5MechOid = th.getMechanism();
	    if (!krb5MechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
		I18NException.throwGSSException
		    (GSSException.DEFECTIVE_TOKEN, 0,
		     messages[8],
		     new String[] {krb5MechOid.toString(),
				   GSSManagerImpl.MECH_TYPE_KRB5.toString()});
	    }
	    
	    return th.getMechToken();
	} catch (GSSException ge) {
	    throw ge;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[9],
					    new String[] {e.toString()});
	    return null; // To get around compiler error
	}
    }


    /*
     * Reads the token from the input stream.
     */
    static byte[] readMechToken(InputStream is) throws GSSException {
	try {
	    TokenHeader th = new TokenHeader(is, true);
	    
	    // Check to see that the mech-type is OID for krb5
	    Oid krb5MechOid = th.getMechanism();
	    if (!krb5MechOid.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {
		I18NException.throwGSSException
		    (GSSException.DEFECTIVE_TOKEN, 0,
		     messages[2],
		     new String[] {krb5MechOid.toString(),
				   GSSManagerImpl.MECH_TYPE_KRB5.toString()});
	    }
	    return th.getMechToken();
	} catch (GSSException ge) {
	    throw ge;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[3],
					    new String[] {e.toString()});
	    return null; // To get around compiler error
	}
    }


     /*
     * Serialize an integer into a little-endian order, least significant
     * byte first, up to 'size' number of bytes.  If 'size' < 0 or > 4,
     * then 4 is assumed; a 'size' of 0 returns null.
     */

    static byte[] intToLeBytes(int num, int size) {
        if (size > 4 || size < 0) {
            size = 4;
        }
        if (size == 0) {
            return null;
        }
        byte[] ba = new byte[size];
        for (int i = 0; i < size; i++) {
            ba[i] = (byte) (num & 0X000000ff);
            num >>>= 8;
        }
        return ba;    
    }


    /*
     * Serialize an integer into a little-endian order, least significant
     * byte first, up to 4 number of bytes.
     */

    static byte[] intToLeBytes4(int num) {
        return intToLeBytes(num, 4);
    }


    /*
     * Serialize an integer into a little-endian order, least significant
     * byte first, up to 4 number of bytes in a given byte array
     * starting from the given offset.
     */

    static void writeIntLEAt(int num, byte[] ba, int offset) {
         for (int i = 0; i < 4; i++) {
            ba[i+offset] = (byte) (num & 0X000000ff);
            num >>>= 8;
         }
    }


    /*
     * Deserialize a little-endian order, least significant
     * byte first, into an integer. The number of bytes is 4 max.
     */

    static int readIntLE(byte[] ba) {
        int size = 4;
        int num = 0;
        while (--size >= 0)  {
            num = (num << 8) | (ba[size] & 0xff);
        }
        return num;
    }



    /*
     * Deserialize a little-endian order, least significant
     * byte first, into an integer.  The number of bytes used
     * should be <= 4, since this deserializes into an integer;
     * however if more than 4 bytes are supplied, then only the
     * 4 least significant bytes will be used. If the number of
     * bytes supplied are less than 0, 0 is returned.
     */

    static int readIntLE(byte[] ba, int size) {

        if (size > 4) {
            size = 4;
        } else if (size < 0) {
            return 0;
        }
        int num = 0;
        while (--size >= 0)  {
            num = (num << 8) | (ba[size] & 0xff);

        }
        return num;
    }


    /*
     * Given an array of key material bytes, returns a DES secret key.
     */
    static SecretKey makeDesKey(byte[] keyBits) 
	throws GSSException {
	try {
	    SecretKeyFactory factory = SecretKeyFactory.getInstance(messages[5]);
	    DESKeySpec keySpec = new DESKeySpec(keyBits);
	    return factory.generateSecret(keySpec);
	} catch (Exception ke) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[4],
					    new String[] {ke.toString()});
	    return null; // To get around compiler error
	}
    }

    /*
     * Given an array of key material bytes, returns an AES secret key.
     */
    static SecretKey makeAesKey(byte[] keyBits)
	throws GSSException {
	try {
	    SecretKeyFactory factory = SecretKeyFactory.getInstance(messages[7]);
	    AESKeySpec keySpec = new AESKeySpec(keyBits);
	    return factory.generateSecret(keySpec);
	} catch (Exception ke) {
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
					    messages[6],
					    new String[] {ke.toString()});
	    return null; // To get around compiler error
	}
    }


    /*
     * Write the integer n into the byte array b in Big-Endian order.
     */
     static void writeIntBE(int n, byte[] b) {
	if (b == null) 
	    I18NException.throwIllegalArgumentException(messages[0]);
	if (b.length < 4) 
	    I18NException.throwIllegalArgumentException(messages[1], 
							new Integer[] {new Integer(4)});
	b[0] = (byte) ( (n >>> 24) & 0xFF);
	b[1] = (byte) ( (n >>> 16) & 0xFF);
	b[2] = (byte) ( (n >>>  8) & 0xFF);
	b[3] = (byte) ( (n >>>  0) & 0xFF);
    }
         
     /*
      * Read a Big-Endian integer from a byte array. 
      */
     static int readIntBE(byte[] b) {
	if (b == null) 
	    I18NException.throwIllegalArgumentException(messages[10]);
	if (b.length < 4) 
	    I18NException.throwIllegalArgumentException(messages[11],
							new Integer[] {new Integer(4)});
	return (b[0] & 0xff) << 24 |
	    (b[1] & 0xff) << 16 |
	    (b[2] & 0xff) << 8 |
	    (b[3] & 0xff) << 0;
    }

    private static final String[] messages;

    // Decodes the obfuscated message keys
    static {
	String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
	String[] decoded = new String[encoded.length];
	for (int k = 0; k < encoded.length; k++) {
	    char[] chars = encoded[k].toCharArray();
	    for (int i = 0; i < chars.length; i++) {
		int mask;
		switch (i % 5) {
		case 0:
		    mask = 41;
		    break;
		case 1:
		    mask = 85;
		    break;
		case 2:
		    mask = 64;
		    break;
		case 3:
		    mask = 30;
		    break;
		default:
		    mask = 22;
		    break;
		}
		chars[i] = (char) (chars[i] ^ mask);
	    }
	    decoded[k] = new String(chars).intern();
	}
	messages = decoded;
    }
}
