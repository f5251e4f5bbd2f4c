/*
 * Builds and checks Kerberos per-message wrap tokens for a GSS context. A type-1 instance holds
 * outgoing data, and wrap() emits a 16-byte header carrying an encrypted sequence block, followed
 * by either the data plus a checksum or one encrypted block. A type-2 instance holds a received
 * token; unwrap() parses it, verifies the checksum or decrypts, and returns a new type-3 instance
 * whose getPayload() yields the recovered message. Privacy comes from the flag bytes when they are
 * given, otherwise from the MessageProp; it is kept in a field that wrap reads and decryptToken
 * overwrites. Error and debug texts come from a table the static initializer builds once.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Adds the token bytes to the role, key and sequence number held by MessageToken; tokenType
 * decides which of wrap (1), unwrap (2) or getPayload (3) may run, and the others fail with a
 * GSSException.
 */
class Krb5Token3 extends MessageToken {
    private Debug debug = new Debug();
    /**
     * Either the caller's own array, when the data spans it from index 0 to the end, or a private
     * copy; in both branches of the first constructor offset ends up 0.
     */
    private byte[] tokenBytes;
    private int offset;
    private int length;
    /**
     * Filled only for type-3 tokens, as a copy separate from tokenBytes.
     */
    private byte[] payload;
    /**
     * True when the body is encrypted rather than checksummed; wrap reads it to choose the body
     * format.
     */
    private boolean privacy = false;
    /**
     * A 36-entry table, indices 0 to 35, that is filled once by the static initializer before any
     * instance exists.
     */
    private static final String[] MESSAGES;

    Krb5Token3(
        int type,
        byte[] data,
        int dataOffset,
        int dataLength,
        MessageProp prop,
        int sequenceNumber,
        boolean initiator,
        EncryptionKey key,
        byte[] flags) throws GSSException {
        super(type, flags, prop, sequenceNumber, initiator, key);

        // A null array fails at once with FAILURE instead of a NullPointerException in the length
        // checks below.
        if(data == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[15]);
        }

        // A copy is needed unless the slice is the whole array, e.g. data of 10 bytes with offset
        // 2 and length 8 is copied into a new 8-byte array.
        if(dataOffset != 0 ||
                data.length - dataOffset != dataLength) {
            // Rejects slices that run past the end: 10 bytes with offset 2 leave 8, so a length of
            // 9 throws and 8 passes.
            if(data.length - dataOffset < dataLength) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[16], new Integer[]{
                    new Integer(data.length), new Integer(dataOffset), new Integer(dataLength)});
            }

            byte[] copy = new byte[dataLength];
            System.arraycopy(data, dataOffset, copy, 0, dataLength);
            tokenBytes = copy;
            offset = 0;
        } else {
            // No copy here, so later changes to the caller's array show up in this token.
            tokenBytes = data;
            offset = dataOffset;
        }

        length = dataLength;

        // Type-3 tokens are unwrap results, and getPayload hands out this separate copy.
        if(type == 3) {
            payload = new byte[length];
            System.arraycopy(tokenBytes, offset, payload, 0, length);
        }

        // Given flags override the caller's MessageProp: the privacy bit of flags[0], masked with
        // privacyFlags[0], is written back into prop, so the caller sees the token's setting.
        if(flags != null) {
            this.flags = flags;
            if((flags[0] & privacyFlags[0]) == privacyFlags[0]) {
                prop.setPrivacy(true);
            } else {
                prop.setPrivacy(false);
            }
        }

        // Without flags, the privacy the caller set in prop is used unchanged.
        privacy = prop.getPrivacy();
    }

    /**
     * Leaves tokenBytes null and length 0 and repeats only the flag and privacy handling of the
     * other constructor.
     */
    protected Krb5Token3(
        int type,
        byte[] flags,
        MessageProp prop,
        int sequenceNumber,
        boolean initiator,
        EncryptionKey key) throws GSSException {
        super(type, flags, prop, sequenceNumber, initiator, key);

        if(flags != null) {
            this.flags = flags;
            if((flags[0] & privacyFlags[0]) == privacyFlags[0]) {
                prop.setPrivacy(true);
            } else {
                prop.setPrivacy(false);
            }
        }

        privacy = prop.getPrivacy();
    }

    @Override
    byte[] getPayload() throws GSSException {
        // Only type 3 has a payload; every other type fails with FAILURE and reports the type.
        if(tokenType == 3) {
            return payload;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[0], new Integer[]{
                new Integer(tokenType)});
            return null;
        }
    }

    @Override
    byte[] wrap() throws GSSException {
        // Only outgoing type-1 tokens may be wrapped.
        if(tokenType != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[12], new Integer[]{
                new Integer(tokenType)});
        }

        try {
            if(debug.on(6)) {
                debug.out(6, MESSAGES[14] + length + MESSAGES[9] + offset + MESSAGES[4]);
                debug.out(6, tokenBytes);
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] header = buildHeaderBytes();
            KerberosCryptoHelper helper = new KerberosCryptoHelper();
            // The sequence number is encoded with the session key and the sender's role, and
            // unwrap decodes it with the same role flag.
            byte[] sequenceBytes = helper.buildSequenceBlock(sequenceNumber, initiator, key);
            debug.out(10, MESSAGES[10]);
            debug.out(10, sequenceBytes);
            // Header and sequence block must fit in 16 bytes together, or arraycopy throws and the
            // generic catch reports FAILURE; any bytes they leave unfilled stay zero.
            byte[] tokenHeader = new byte[16];
            System.arraycopy(header, 0, tokenHeader, 0, header.length);
            System.arraycopy(sequenceBytes, 0, tokenHeader, header.length, sequenceBytes.length);
            // The sender seals with its own role's key usage, and the receiver in decryptToken
            // picks the matching usage for the peer.
            int usage = initiator?KG_USAGE_INITIATOR_SEAL:KG_USAGE_ACCEPTOR_SEAL;
            byte[] encrypted = null;
            byte[] checksumBytes = null;

            if(privacy) {
                if(debug.on(6)) {
                    debug.out(6, MESSAGES[7]);
                }

                // Encrypts the message followed by the 16-byte header, e.g. 5 data bytes give 21
                // plain bytes; decryptToken later drops the last 16 bytes to get the 5 back.
                byte[] plain = new byte[length + tokenHeader.length];
                System.arraycopy(tokenBytes, offset, plain, 0, length);
                System.arraycopy(tokenHeader, 0, plain, length, tokenHeader.length);
                EncryptedData encryptedData = new EncryptedData(key, plain, null, usage);
                encrypted = encryptedData.getBytes();
            } else {
                if(debug.on(6)) {
                    debug.out(6, MESSAGES[13]);
                }

                // The checksum covers the header as built, before bytes 4 and 5 are overwritten; a
                // 12-byte checksum is stored as 0x00, 0x0C.
                checksumBytes = makeChecksum(tokenHeader, tokenBytes, offset, length, usage, key);
                // Big-endian checksum length goes into header bytes 4 and 5
                tokenHeader[4] = (byte)(checksumBytes.length >>> 8);
                tokenHeader[5] = (byte)checksumBytes.length;
            }

            // Output is header, then either data and checksum or the encrypted block, the layout
            // parseToken is expected to split on receipt.
            outputStream.write(tokenHeader);
            if(encrypted == null) {
                outputStream.write(tokenBytes);
                outputStream.write(checksumBytes);
            } else {
                outputStream.write(encrypted);
            }

            if(debug.on(6)) {
                debug.out(6, MESSAGES[5]);
                debug.out(6, tokenHeader);
                debug.out(6, MESSAGES[6]);
                debug.out(6, checksumBytes);
                debug.out(6, MESSAGES[1]);
                debug.out(6, encrypted == null?tokenBytes:encrypted);
                debug.out(6, MESSAGES[11]);
                debug.out(6, MESSAGES[2] + usage);
            }

            return outputStream.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), MESSAGES[3], new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[8], new String[]{e.toString()});
        }

        return null;
    }

    @Override
    Krb5TokenBase unwrap() throws GSSException {
        // Only received type-2 tokens may be unwrapped.
        if(tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[35], new Integer[]{
                new Integer(tokenType)});
        }

        if(debug.on(10)) {
            debug.out(10, MESSAGES[34]);
            debug.out(10, tokenBytes);
        }

        return decryptToken(tokenBytes);
    }

    /**
     * Parses the whole token array, verifies or decrypts its body, and returns a type-3 token
     * holding the message, the decoded sequence number and the token's own flags.
     */
    protected Krb5TokenBase decryptToken(byte[] tokenBytes) throws GSSException {
        try {
            ParsedToken parsedToken = parseToken(tokenBytes);
            if(debug.on(10)) {
                debug.out(10, MESSAGES[30]);
            }

            byte[] flags = parsedToken.getFlags();
            byte[] body = parsedToken.getBody();
            // The token came from the peer, so the usage is the opposite role's: an initiator
            // checks acceptor-sealed data.
            int usage = initiator?KG_USAGE_ACCEPTOR_SEAL:KG_USAGE_INITIATOR_SEAL;
            byte[] message;
            byte[] tokenChecksum;
            // The privacy field is replaced by what the parsed token says, and the branch follows
            // it.
            if(!(privacy = parsedToken.isPrivacy())) {
                if(debug.on(10)) {
                    debug.out(10, MESSAGES[28]);
                }

                // The last 12 bytes of the body are the checksum, e.g. a 20-byte body gives 8
                // message bytes; a body under 12 bytes makes a negative array size, reported as
                // FAILURE by the generic catch.
                message = new byte[body.length - 12];
                System.arraycopy(body, 0, message, 0, message.length);
                tokenChecksum = new byte[12];
                System.arraycopy(body, message.length, tokenChecksum, 0, tokenChecksum.length);
                // Recomputes the checksum over the received header and message with the peer's
                // usage for comparison.
                byte[] checksum = makeChecksum(parsedToken.getChecksumHeader(), message, 0, message.length, usage, key);
                if(debug.on(10)) {
                    debug.out(10, MESSAGES[19] + Thread.currentThread().getName() + MESSAGES[33]);
                    debug.out(10, MESSAGES[31]);
                    debug.out(10, parsedToken.getChecksumHeader());
                    debug.out(10, MESSAGES[23]);
                    debug.out(10, message);
                    debug.out(10, MESSAGES[20]);
                    debug.out(10, checksum);
                    debug.out(10, MESSAGES[21] + offset + MESSAGES[17] + length);
                    debug.out(10, MESSAGES[25]);
                    debug.out(10, MESSAGES[18] + usage);
                }

                // The length in the header must equal the computed checksum length, or the token
                // fails with BAD_MIC before the bytes are compared.
                if(parsedToken.getExtraCount() != checksum.length) {
                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[22]);
                }

                // Any byte difference fails with BAD_MIC.
                if(!Arrays.equals(checksum, tokenChecksum)) {
                    if(debug.on(10)) {
                        debug.out(10, MESSAGES[24]);
                        debug.out(10, tokenChecksum);
                        debug.out(10, checksum);
                    }

                    I18NException.throwGSSException(GSSException.BAD_MIC, 0, MESSAGES[27]);
                }
            } else {
                if(debug.on(10)) {
                    debug.out(10, MESSAGES[29]);
                }

                com.ibm.security.krb5.internal.crypto.Decryptor decryptor = new com.ibm.security.krb5.internal.crypto.Decryptor();
                decryptor.decrypt(body, key.getBytes(), null, usage);
                byte[] decryptedData = decryptor.decryptedData(null);
                // The decrypted data ends with the 16-byte header that wrap appended, so that tail
                // is removed.
                message = new byte[decryptedData.length - 16];
                System.arraycopy(decryptedData, 0, message, 0, message.length);
            }

            if(debug.on()) {
                debug.out(10, MESSAGES[32]);
            }

            KerberosCryptoHelper helper = new KerberosCryptoHelper();
            // Decoded with the same role flag wrap used to encode, so both sides agree on the
            // number.
            int sequenceNumber = helper.decodeRawInt(parsedToken.getSequenceBytes(), initiator, key);
            MessageProp prop = new MessageProp(privacy);
            // The parsed flags go to the new token, whose constructor sets privacy in prop from
            // them again.
            return new Krb5Token3(3, message, 0, message.length, prop, sequenceNumber, initiator, key, flags);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, MESSAGES[26], new String[]{e.toString()});
            return null;
        }
    }

    // Decodes the message table; each entry is XORed with a five-character key.
    static {
        // sarr2 always refers to sarr; each pass stores one entry through it.
        String[] sarr = new String[36];
        String[] sarr2 = sarr;
        // Starting at -1 sends the first pass to the default branch, which fills slot 0.
        int tag = -1;
        String str2 = "";
        decode:
        while(true) {
            int tag2 = tag;
            char[] charArray = str2.toCharArray();
            int charArrayLength = charArray.length;

            char[] arrayOfChar;
            // The key position restarts at 0 for each entry because i3 starts again on every pass.
            for(int i3 = 0; charArrayLength > i3; ++i3) {
                arrayOfChar = charArray;
                int x = i3;
                char tmpch = charArray[i3];
                int tmp;
                switch(i3 % 5) {
                case 0:
                    tmp = 108;
                    break;
                case 1:
                    tmp = 97;
                    break;
                case 2:
                    tmp = 94;
                    break;
                case 3:
                    tmp = 43;
                    break;
                default:
                    tmp = 86;
                }

                arrayOfChar[x] = (char)(tmpch ^ tmp);
            }

            String str1 = (new String(charArray)).intern();
            // Each case stores the string for the slot after the previous one and sets tag for the
            // next pass, so slots 0 to 35 are filled in order.
            switch(tag2) {
            case 0:
                sarr2[1] = str1;
                sarr2 = sarr;
                tag = 1;
                str2 = "";
                break;
            case 1:
                sarr2[2] = str1;
                sarr2 = sarr;
                tag = 2;
                str2 = "";
                break;
            case 2:
                sarr2[3] = str1;
                sarr2 = sarr;
                tag = 3;
                str2 = "";
                break;
            case 3:
                sarr2[4] = str1;
                sarr2 = sarr;
                tag = 4;
                str2 = "";
                break;
            case 4:
                sarr2[5] = str1;
                sarr2 = sarr;
                tag = 5;
                str2 = "";
                break;
            case 5:
                sarr2[6] = str1;
                sarr2 = sarr;
                tag = 6;
                str2 = "";
                break;
            case 6:
                sarr2[7] = str1;
                sarr2 = sarr;
                tag = 7;
                str2 = "";
                break;
            case 7:
                sarr2[8] = str1;
                sarr2 = sarr;
                tag = 8;
                str2 = "";
                break;
            case 8:
                sarr2[9] = str1;
                sarr2 = sarr;
                tag = 9;
                str2 = "";
                break;
            case 9:
                sarr2[10] = str1;
                sarr2 = sarr;
                tag = 10;
                str2 = "";
                break;
            case 10:
                sarr2[11] = str1;
                sarr2 = sarr;
                tag = 11;
                str2 = "";
                break;
            case 11:
                sarr2[12] = str1;
                sarr2 = sarr;
                tag = 12;
                str2 = "";
                break;
            case 12:
                sarr2[13] = str1;
                sarr2 = sarr;
                tag = 13;
                str2 = "";
                break;
            case 13:
                sarr2[14] = str1;
                sarr2 = sarr;
                tag = 14;
                str2 = "";
                break;
            case 14:
                sarr2[15] = str1;
                sarr2 = sarr;
                tag = 15;
                str2 = "";
                break;
            case 15:
                sarr2[16] = str1;
                sarr2 = sarr;
                tag = 16;
                str2 = "";
                break;
            case 16:
                sarr2[17] = str1;
                sarr2 = sarr;
                tag = 17;
                str2 = "";
                break;
            case 17:
                sarr2[18] = str1;
                sarr2 = sarr;
                tag = 18;
                str2 = "";
                break;
            case 18:
                sarr2[19] = str1;
                sarr2 = sarr;
                tag = 19;
                str2 = "";
                break;
            case 19:
                sarr2[20] = str1;
                sarr2 = sarr;
                tag = 20;
                str2 = "";
                break;
            case 20:
                sarr2[21] = str1;
                sarr2 = sarr;
                tag = 21;
                str2 = "";
                break;
            case 21:
                sarr2[22] = str1;
                sarr2 = sarr;
                tag = 22;
                str2 = "";
                break;
            case 22:
                sarr2[23] = str1;
                sarr2 = sarr;
                tag = 23;
                str2 = "";
                break;
            case 23:
                sarr2[24] = str1;
                sarr2 = sarr;
                tag = 24;
                str2 = "";
                break;
            case 24:
                sarr2[25] = str1;
                sarr2 = sarr;
                tag = 25;
                str2 = "";
                break;
            case 25:
                sarr2[26] = str1;
                sarr2 = sarr;
                tag = 26;
                str2 = "";
                break;
            case 26:
                sarr2[27] = str1;
                sarr2 = sarr;
                tag = 27;
                str2 = "";
                break;
            case 27:
                sarr2[28] = str1;
                sarr2 = sarr;
                tag = 28;
                str2 = "";
                break;
            case 28:
                sarr2[29] = str1;
                sarr2 = sarr;
                tag = 29;
                str2 = "";
                break;
            case 29:
                sarr2[30] = str1;
                sarr2 = sarr;
                tag = 30;
                str2 = "";
                break;
            case 30:
                sarr2[31] = str1;
                sarr2 = sarr;
                tag = 31;
                str2 = "";
                break;
            case 31:
                sarr2[32] = str1;
                sarr2 = sarr;
                tag = 32;
                str2 = "";
                break;
            case 32:
                sarr2[33] = str1;
                sarr2 = sarr;
                tag = 33;
                str2 = "";
                break;
            case 33:
                sarr2[34] = str1;
                sarr2 = sarr;
                tag = 34;
                str2 = "";
                break;
            case 34:
                // The pass with tag 34 fills the last slot, 35, and leaves the labeled loop.
                sarr2[35] = str1;
                break decode;
            default:
                sarr2[0] = str1;
                sarr2 = sarr;
                tag = 0;
                str2 = "";
            }
        }
        // Published only after all 36 slots are set.
        MESSAGES = sarr;
    }
}
