/*
 * Tests per-message tokens end to end. The sender (mode 1, initiator flag true) builds a token
 * over DATA and the receiver (mode 2, flag false) parses it, then the data, sequence number and
 * failure codes are checked. It covers MIC tokens through WrapToken and WrapToken3; wrap and plain
 * tokens through Krb5WrapToken3, Krb5Token3 and InputStreamToken; and the RC4 classes. Input comes
 * from byte arrays and from framed and unframed streams, and single bits are flipped to test
 * rejection.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Per-message tokens; the sender is the initiator, the receiver the acceptor. */
class PerMessageTokenTest {
    private static final byte[] DATA = "per-message token data".getBytes(StandardCharsets.US_ASCII);

    /**
     * Fills the key with i*7+3 truncated to a byte (3, 10, 17, ...), so every run uses the same
     * key.
     */
    private static EncryptionKey key(int etype, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * 7 + 3);
        return new EncryptionKey(etype, bytes);
    }

    /**
     * Flips the low bit of one byte in a copy, leaving the input intact.
     */
    private static byte[] changed(byte[] bytes, int index) {
        byte[] copy = bytes.clone();
        copy[index] ^= 1;
        return copy;
    }

    private static void fails(int major, Executable run) {
        assertEquals(major, assertThrows(GSSException.class, run).getMajor());
    }

    private static byte[] framed(byte[] body) throws GSSException {
        return new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, body).asn1Encode();
    }

    @Test
    void micTokenRoundTrip() throws Exception {
        EncryptionKey key = key(17, 16);
        byte[] token = WrapToken.fromBytes(1, DATA, 0, DATA.length, new MessageProp(false), 5, true, key).toBytes();
        WrapToken got = (WrapToken) WrapToken.fromBytes(2, token, 0, token.length, new MessageProp(false), 0, false, key).parse();
        // process checks the MIC against the message bytes; a single flipped bit in the data gives
        // BAD_MIC.
        got.process(DATA, 0, DATA.length);
        fails(GSSException.BAD_MIC, () -> got.process(changed(DATA, 3), 0, DATA.length));
        WrapToken fromStream = (WrapToken) WrapToken.fromStream(2, new ByteArrayInputStream(token), new MessageProp(false), 0, false, key).parse();
        fromStream.process(DATA, 0, DATA.length);
        fails(GSSException.BAD_MIC, () -> fromStream.process(changed(DATA, 0), 0, DATA.length));
        // the receiver must hold the opposite initiator flag
        assertThrows(GSSException.class, () -> WrapToken.fromBytes(2, token, 0, token.length, new MessageProp(false), 0, true, key).parse());
        // QOP 3 is refused with BAD_QOP while the token is being created.
        fails(GSSException.BAD_QOP, () -> WrapToken.fromBytes(1, DATA, 0, DATA.length, new MessageProp(3, false), 5, true, key));
        // A parsed token cannot be serialized again: toBytes reports UNAVAILABLE.
        fails(GSSException.UNAVAILABLE, () -> got.toBytes());
    }

    private static void aesMic(int etype, int length) throws Exception {
        EncryptionKey key = key(etype, length);
        WrapToken3 sender = WrapToken3.createToken(1, DATA, 0, DATA.length, new MessageProp(false), 9, true, key, null);
        byte[] token = sender.toBytes();
        // 16 header bytes plus a 12-byte checksum, the truncated HMAC-SHA1 of the RFC 4121 AES
        // types; both etypes give this size.
        assertEquals(16 + 12, token.length);
        WrapToken3 got = (WrapToken3) WrapToken3.createToken(2, token, 0, token.length, new MessageProp(false), 0, false, key, null).parse();
        got.updateData(DATA, 0, DATA.length);
        // finish gives back bytes equal to the sender's token once the data has been verified.
        assertArrayEquals(token, got.finish());
        assertEquals(9, got.getSequenceNumber());
        fails(GSSException.BAD_MIC, () -> got.updateData(changed(DATA, 5), 0, DATA.length));
        // This time the token is wrapped in the GSS header first, and the stream reader removes
        // it.
        WrapToken3 fromStream = (WrapToken3) WrapToken3.createStreamToken(2, new ByteArrayInputStream(framed(token)), new MessageProp(false), 0, false, key, null).parse();
        fromStream.updateData(DATA, 0, DATA.length);
        assertEquals(9, fromStream.getSequenceNumber());
        fails(GSSException.BAD_MIC, () -> fromStream.updateData(changed(DATA, 1), 0, DATA.length));
        // same flag on both sides: the key usages do not pair up
        WrapToken3 wrongSide = (WrapToken3) WrapToken3.createToken(2, token, 0, token.length, new MessageProp(false), 0, true, key, null).parse();
        fails(GSSException.BAD_MIC, () -> wrongSide.updateData(DATA, 0, DATA.length));
    }

    @Test
    void aesMicTokens() throws Exception {
        aesMic(18, 32);
        aesMic(17, 16);
        // With QOP 1, keys of etype 16 and 23 are refused with BAD_QOP, both when building and
        // when reading from a stream.
        fails(GSSException.BAD_QOP, () -> WrapToken3.createToken(1, DATA, 0, DATA.length, new MessageProp(false), 1, true, key(16, 24), null));
        fails(GSSException.BAD_QOP, () -> WrapToken3.createStreamToken(2, new ByteArrayInputStream(DATA), new MessageProp(false), 1, true, key(23, 16), null));
    }

    @Test
    void aesWrapTokens() throws Exception {
        EncryptionKey key = key(18, 32);
        for (boolean privacy : new boolean[] {true, false}) {
            byte[] token = new Krb5WrapToken3(1, DATA, 0, DATA.length, new MessageProp(privacy), 7, true, key, null).toBytes();
            // Without privacy the data sits in clear right after the 16-byte header; with privacy
            // those bytes differ from DATA.
            assertEquals(!privacy, Arrays.equals(Arrays.copyOfRange(token, 16, 16 + DATA.length), DATA));
            MessageToken got = (MessageToken) new Krb5WrapToken3(2, token, 0, token.length, new MessageProp(false), 0, false, key, null).parse();
            assertArrayEquals(DATA, got.getPayload());
            assertEquals(7, got.sequenceNumber);
            // Byte 20 lies after the header; flipping it makes parse fail both with and without
            // privacy.
            assertThrows(GSSException.class, () -> new Krb5WrapToken3(2, changed(token, 20), 0, token.length, new MessageProp(false), 0, false, key, null).parse());

            byte[] token3 = new Krb5Token3(1, DATA, 0, DATA.length, new MessageProp(privacy), 7, true, key, null).toBytes();
            MessageToken got3 = (MessageToken) new Krb5Token3(2, token3, 0, token3.length, new MessageProp(false), 0, false, key, null).parse();
            assertArrayEquals(DATA, got3.getPayload());
            assertEquals(7, got3.sequenceNumber);
            assertThrows(GSSException.class, () -> new Krb5Token3(2, changed(token3, token3.length - 1), 0, token3.length, new MessageProp(false), 0, false, key, null).parse());
            // A receiver that also has the initiator flag set rejects the token.
            assertThrows(GSSException.class, () -> new Krb5Token3(2, token3, 0, token3.length, new MessageProp(false), 0, true, key, null).parse());

            MessageToken fromStream = (MessageToken) new InputStreamToken(2, null, new ByteArrayInputStream(token3), new MessageProp(false), 0, false, key).parse();
            assertArrayEquals(DATA, fromStream.getPayload());
            // a stream whose bytes come in two reads
            SequenceInputStream inPieces = new SequenceInputStream(new ByteArrayInputStream(token3, 0, 16), new ByteArrayInputStream(token3, 16, token3.length - 16));
            assertArrayEquals(DATA, ((MessageToken) new InputStreamToken(2, null, inPieces, new MessageProp(false), 0, false, key).parse()).getPayload());
        }
        // Raw DATA parsed as a token gives DEFECTIVE_TOKEN, and a null key fails with FAILURE as
        // soon as the sender is constructed.
        fails(GSSException.DEFECTIVE_TOKEN, () -> new Krb5Token3(2, DATA, 0, DATA.length, new MessageProp(false), 0, false, key, null).parse());
        fails(GSSException.FAILURE, () -> new Krb5WrapToken3(1, DATA, 0, DATA.length, new MessageProp(false), 0, true, null, null));
    }

    @Test
    void rc4TokensEndInGSSException() throws Exception {
        EncryptionKey key = key(23, 16);
        WrapToken sender = WrapToken.fromBytes(1, DATA, 0, DATA.length, new MessageProp(true), 1, true, key);
        // Etype 23 makes the factory return Krb5WrapToken2, and the stream factory below returns
        // Krb5WrapTokenStream; building or parsing either one throws GSSException.
        assertInstanceOf(Krb5WrapToken2.class, sender);
        assertThrows(GSSException.class, sender::toBytes);
        byte[] body = new byte[40];
        // The first eight body bytes are an RFC 4757 wrap header: TOK_ID 02 01, SGN_ALG 11 00,
        // SEAL_ALG 10 00 and filler FF FF, followed by 32 zero bytes.
        System.arraycopy(new byte[] {2, 1, 0x11, 0, 0x10, 0, -1, -1}, 0, body, 0, 8);
        byte[] token = framed(body);
        assertThrows(GSSException.class, () -> WrapToken.fromBytes(2, token, 0, token.length, new MessageProp(false), 0, false, key).parse());
        WrapToken streamed = WrapToken.fromStream(2, new ByteArrayInputStream(token), new MessageProp(false), 0, false, key);
        assertInstanceOf(Krb5WrapTokenStream.class, streamed);
        assertThrows(GSSException.class, streamed::parse);
        // TOK_ID byte 9 is not a known token id, so parse reports DEFECTIVE_TOKEN.
        body[0] = 9;
        fails(GSSException.DEFECTIVE_TOKEN, () -> WrapToken.fromBytes(2, framed(body), 0, token.length, new MessageProp(false), 0, false, key).parse());
    }
}
