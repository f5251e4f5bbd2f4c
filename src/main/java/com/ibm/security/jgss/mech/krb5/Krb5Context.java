package com.ibm.security.jgss.mech.krb5;

/**
 * The signing and sealing algorithms of a per-message token. The sign
 * algorithm goes on the wire as the two SGN_ALG bytes of RFC 1964/4757.
 */
class Krb5Context {
    private int signAlg;
    private int sealAlg;

    Krb5Context(int signAlg, int sealAlg) {
        this.signAlg = signAlg;
        this.sealAlg = sealAlg;
    }

    int getSignAlgorithm() {
        return signAlg;
    }

    // 2: 00 00, 4 (RC4-HMAC): 11 00, 5 (HMAC-SHA1 DES3-KD): 04 00
    byte[] getSignAlgorithmBytes() {
        return new byte[] {(byte) (signAlg == 4 ? 0x11 : signAlg == 5 ? 0x04 : 0), 0};
    }

    static int parseSignAlgorithm(byte[] bytes) {
        if (bytes[1] != 0)
            return -1;
        switch (bytes[0]) {
            case 0:
                return 2;
            case 0x04:
                return 5;
            case 0x11:
                return 4;
        }
        return -1;
    }

    int getChecksumSize() {
        return signAlg == 5 ? 20 : 8;
    }

    @Override
    public String toString() {
        return "sign algorithm " + signAlg + ", seal algorithm " + sealAlg;
    }
}
