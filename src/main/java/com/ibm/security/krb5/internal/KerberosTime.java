package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

/**
 * KerberosTime ::= GeneralizedTime (YYYYMMDDHHMMSSZ), with the microseconds
 * of the second kept for the cusec/susec fields.
 */
public class KerberosTime {
    private final long millis;
    private final int micros;

    /** Now. */
    public KerberosTime() {
        this(Instant.now());
    }

    /** Now when initToNow, else the epoch. */
    public KerberosTime(boolean initToNow) {
        this(initToNow ? Instant.now() : Instant.EPOCH);
    }

    public KerberosTime(long millis) {
        this(Instant.ofEpochMilli(millis));
    }

    private KerberosTime(Instant t) {
        this.millis = t.toEpochMilli();
        this.micros = t.getNano() / 1000;
    }

    public KerberosTime(DerValue der) throws IOException {
        this(der.getGeneralizedTime().getTime());
    }

    public long getTime() {
        return millis;
    }

    /** The microseconds within the second (0 to 999999). */
    public int getMicroSeconds() {
        return micros;
    }

    public Date toDate() {
        return new Date(millis);
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putGeneralizedTime(toDate()).toByteArray();
    }
}
