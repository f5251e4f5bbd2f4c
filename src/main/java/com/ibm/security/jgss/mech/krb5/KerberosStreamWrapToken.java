/*
 * Wraps an input stream as the source of a received Kerberos wrap token. The constructor stores
 * the stream once the superclass has been set up. parse then passes the bytes returned by
 * readMechToken(stream) to the inherited decodeToken, which builds the decoded type 3 token. Error
 * texts come from a two-entry table that this class fills once at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Differs from its superclass only in where parse gets the raw token bytes; checksum checks and
 * payload handling are inherited.
 */
class KerberosStreamWrapToken
    extends KerberosWrapToken
{

    private InputStream stream;

    /**
     * A null stream fails with FAILURE after the superclass constructor has run, so parse can rely
     * on stream being set.
     */
    protected KerberosStreamWrapToken(int type, InputStream stream, MessageProp prop, int seqNum, boolean initiator,
            EncryptionKey key, byte flags[]) throws GSSException
    {
        super(type, prop, seqNum, initiator, key, flags);
        if(stream != null)
            this.stream = stream;
        else
        	I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
    }

    @Override
     Krb5TokenBase parse()throws GSSException
    {
        // Only type 2 (received) tokens are parsed; any other type fails and reports the type.
        if(tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] {
                new Integer(tokenType)
            });
        return decodeToken(readMechToken(stream));
    }

    private static final String messages[];

    static {
        // Decode the XOR-obfuscated message table
        String as[] = new String[2];
        String as1[] = as;
        int i = 0;
        String s = "";
        int j = -1;
        // Fills both message slots. The first pass, with j = -1, takes the default branch, stores
        // slot 0 and sets j to 0. The second pass stores slot 1 and leaves the loop. Each
        // character is XORed with a key that repeats every five positions.
        decode:
        do
        {
            int k = j;
            char ac[] = s.toCharArray();
            for(int l = 0; l < ac.length; l++)
            {
                int mask;
                switch(l % 5)
                {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 71;
                    break;
                case 2:
                    mask = 113;
                    break;
                case 3:
                    mask = 25;
                    break;
                default:
                    mask = 31;
                    break;
                }
                ac[l] ^= mask;
            }
            String s1 = (new String(ac)).intern();
            switch(k)
            {
            case 0:
                as1[i] = s1;
                break decode;

            default:
                as1[i] = s1;
                as1 = as;
                i = 1;
                s = "";
                j = 0;
                break;
            }
        } while(true);
        messages = as;
	}
}
