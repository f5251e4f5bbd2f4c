/*
 * Round-trips SPNEGO structures through DER: a MechTypeList of three OID strings and a
 * TargNegToken with all four fields set. It also checks that bad input is refused.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.Test;

import com.ibm.security.util.DerInputStream;

class SpnegoTokenTest {

    @Test
    void mechTypeListRoundTrip() throws Exception {
        MechTypeList list = new MechTypeList(new String[] { "1.2.840.113554.1.2.2", "1.2.840.48018.1.2.2", "1.3.6.1.4.1.311.2.2.10" });
        MechTypeList back = new MechTypeList(new DerInputStream(list.encode()));
        assertArrayEquals(list.getMechTypes(), back.getMechTypes());
        // An empty list and a string that is not an OID are both refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new Oid[0]));
        assertThrows(IllegalArgumentException.class, () -> new MechTypeList(new String[] { "not an oid" }));
    }

    @Test
    void targNegTokenRoundTrip() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        TargNegToken token = new TargNegToken(TargNegToken.accept_incomplete, krb5, new byte[] { 1, 2, 3 }, new byte[] { 9 });
        TargNegToken back = new TargNegToken(new DerInputStream(token.encode()));
        // getNegState returns an Integer, so the int constant is boxed for the comparison.
        assertEquals(Integer.valueOf(TargNegToken.accept_incomplete), back.getNegState());
        assertEquals(krb5, back.getMechType());
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.getResponseToken());
        assertArrayEquals(new byte[] { 9 }, back.getMechListMIC());
    }

    @Test
    void unknownFieldTagIsAnIOException() {
        // SEQUENCE { [5] { OCTET STRING 01 } }
        byte[] bad = { 0x30, 0x05, (byte) 0xA5, 0x03, 0x04, 0x01, 0x01 };
        // Tag [5] lies outside the token's [0] to [3] fields, so decoding throws instead of
        // skipping it.
        assertThrows(IOException.class, () -> new TargNegToken(new DerInputStream(bad)));
    }
}
