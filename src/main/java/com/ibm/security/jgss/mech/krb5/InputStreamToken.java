package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Krb5 token which can be produced from a stream of bytes.
 */
class InputStreamToken extends Krb5Token3 {

  private InputStream input_stream = null;

  /** Krb5 token that has a stream as its message part */
  protected InputStreamToken (int tokenType, byte[] flags,
                              InputStream in, MessageProp mProp, int sequenceNumber,
                              boolean initiator, EncryptionKey key)
  throws GSSException {
    // delegate this part to Krb5Token3
    super(tokenType, flags, mProp, sequenceNumber, initiator, key);
    if (in != null) input_stream = in;
    else {
      // error
      I18NException.throwGSSException
        (GSSException.FAILURE, 0,
         t_messages[2]);
    }
  }

  /**
   * Unwraps the Krb5 token
   */
  @Override
  Krb5TokenBase unwrap ()
  throws GSSException  {
    // check context state
    if (tokenType != 2) {
      Integer[] p = new Integer[]{new Integer(tokenType)};
      I18NException.throwGSSException
        (GSSException.FAILURE, 0,
         t_messages[0], p);
    }
    byte[] message = null;
    try {
      message = input_stream.readAllBytes();
    } catch (IOException e) {
      I18NException.throwGSSException
        (GSSException.FAILURE, 0,
         t_messages[1]);
    }
    // now unwrap and return
    return decryptToken(message);
  }

  /** Table of message strings */
  private static final String[] t_messages;

  static {
    String[] table = { "", "", "" };
    // each entry is stored XOR-ed with a five character key
    for (int n = 0; n < table.length; n++) {
      char[] chars = table[n].toCharArray();
      int i = 0;
      while (i < chars.length) {
        int c = chars[i];
        switch (i % 5) {
          case 0:
            c ^= 0x72;
            break;
          case 1:
            c ^= 0x3D;
            break;
          case 2:
            c ^= 0x26;
            break;
          case 3:
            c ^= 0x78;
            break;
          default:
            c ^= 0x14;
        }
        chars[i] = (char) c;
        i++;
      }
      table[n] = new String(chars).intern();
    }
    t_messages = table;
  }
}
