/*
 * Builds and checks wrap tokens protected with the ArcFour helpers: an HMAC checksum, an encrypted
 * sequence number and an optionally encrypted body. The super-class mode selects the role:
 * encodeToken needs mode 1, decodeToken needs mode 2, and getPayload needs mode 3. Mode 3 is the
 * mode of the token that parseToken returns once a received token checks out. On encode, the
 * checksum is computed first because both the sequence-number encryption and the output layout use
 * it. On decode, the body is recovered first and the checksum is then recomputed over prefix,
 * header and recovered plaintext.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ArcFourCrypto;
import com.ibm.security.krb5.internal.crypto.RandomBytes;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends Krb5Token2 {
   private byte[] data;
   private int offset;
   private int length;
   private byte[] payload;
   private Debug debug = new Debug();
   private static final byte wrapFlag = 1;
   private static final int version = 1;
   /**
    * Size of the checksum field; hmac truncates longer results to this and rejects shorter ones.
    */
   private static final int checksumLength = 8;
   /**
    * 0xF0, XORed into every key byte by deriveCryptKey before the body key is derived.
    */
   private static final byte xorMask = -16;
   /**
    * Usage bytes for usage 13, placed in front of the header in every checksummed block, both when
    * sending and when verifying.
    */
   private static final byte[] prefix = ArcFourCrypto.usageBytes(13);
   private static final String[] strings = new String[]{decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

   // XOR-decodes an obfuscated literal with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 60;
               break;
            case 1:
               mask = 59;
               break;
            case 2:
               mask = 75;
               break;
            case 3:
               mask = 56;
               break;
            default:
               mask = 105;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      return new String(chars).intern();
   }

   /**
    * A null buffer fails at once. A range that runs past the end of the buffer fails with its
    * three numbers.
    */
   protected Krb5WrapToken2(int mode, byte[] buffer, int bufferOffset, int bufferLength, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, Krb5Context context) throws GSSException {
      super(mode, prop, sequenceNumber, initiator, key, context);
      if (buffer == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16]);
      }

      this.data = buffer;
      this.offset = bufferOffset;
      this.length = bufferLength;
      // copy the slice unless the buffer holds exactly the token bytes
      if (bufferOffset != 0 || buffer.length - bufferOffset != bufferLength) {
         if (buffer.length - bufferOffset < bufferLength) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[15], new Integer[]{new Integer(buffer.length), new Integer(bufferOffset), new Integer(bufferLength)});
         }

         byte[] copy = new byte[bufferLength];
         System.arraycopy(buffer, bufferOffset, copy, 0, bufferLength);
         this.data = copy;
         this.offset = 0;
      }

      // In mode 3 a second copy is kept, so the array returned by getPayload is separate from
      // data.
      if (mode == 3) {
         this.payload = new byte[this.length];
         System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
      }

   }

   protected Krb5WrapToken2(int mode, MessageProp prop, int sequenceNumber, boolean initiator, EncryptionKey key, Krb5Context context) throws GSSException {
      super(mode, prop, sequenceNumber, initiator, key, context);
   }

   @Override
   byte[] getPayload() throws GSSException {
      if (super.mode == 3) {
         return this.payload;
      } else {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[9], new Integer[]{new Integer(super.mode)});
         return null;
      }
   }

   @Override
   byte[] encodeToken() throws GSSException {
      if (super.mode != 1) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[]{new Integer(super.mode)});
         return null;
      }

      try {
         if (this.debug.on(6)) {
            this.debug.out(6, strings[0] + this.length + strings[4] + this.offset + strings[5]);
            this.debug.out(6, this.data);
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] header = this.buildHeader();
         // prefix | header | 8-byte confounder | data | 0x01
         byte[] plain = new byte[prefix.length + header.length + 8 + this.data.length + 1];
         System.arraycopy(prefix, 0, plain, 0, prefix.length);
         int pos = prefix.length;
         System.arraycopy(header, 0, plain, pos, header.length);
         pos += header.length;
         System.arraycopy(RandomBytes.generate(8), 0, plain, pos, 8);
         pos += 8;
         System.arraycopy(this.data, this.offset, plain, pos, this.length);
         plain[pos + this.length] = 1;
         // The checksum is computed before encryption; SequenceNumberCodec then uses it to encrypt
         // the sequence number.
         byte[] checksum = this.hmac(super.key, plain);
         byte[] encryptedSeq = (new SequenceNumberCodec(super.initiator, checksum, super.key)).encryptSequenceNumber(super.sequenceNumber);
         // The body key is derived from the big-endian plain sequence number by default. In 2478
         // behaviour it is derived from the encrypted sequence bytes instead; parseToken makes the
         // same choice.
         boolean useSeqNumber = !GSSUtil.is2478Behavior();
         byte[] body;
         if (useSeqNumber) {
            byte[] seqBytes = new byte[4];
            Krb5TokenBase.writeIntBE(super.sequenceNumber, seqBytes);
            body = this.encryptBody(super.key, seqBytes, plain, super.messageProp.getPrivacy());
         } else {
            body = this.encryptBody(super.key, encryptedSeq, plain, super.messageProp.getPrivacy());
         }

         // encryptBody drops the first 12 bytes, so this check only passes when prefix plus header
         // total exactly 12 bytes. Example: 5 data bytes must give a 14-byte body.
         int expectedLength = 8 + this.data.length + 1;
         if (body.length != expectedLength) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[3], new Integer[]{new Integer(body.length), new Integer(expectedLength)});
         }

         out.write(header);
         out.write(encryptedSeq);
         out.write(checksum);
         out.write(body);
         return this.wrapWithHeader(out.toByteArray());
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2], new String[]{e.toString()});
         return null;
      }
   }

   @Override
   Krb5TokenBase decodeToken() throws GSSException {
      if (super.mode != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12], new Integer[]{new Integer(super.mode)});
      }

      if (this.debug.on(10)) {
         this.debug.out(10, strings[13] + this.length + strings[14] + this.offset + strings[11]);
         this.debug.out(10, this.data);
      }

      byte[] token = this.extractMechToken(this.data, this.offset, this.length);
      return this.parseToken(token);
   }

   protected Krb5TokenBase parseToken(byte[] token) throws GSSException {
      try {
         Krb5ParsedToken parsed = this.parseRaw(token);
         // The sequence number is recovered with the received checksum, before that checksum has
         // been verified.
         int seqNumber = (new SequenceNumberCodec(super.initiator, parsed.checksum(), super.key)).parseSequenceNumber(parsed.sequenceBytes());
         boolean privacy = true;
         byte[] plain = null;
         int tokenType = parsed.tokenType();
         // Type 7 carries an encrypted body and type 9 carries plaintext with privacy off. Any
         // other type is rejected as BAD_QOP.
         if (tokenType == 7) {
            boolean useSeqNumber = !GSSUtil.is2478Behavior();
            if (useSeqNumber) {
               byte[] seqBytes = new byte[4];
               Krb5TokenBase.writeIntBE(seqNumber, seqBytes);
               plain = this.decryptBody(super.key, seqBytes, parsed.payload());
            } else {
               plain = this.decryptBody(super.key, parsed.sequenceBytes(), parsed.payload());
            }
         } else if (tokenType == 9) {
            privacy = false;
            plain = parsed.payload();
         } else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[8], new Integer[]{new Integer(tokenType)});
         }

         // strip the 8-byte confounder and the trailing pad byte
         byte[] message = new byte[plain.length - 8 - 1];
         System.arraycopy(plain, 8, message, 0, message.length);
         byte[] header = parsed.header();
         byte[] checked = new byte[prefix.length + header.length + plain.length];
         System.arraycopy(prefix, 0, checked, 0, prefix.length);
         int pos = prefix.length;
         System.arraycopy(header, 0, checked, pos, header.length);
         pos += header.length;
         System.arraycopy(plain, 0, checked, pos, plain.length);
         // The checksum covers the full recovered plaintext, confounder and pad byte included,
         // just as encodeToken computed it.
         byte[] expected = this.hmac(super.key, checked);
         if (!Arrays.equals(expected, parsed.checksum())) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[7]);
         }

         MessageProp prop = new MessageProp(false);
         prop.setPrivacy(privacy);
         // The result is a mode-3 token holding the message, with the recovered sequence number
         // and the privacy flag that matches the token type.
         return new Krb5WrapToken2(3, message, 0, message.length, prop, seqNumber, super.initiator, super.key, contextFor(tokenType, super.key));
      } catch (GSSException e) {
         throw e;
      } catch (Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[6], new String[]{e.toString()});
         return null;
      }
   }

   /**
    * The first 12 bytes of plain (prefix and header) are not sent in the body. Without privacy,
    * the remaining confounder, data and pad go out unencrypted.
    */
   private byte[] encryptBody(EncryptionKey key, byte[] seqBytes, byte[] plain, boolean privacy) throws Exception {
      byte[] body = new byte[plain.length - 12];
      System.arraycopy(plain, 12, body, 0, body.length);
      if (!privacy) {
         return body;
      } else {
         byte[] cryptKey = this.deriveCryptKey(key, seqBytes);
         return ArcFourCrypto.crypt(cryptKey, body, 0, body.length, true);
      }
   }

   private byte[] decryptBody(EncryptionKey key, byte[] seqBytes, byte[] body) throws Exception {
      byte[] cryptKey = this.deriveCryptKey(key, seqBytes);
      byte[] plain = ArcFourCrypto.crypt(cryptKey, body, 0, body.length, false);
      // 8 confounder bytes plus 1 pad byte: the least that parseToken can strip.
      int minLength = 9;
      if (plain.length < minLength) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10], new Integer[]{new Integer(plain.length), new Integer(minLength)});
      }

      return plain;
   }

   /**
    * Every key byte is XORed with 0xF0, for example 0x12 becomes 0xE2. The masked key is then
    * passed to KeyDerivation together with the sequence bytes.
    */
   private byte[] deriveCryptKey(EncryptionKey key, byte[] seqBytes) throws Exception {
      byte[] keyBytes = key.getBytes();
      byte[] masked = new byte[keyBytes.length];

      for (int i = 0; i < keyBytes.length; ++i) {
         masked[i] = (byte)((keyBytes[i] ^ xorMask) & 255);
      }

      EncryptionKey maskedKey = new EncryptionKey(masked, key.getKeyType(), key.getKeyVersionNumber());
      return (new KeyDerivation(maskedKey, seqBytes, 0)).derive();
   }

   /**
    * The input is first reduced with the digest named by strings[18]. The key is HMACed with
    * SIGNATURE_CONSTANT to give a signing key, and that key HMACs the digest.
    */
   private byte[] hmac(EncryptionKey key, byte[] input) throws Exception {
      MessageDigest digest = MessageDigest.getInstance(strings[18]);
      input = digest.digest(input);
      Mac mac = Mac.getInstance(strings[19]);
      byte[] result = ArcFourCrypto.hmac(mac, key.getBytes(), ArcFourCrypto.SIGNATURE_CONSTANT);
      result = ArcFourCrypto.hmac(mac, result, input);
      if (result.length > checksumLength) {
         byte[] truncated = new byte[checksumLength];
         System.arraycopy(result, 0, truncated, 0, checksumLength);
         result = truncated;
      } else if (result.length != checksumLength) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[17], new Integer[]{new Integer(result.length), new Integer(checksumLength)});
      }

      return result;
   }
}
