/*
 * Parses a Kerberos token in decode mode and, when its type is 3, copies the error code, text and
 * data of its KRBError into fields that the getters return. For any other type, isErrorToken is
 * false and the fields keep -1 and null. Any exception during parsing is rethrown through
 * I18NException, keyed by the string built in the static block.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {

    final static int DECODE_MODE = 0x2;
    private Krb5Token parser = null;
    private KRBError krbError = null;
       public int errorCode = -1;
    public String eText = null;
       public byte eData[] = null;
    private boolean errorToken = false;
  
	
    public Krb5TokenErrorUtil(byte[] token, int offset, int len) throws
	Exception {
	try {
	    // DECODE_MODE makes the Krb5Token read the given slice of the array; parse must run before
	    // the token type is known.
	    parser = new Krb5Token(DECODE_MODE, token, offset, len);
	    Krb5Token ktoken = (Krb5Token)parser.parse();
	    int tokenType = ktoken.getTokenType();
	    // Token type 3 marks an error token
	    if (tokenType == 3) {
		// we have a error message.
		krbError = ktoken.getKrbError(); 
		errorToken = true;
		errorCode = krbError.errorCode;
		eText = krbError.eText;
		eData = krbError.eData;
		  
	    } else {
		errorToken = false;
	    }
	} catch (Exception e) {
	    // The cause's toString becomes the message argument, so the original exception type is
	    // kept only as text.
	    I18NException.throwException(messageKey, new String[] {e.toString()});
	}
    }

    public final boolean isErrorToken() {
	return (errorToken);
    }
    
    public final int getErrorCode() {
	return (errorCode);
    }
  
    public final String getErrorString() {
	return (eText);
    }
  
    public final byte[] getEData() {
	return (eData);
    }

	private static final String messageKey;

	// Decodes the obfuscated message key
	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 68;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 121;
				break;
			case 3:
				mask = 93;
				break;
			default:
				mask = 76;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		messageKey = new String(chars).intern();
	}
}
