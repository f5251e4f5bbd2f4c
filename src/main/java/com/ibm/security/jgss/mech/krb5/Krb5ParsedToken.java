package com.ibm.security.jgss.mech.krb5;

/**
 * An RFC 4757 wrap token split into its fields; tokenType is 7 for a
 * sealed token, 9 for one without privacy, 0 for an unknown SEAL_ALG.
 */
class Krb5ParsedToken {
    private byte[] header;
    private byte[] sequenceBytes;
    private byte[] checksum;
    private byte[] payload;
    private int tokenType;

    Krb5ParsedToken(byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] payload, int tokenType) {
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.payload = payload;
        this.tokenType = tokenType;
    }

    byte[] header() {
        return header;
    }

    byte[] sequenceBytes() {
        return sequenceBytes;
    }

    byte[] checksum() {
        return checksum;
    }

    byte[] payload() {
        return payload;
    }

    int tokenType() {
        return tokenType;
    }
}
