/*
 * Builds and parses Kerberos GSS wrap tokens. Each token has a 16-byte block (token header plus
 * sequence block) followed either by ciphertext or by the data and a checksum. The type code
 * passed to the constructors selects the role: type 1 tokens are encoded by wrap(), type 2 tokens
 * are decoded by unwrap(), and unwrap() returns a new type 3 token whose data is read through
 * getPayload(). The privacy field comes from the flags byte when flags are given, otherwise from
 * the MessageProp, and both wrap() and decodeToken() branch on it. Debug and error texts come from
 * the messages table filled in the static initializer.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Represents a GSS wrap message token.
 */
class Krb5WrapToken3 extends MessageToken
{
   private Debug debug = new Debug();
   /**
    * Bytes handed to the data constructor: application data for a type 1 token, the received token
    * for a type 2 token.
    */
   private byte[] token;
   /**
    * Filled only for type 3 tokens, as its own copy of the data region, and returned as is by
    * getPayload().
    */
   private byte[] payload;
   /**
    * Region of token in use; every path of the data constructor leaves offset at 0.
    */
   private int offset, length;
   /**
    * Chooses between encrypting and checksumming in wrap(); decodeToken() overwrites it with the
    * value parsed from the received token.
    */
   private boolean privacy = false;

   /**
    * Size of tokenbuf in wrap(), and the length stripped from the end of decrypted data in
    * decodeToken().
    */
   static final int TOKEN_HEADER_LENGTH = 16;
   private static final int CHECKSUM_LENGTH = 16;
   
   /**
    * Constructor. Used to create a WRAP token.
    *
    * @param data Buffer containing the data to be transferred.
    * @param dataOffset The index in data to be the start
    *                   of the application data.
    * @param dataLen The length of the application data in data.
    * @param pProp Message properties for the token
    */  
   Krb5WrapToken3(
      int desiredTokenType,
      byte[] data, int dataOffset, int dataLen,
      MessageProp pProp,
      int seqNum,
      boolean initiator,
      EncryptionKey key,
      byte[] flags)
      throws GSSException
   {
      super(desiredTokenType, flags, pProp, seqNum, initiator, key);

      if (data == null)
         I18NException.throwGSSException(GSSException.FAILURE, 0,
               messages[34]);
      else if (dataOffset == 0 && (data.length-dataOffset) == dataLen) {
         token = data;
         offset = dataOffset;
         length = dataLen;
      }
      else if ((data.length-dataOffset) < dataLen) {
         // Too little data after the offset, e.g. length 10, offset 4, dataLen 8 gives 6 < 8,
         // fails with all three numbers.
         I18NException.throwGSSException(GSSException.FAILURE, 0,
                               messages[33],
                               new Integer[] {new Integer(data.length), 
                               new Integer(dataOffset),
                               new Integer(dataLen)});
      }
      else {    // (data.length-dataOffset) >= dataLen
         // Copy the app data to a buffer that starts at zero.
         token = new byte[dataLen];
         // E.g. length 10, offset 2, dataLen 5 copies data[2..6] into a new 5-byte array.
         System.arraycopy(data, dataOffset, token, 0, dataLen);
         offset = 0;
         length = dataLen;
      }

      if (desiredTokenType == 3)
      {
         payload = new byte[length];
         System.arraycopy(token, offset, payload, 0, length);
      }
      
      privacy = pProp.getPrivacy();
      
      if ( flags != null ) {
         this.flags = flags;
         // All bits of privacyFlags[0] must be set in the first flag byte; the result overrides
         // and is written into the caller's MessageProp object.
         if ( (flags[0] & privacyFlags[0]) == privacyFlags[0] ) {
            pProp.setPrivacy(true);
         }
         else {
            pProp.setPrivacy(false);
         }
      }
      privacy = pProp.getPrivacy();
   }

   /**
    * Same header and privacy setup as the data constructor, but token, payload, offset and length
    * are left unset.
    */
   protected Krb5WrapToken3(
      int desiredTokenType,
      byte[] flags,
      MessageProp pProp,
      int seqNum,
      boolean initiator,
      EncryptionKey key)
      throws GSSException
   {
      super(desiredTokenType, flags, pProp, seqNum, initiator, key);
      if ( flags != null ) {
         this.flags = flags;
         if ( (flags[0] & privacyFlags[0]) == privacyFlags[0] ) {
            pProp.setPrivacy(true);
         }
         else {
            pProp.setPrivacy(false);
         }
      }
      privacy = pProp.getPrivacy();
   }

   /**
    * Get the Application data carried by this token.
    */
   @Override
   byte[] getPayload()
      throws GSSException
   {
      if (tokenType == 3)
      {
         return payload;
      }
      else
      {
         // Any type other than 3 fails with the type number in the message.
         I18NException.throwGSSException(GSSException.FAILURE, 0,
                               messages[32],
                               new Integer[] {new Integer(tokenType)});
         return null;
      }
   }

   /**
    * Encode this token.
    *
    * @returns Encoded rep of this token.
    */
   @Override
   byte[] wrap()
      throws GSSException
   {
      // Only type 1 tokens can be encoded; others fail with their type number.
      if (tokenType != 1)
         I18NException.throwGSSException(GSSException.FAILURE, 0,
                               messages[1],
                               new Integer[] {new Integer(tokenType)});

      try
      {
         if (debug.on(6))
            {
                debug.out(6, messages[8]+length+messages[5]+offset+ messages[11]);
                debug.out(6, token);
            }
         ByteArrayOutputStream bos = new ByteArrayOutputStream();

         byte[] header = buildHeaderBytes();

         KerberosCryptoHelper helper = new KerberosCryptoHelper();
         byte[] sequenceBytes = helper.buildSequenceBlock(sequenceNumber, initiator, key);
         debug.out(10, messages[7]);
	 debug.out(10, sequenceBytes);
         // Header and sequence block must together fit in 16 bytes; otherwise arraycopy throws,
         // and the generic catch reports that as a failure.
         byte[] tokenbuf = new byte[TOKEN_HEADER_LENGTH];
         System.arraycopy(header, 0, tokenbuf, 0, header.length);
         System.arraycopy(sequenceBytes, 0, tokenbuf,
                          header.length, sequenceBytes.length);
         byte[] encrypted = null;
         byte[] checksum = null;
         // key usage number for sealing on this side
         int usage = initiator ?
            KG_USAGE_INITIATOR_SEAL :
            KG_USAGE_ACCEPTOR_SEAL;
         if(!privacy) {
            if (debug.on(6))
               debug.out(6,messages[4]);
            // The checksum covers tokenbuf and the data region using this side's sealing usage.
            checksum = makeChecksum(tokenbuf,
                                    token, offset, length,
                                    usage,
                         				  key);
            // Bytes 4 and 5 get the checksum length, big-endian, only after the checksum is made,
            // so it covers the earlier values there; a 12-byte checksum gives 0x00, 0x0C.
            tokenbuf[4] = (byte)(checksum.length>>>8);
            tokenbuf[5] = (byte)(checksum.length);
         }
         else {
            if (debug.on(6))
               debug.out(6,messages[0]);
            // Plaintext is the data followed by a copy of the 16-byte block, e.g. 100 data bytes
            // make 116 bytes before encryption.
            byte[] tempMsg = new byte[length+tokenbuf.length];
            System.arraycopy(token, offset, tempMsg, 0, length);
            System.arraycopy(tokenbuf, 0, tempMsg, length, tokenbuf.length);
            EncryptedData encryptedData =
               new EncryptedData(key, tempMsg, null, usage);
            encrypted = encryptedData.getBytes();
         }

         // Output is tokenbuf, then either the ciphertext or the data followed by its checksum.
         bos.write(tokenbuf);
         if (encrypted != null) {
            bos.write(encrypted);
         }
         else {
            bos.write(token);
            bos.write(checksum);
         }
         if (debug.on(6)) {
            debug.out(6, messages[9]);
            debug.out(6, tokenbuf);
            debug.out(6, messages[6]);
            debug.out(6, checksum);
            debug.out(6, messages[2]);
            debug.out(6, encrypted != null ?
                      encrypted : token);
            debug.out(6, messages[12] +
                      usage);
         }

         return bos.toByteArray();
      }
      catch(GSSException ex)
      {
         // Rethrown as is, so the generic handler below does not wrap it again.
         throw ex;
      }
      catch(KrbException kex)
      {
	 // The Kerberos return code is kept as the minor status.
	 I18NException.throwGSSException(GSSException.FAILURE, 
                                         kex.returnCode(),
			                 messages[3],
				         new String[] 
                                          {kex.toString()});
      }
      catch(Exception ex)
      {
	 I18NException.throwGSSException(GSSException.FAILURE, 0,
				       messages[13],
				       new String[] 
                                        {ex.toString()});
      }

      return null;
   }

   /**
    * Decode the token and return the decoded wrap token.
    *
    * @returns The decoded message token
    */
   @Override
   Krb5TokenBase unwrap()
      throws GSSException
   {
      // Only type 2 tokens can be decoded; token holds the received bytes.
      if (tokenType != 2)
         I18NException.throwGSSException(GSSException.FAILURE, 0,
                                       messages[31],
                                       new Integer[]
                                        {new Integer(tokenType)});
      if (debug.on(10))
         {
	    debug.out(10, messages[30]);
	    debug.out(10, token);
         }

      return decodeToken(token);
   } 

   protected Krb5TokenBase decodeToken(byte[] token)
      throws GSSException
   {
      try {

         // Splits the received bytes into flags, checksum header, sequence bytes, extra count and
         // body, which the steps below use.
         ParsedToken parsed = parseToken(token);

         debug.out(10, messages[20]);
         byte[] decrypted_token = null;
         byte[] flags = parsed.getFlags();

         byte[] buf;

         // key usage number of the peer's sealing side
         int usage = initiator ?
            KG_USAGE_ACCEPTOR_SEAL :
            KG_USAGE_INITIATOR_SEAL;
         buf = parsed.getBody();
         privacy = parsed.isPrivacy();
         if(!privacy) {
            if (debug.on(10))
               debug.out(10,messages[21]);
            byte[] token_buffer = buf;

            // Without privacy the last 12 body bytes are the received checksum, e.g. a 40-byte
            // body gives 28 data bytes; a body under 12 bytes makes a negative size, caught below
            // as a failure.
            byte[] data = new byte[token_buffer.length-12];
            System.arraycopy(token_buffer, 0, data, 0, data.length);
            buf = new byte[12];
            System.arraycopy(token_buffer, data.length, buf, 0, buf.length);
            // Recomputes the checksum with the peer's sealing usage for comparison with the
            // received one.
            byte[] checksum = makeChecksum(parsed.getChecksumHeader(),
               data,
               0, data.length,
               usage, key);
            if(debug.on(10))
               {
                  debug.out(10, messages[16] + Thread.currentThread().getName() + messages[15]);
                  debug.out(10, messages[19]);
                  debug.out(10, parsed.getChecksumHeader());
                  debug.out(10, messages[28]);
                  debug.out(10, data);
                  debug.out(10, messages[29]);
                  debug.out(10, checksum);
                  debug.out(10, messages[18] + offset + messages[24] + length);
                  debug.out(10, messages[22] + usage);
               }
            // The count from the header must match the computed checksum length before the bytes
            // are compared; either mismatch is BAD_MIC.
            if (parsed.getExtraCount() != checksum.length) {
               I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                       messages[26]);
            } else if (!Arrays.equals(checksum, buf)) {
                if (debug.on(10)) {
                    debug.out(10, messages[17]);
                    debug.out(10, buf);
                    debug.out(10, checksum);
                }
                I18NException.throwGSSException(GSSException.BAD_MIC, 0,
                        messages[27]);
            }
            // After a match only the data part goes on into the new token.
            buf = data;
         }
         else {
            Decryptor decryptor;
            decryptor = new Decryptor();
            // Decrypts with the raw key bytes and the peer's sealing usage.
            decryptor.decrypt(buf, key.getBytes(), null, usage);
            decrypted_token = decryptor.decryptedData(null);
            // strip the encrypted copy of the token header
            buf = new byte[decrypted_token.length - Krb5WrapToken3.TOKEN_HEADER_LENGTH];
            System.arraycopy(decrypted_token, 0, buf, 0, buf.length);
         }

         if (debug.on())
            debug.out(10, messages[23]);
       
         KerberosCryptoHelper helper = new KerberosCryptoHelper();
         // The sequence number is decoded with the key and the initiator flag.
         int seqNum = helper.decodeRawInt(parsed.getSequenceBytes(), initiator, key);
         MessageProp pProp = new MessageProp(privacy);
         // The flags passed here make the new token's privacy follow the received flags again, and
         // the data becomes its payload.
         return new Krb5WrapToken3(3,
                           buf, 0, buf.length,
                           pProp, seqNum, initiator, key, flags);
      }
      catch(GSSException ex)
      {
         throw ex;
      }
      catch(Exception ex)
      {
         // Any other failure, such as a bad length or a decryption error, becomes a general
         // failure with the exception text.
         I18NException.throwGSSException(GSSException.FAILURE, 0,
               messages[14],
               new String[]
                {ex.toString()});
        return null;
      }        
   }  

    // Message table; each entry is decoded with a rotating XOR mask.
    private static final String[] messages;

    static {
        // Entries are decoded once, when the class loads.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "",
        };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The mask depends on the character position mod 5, e.g. position 7 gives 7 % 5 =
                // 2 and mask 89, position 10 gives 0 and mask 7; applying the same XOR again
                // restores the input.
                switch (k % 5) {
                    case 0:
                        mask = 7;
                        break;
                    case 1:
                        mask = 15;
                        break;
                    case 2:
                        mask = 89;
                        break;
                    case 3:
                        mask = 120;
                        break;
                    default:
                        mask = 5;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            // Each decoded entry is interned.
            messages[n] = new String(chars).intern();
        }
    }
} // END OF CLASS - Krb5WrapToken3
