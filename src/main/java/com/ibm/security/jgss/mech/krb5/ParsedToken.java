package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * An RFC 4121 wrap token split into its 16-byte header and its body.
 */
class ParsedToken {
    private byte[] token;

    ParsedToken(byte[] token) {
        this.token = token;
    }

    byte[] getFlags() {
        return new byte[] {token[2]};
    }

    boolean isPrivacy() {
        return (token[2] & MessageToken.privacyFlags[0]) != 0;
    }

    /** The header with EC and RRC zeroed, as the sender checksummed it. */
    byte[] getChecksumHeader() {
        byte[] header = Arrays.copyOf(token, 16);
        Arrays.fill(header, 4, 8, (byte) 0);
        return header;
    }

    /** EC, the extra count */
    int getExtraCount() {
        return (token[4] & 0xFF) << 8 | token[5] & 0xFF;
    }

    /** SND_SEQ, the 8 sequence bytes */
    byte[] getSequenceBytes() {
        return Arrays.copyOfRange(token, 8, 16);
    }

    byte[] getBody() {
        return Arrays.copyOfRange(token, 16, token.length);
    }
}
