/*
 * Wraps an incoming token that arrives as an InputStream rather than as a byte array. The
 * constructor only records the stream and leaves the token bytes unset. Parsing then reads the
 * bytes from the stream through readMechToken and hands them to the inherited decodeToken, which
 * yields the type-3 token used for verification.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5UnwrapStreamToken extends Krb5WrapToken {

    private InputStream stream;

    /**
     * Calls the superclass constructor that takes no token bytes, so nothing is read here; a null
     * stream is reported as FAILURE with strings[1].
     */
    protected Krb5UnwrapStreamToken(int tokenType, InputStream stream, MessageProp msgProp, int seqNumber, 
             boolean initiator, EncryptionKey key, byte[] flags) 
             throws GSSException {

        super (tokenType, msgProp, seqNumber, initiator, key, flags);

        if (stream != null) {
            this.stream = stream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, strings[1]);
        }
    } 

    @Override
    Krb5TokenBase parse() throws GSSException {
        // Only type 2 may be parsed; any other type is reported as FAILURE with strings[0],
        // formatted with the offending type.
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 
                0, strings[0], new Integer[] {new Integer(tokenType)});
        }

        byte [] token = readMechToken (stream);
	return decodeToken (token);
    } 

    // Removes the XOR mask from a stored message string
    private static String decodeStreamString(String masked) {
        char[] chars = masked.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // The mask repeats every five characters, chosen by index modulo 5; for example, index
            // 7 gives 7 % 5 = 2, so mask 46 applies.
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 46;
                    break;
                case 3:
                    mask = 116;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars).intern();
    }

    /**
     * Message table: index 0 is the wrong-type message in parse and index 1 the null-stream
     * message in the constructor.
     */
    private static final String [] strings = {
	decodeStreamString(""),
	decodeStreamString("")
    };

}
