package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a MIC token as WrapToken.splitToken splits it: the sign
 * algorithm, the 8-byte header, the 8 encrypted sequence bytes and the
 * checksum (which is also the IV the sequence bytes were encrypted with).
 */
class TokenParts {
    private int signAlg;
    private byte[] header;
    private byte[] sequenceBytes;
    private byte[] checksum;

    TokenParts(int signAlg, byte[] header, byte[] sequenceBytes, byte[] checksum) {
        this.signAlg = signAlg;
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
    }

    int getSignAlgorithm() {
        return signAlg;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    byte[] getChecksum() {
        return checksum;
    }

    byte[] getHeader() {
        return header;
    }
}
