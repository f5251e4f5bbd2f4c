/*
 * Builds and checks Kerberos wrap tokens in three roles marked by tokenType. Type 1 is an outgoing
 * token: toBytes emits a header followed by a checksum over the header and the data. Type 2 is a
 * received token: parse hands its bytes to decodeToken. Type 3 is the decoded result, created by
 * decodeToken with the peer's checksum and header; a caller verifies it through updateData and
 * then reads the data through finish. Data is held as tokenData with an offset and length, which
 * parseToken normalises. Error and debug texts come from a static table filled at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken
extends WrapToken3
{

    /**
     * Copy of the token data, made only for type 3 tokens; finish returns this array, and it stays
     * null for other types.
     */
    private byte payload[];
    /**
     * After parseToken, dataOffset is always 0 and the array holds exactly dataLength bytes. The
     * constructor without token data leaves these fields null and 0.
     */
    private byte[] tokenData;
	private int dataOffset;
	private int dataLength;
	
	/**
	 * parseToken checks and normalises the byte range only after the superclass has stored type,
	 * sequence number, key and flags.
	 */
	protected KerberosWrapToken(int tokenType, byte[] tokenData, int dataOffset, int dataLength, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, byte flags[])throws GSSException
    {
        super(tokenType, prop, sequenceNumber, initiator, key, flags);
        parseToken(tokenData, dataOffset, dataLength, flags);
    }

    /**
     * Leaves tokenData, dataOffset, dataLength and payload at their defaults; the stream subclass
     * uses it because its bytes come from a stream instead.
     */
    protected KerberosWrapToken(int tokenType, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, byte flags[])throws GSSException{
        super(tokenType, prop, sequenceNumber, initiator, key, flags);
    }

	/**
	 * Called only by decodeToken. It passes the checksum and header split from a received token to
	 * the superclass, so that updateData can compare against them.
	 */
	private KerberosWrapToken(int tokenType, byte[] tokenData, int dataOffset, int dataLength, MessageProp prop, int sequenceNumber,
            boolean initiator, EncryptionKey key, byte tokenChecksum[], byte tokenHeader[], byte flags[])throws GSSException{
        super(tokenType, prop, sequenceNumber, initiator, key, tokenChecksum, tokenHeader, flags);
        parseToken(tokenData, dataOffset, dataLength, flags);
	}

	private void parseToken(byte[] tokenData, int dataOffset, int dataLength, byte flags[]) throws GSSException
	{
	     // A null array fails with FAILURE before any field is set.
	     if(tokenData == null)
	        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8]);
	     this.tokenData = tokenData;
		 this.dataOffset = dataOffset;
         this.dataLength = dataLength;
	     // Copies the range into a fresh array unless it already spans the whole array from offset
	     // 0. Example: a 10-byte array with offset 2 and length 8 is copied into an 8-byte array
	     // and dataOffset becomes 0. Offset 0 with length 10 keeps the caller's array without
	     // copying.
	     if(dataOffset != 0 || tokenData.length - dataOffset != dataLength)
	     {
            // A range running past the end fails, reporting array length, offset and length. For
            // example, length 10 with offset 4 leaves 6 bytes, so a dataLength of 8 is rejected.
            if(tokenData.length - dataOffset < dataLength)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9], new Integer[] {
                    new Integer(tokenData.length), new Integer(dataOffset), new Integer(dataLength)
                });
	        byte[] tokenCopy = new byte[dataLength];
            System.arraycopy(tokenData, dataOffset, tokenCopy, 0, dataLength);
	        this.tokenData = tokenCopy;
	        this.dataOffset = 0;
	    }
        // Only a non-null flags array replaces the inherited flags field.
        if(flags!=null)
            this.flags=flags;
        // payload is always a new array, so it never shares the array the caller passed in.
        if (tokenType == 3) {
            payload = new byte[this.dataLength];
            System.arraycopy(this.tokenData, this.dataOffset, payload, 0, this.dataLength);
        }
	}
	
    @Override
    byte[] toBytes()
        throws GSSException
    {
        // Only type 1 tokens can be serialised; other types fail with UNAVAILABLE.
        if(tokenType != 1)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[6], new Integer[] {
                new Integer(tokenType)
            });
        try
        {
            if(debug.on(6))
            {
                debug.out(6, (new StringBuilder()).append(messages[7]).append(dataLength).append(messages[3]).append(dataOffset).append(messages[5]).toString());
                debug.out(6, tokenData);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The header is written first and also fed into the checksum, so the checksum covers
            // the header bytes as well as tokenData. The data itself is not written to the output.
            byte tokenHeader[] = buildHeader();
            bos.write(tokenHeader);
            // The sender signs with its own role's usage; updateData checks with the opposite
            // role's usage, so both sides use the same key usage for a given token.
            int usage;
            if (initiator)
                usage = KG_USAGE_INITIATOR_SIGN;
            else
                usage = KG_USAGE_ACCEPTOR_SIGN;
            byte checksum[] = checksum(tokenHeader, tokenData, key, usage, true);
            bos.write(checksum);
            return bos.toByteArray();
        }
        catch(GSSException gsse)
        {
            // GSS errors pass through unchanged. Any other exception, such as an IOException
            // declared by the stream writes, becomes FAILURE carrying its text.
            throw gsse;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4], new String[] {
                e.toString()
            });
        }
        // Reached only if throwGSSException returns without throwing.
        return null;
    }

    @Override
     Krb5TokenBase parse() throws GSSException
    {
        // Only type 2 tokens can be parsed; decoding works on tokenData as left by parseToken.
        if(tokenType != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] {
                new Integer(tokenType)
            });
        if(debug.on(10))
        {
            debug.out(10, messages[1]);
            debug.out(10, tokenData);
        }
       return  decodeToken(tokenData);
    }

    /**
     * Splits the raw bytes with the one-argument parseToken and decodes the sequence number with
     * the key and the local role. Returns a new type 3 token over the whole array whose
     * MessageProp has privacy false. The new token carries the split-out checksum, header and
     * flags, which updateData later checks against.
     */
    protected Krb5TokenBase decodeToken(byte rawToken[]) throws GSSException 
    {
        try
        {
        	TokenParts2 parts = parseToken(rawToken);
            int seqNum = (new KerberosCryptoHelper()).decodeRawInt(parts.getSequenceBytes(), initiator, key);
            MessageProp prop = new MessageProp(false);
			// Offset 0 with the full length means parseToken keeps rawToken itself as tokenData
			// and copies it into payload.
			return new KerberosWrapToken(3, rawToken, 0, rawToken.length, prop, seqNum, initiator, key, parts.getChecksum(), parts.getHeader(), parts.getFlags());
        }
        catch(GSSException gsse)
        {
            throw gsse;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19], new String[] {
                e.toString()
            });
        }
        return null;
    }

    @Override
     void updateData(byte[] data, int dataOffset, int dataLength)
        throws GSSException
    {
        // Only type 3 tokens can be verified: the checksum over the stored header and the given
        // range must match the checksum carried in the token.
        if(tokenType != 3)
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[18], new Integer[] {
                new Integer(tokenType)
            });
        // Copying first makes the checksum see exactly dataLength bytes; a range past the end of
        // data makes arraycopy throw IndexOutOfBoundsException.
        byte dataCopy[] = new byte[dataLength];
        System.arraycopy(data, dataOffset, dataCopy, 0, dataLength);
        // Uses the usage of the peer that produced the token: an initiator checks with the
        // acceptor's usage and an acceptor with the initiator's, matching the choice toBytes made
        // on the other side.
        int usage;
        if (initiator)
            usage = KG_USAGE_ACCEPTOR_SIGN;
        else
            usage = KG_USAGE_INITIATOR_SIGN;
        byte calculatedChecksum[] = checksum(tokenHeader, dataCopy, key, usage, true);

        if(debug.on(10))
        {
            StringBuffer buf = new StringBuffer();
            buf.append(messages[15]).append(Thread.currentThread().getName()).append(messages[10]);
            debug.out(10, buf.toString());
            debug.out(10, messages[16]);
            debug.out(10, calculatedChecksum);
            debug.out(10, messages[14]);
            debug.out(10, dataCopy);
            debug.out(10, (new StringBuilder()).append(messages[17]).append(usage).toString());
        }
        // Arrays.equals requires equal length and equal bytes. Any difference fails with BAD_MIC
        // after both checksums are dumped to the debug output.
        if(!Arrays.equals(calculatedChecksum, tokenChecksum))
        {
            if(debug.on(10))
            {
                debug.out(10, messages[11]);
                debug.out(10, tokenChecksum);
                debug.out(10, calculatedChecksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[13]);
        }
    }

    @Override
     byte[] finish()
        throws GSSException
    {
        // Returns the payload array itself, not a copy, so the caller's changes show in the token;
        // other types fail with UNAVAILABLE.
        if(tokenType == 3)
            return payload;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2], new Integer[] {
            new Integer(tokenType)
        });
        return null;
    }

        static {
            // Decode the XOR-obfuscated message table
            String as[] = new String[20];
            String as1[] = as;
            int i = 0;
            String s = "";
            int j = -1;
            // Fills all 20 message slots in order. The first pass, with j = -1, takes the default
            // branch and stores slot 0. Each case k then stores slot k + 1 and moves to k + 1, and
            // case 18 stores slot 19 and ends the loop. Every character is XORed with a key that
            // repeats every five positions, and the result is interned.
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
                        mask = 105;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 101;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 82;
                        break;
                    }
                    ac[l] ^= mask;
                }
                String s1 = (new String(ac)).intern();
                switch(k)
                {
                case 0:
                    as1[i] = s1;
                    as1 = as;
                    i = 2;
                    s = "";
                    j = 1;
                    break;

                case 1:
                    as1[i] = s1;
                    as1 = as;
                    i = 3;
                    s = "";
                    j = 2;
                    break;

                case 2:
                    as1[i] = s1;
                    as1 = as;
                    i = 4;
                    s = "";
                    j = 3;
                    break;

                case 3:
                    as1[i] = s1;
                    as1 = as;
                    i = 5;
                    s = "";
                    j = 4;
                    break;

                case 4:
                    as1[i] = s1;
                    as1 = as;
                    i = 6;
                    s = "";
                    j = 5;
                    break;

                case 5:
                    as1[i] = s1;
                    as1 = as;
                    i = 7;
                    s = "";
                    j = 6;
                    break;

                case 6:
                    as1[i] = s1;
                    as1 = as;
                    i = 8;
                    s = "";
                    j = 7;
                    break;

                case 7:
                    as1[i] = s1;
                    as1 = as;
                    i = 9;
                    s = "";
                    j = 8;
                    break;

                case 8:
                    as1[i] = s1;
                    as1 = as;
                    i = 10;
                    s = "";
                    j = 9;
                    break;

                case 9:
                    as1[i] = s1;
                    as1 = as;
                    i = 11;
                    s = "";
                    j = 10;
                    break;

                case 10:
                    as1[i] = s1;
                    as1 = as;
                    i = 12;
                    s = "";
                    j = 11;
                    break;

                case 11:
                    as1[i] = s1;
                    as1 = as;
                    i = 13;
                    s = "";
                    j = 12;
                    break;

                case 12:
                    as1[i] = s1;
                    as1 = as;
                    i = 14;
                    s = "";
                    j = 13;
                    break;

                case 13:
                    as1[i] = s1;
                    as1 = as;
                    i = 15;
                    s = "";
                    j = 14;
                    break;

                case 14:
                    as1[i] = s1;
                    as1 = as;
                    i = 16;
                    s = "";
                    j = 15;
                    break;

                case 15:
                    as1[i] = s1;
                    as1 = as;
                    i = 17;
                    s = "";
                    j = 16;
                    break;

                case 16:
                    as1[i] = s1;
                    as1 = as;
                    i = 18;
                    s = "";
                    j = 17;
                    break;

                case 17:
                    as1[i] = s1;
                    as1 = as;
                    i = 19;
                    s = "";
                    j = 18;
                    break;

                case 18:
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

	
	/**
	 * Message texts indexed by the numbers used in the failures and debug output above. The field
	 * is private, so the stream subclass keeps its own separate table.
	 */
	private static final String messages[];
}
