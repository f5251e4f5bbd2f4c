/*
 * Reads a wrap token from an InputStream instead of a byte array, then checks it with the
 * inherited parseToken. The constructor keeps the stream and takes no buffer, so the byte-array
 * fields of the super-class stay unset. decodeToken reads the whole token from the stream and,
 * like the byte-array form, runs only in mode 2. A null stream is rejected when the object is
 * built.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapTokenStream extends Krb5WrapToken2 {
   private InputStream stream;
   private static final String[] strings = new String[]{decode(""), decode("")};

   // XOR-decodes an obfuscated literal with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 11;
               break;
            case 1:
               mask = 92;
               break;
            case 2:
               mask = 30;
               break;
            case 3:
               mask = 30;
               break;
            default:
               mask = 39;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   protected Krb5WrapTokenStream(int mode, InputStream input, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, Krb5Context context) throws GSSException {
      super(mode, prop, sequenceNumber, initiator, key, context);
      if (input != null) {
         this.stream = input;
      } else {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
      }

   }

   @Override
   Krb5TokenBase decodeToken() throws GSSException {
      if (super.mode != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[]{new Integer(super.mode)});
      }

      // Consumes the token from the stream, so each stream yields one decode.
      byte[] token = readMechToken(this.stream);
      return this.parseToken(token);
   }
}
