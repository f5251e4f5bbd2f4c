package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of an RFC 4121 MIC token as WrapToken3.parseToken splits it:
 * the sequence bytes, the checksum, the 16-byte token header and the flags.
 */
class TokenParts2 {
    private byte[] header;
    private byte[] sequenceBytes;
    private byte[] checksum;
    private byte[] flags;

    TokenParts2(int eType, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] flags) {
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.flags = flags;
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

    byte[] getFlags() {
        return flags;
    }
}
