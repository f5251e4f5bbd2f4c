package com.ibm.security.jgss.mech.krb5;

/**
 * An RFC 4757 wrap token split into its fields; tokenType is 7 for a
 * sealed token, 9 for one without privacy, 0 for an unknown SEAL_ALG.
 */
record Krb5ParsedToken(byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] payload, int tokenType) {
}
