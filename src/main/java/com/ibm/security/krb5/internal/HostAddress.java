/*
 * Represents one Kerberos host address as a type number and raw bytes. It can be built from raw
 * values, a Java InetAddress or a DER SEQUENCE, and is encoded back to that SEQUENCE. Equality and
 * hashing compare the type and the byte contents.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * HostAddress ::= SEQUENCE { addr-type [0] Int32, address [1] OCTET STRING }
 * (type 2 IPv4, 24 IPv6; a null InetAddress gives type 0 and no address).
 */
public class HostAddress {
    public int addrType;
    public byte[] address;

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address;
    }

    public HostAddress(InetAddress inet) {
        // With a null InetAddress both fields keep their defaults: type 0 and a null byte array.
        if (inet != null) {
            // Any address that is not IPv4 is given type 24; getAddress returns 4 or 16 bytes
            // accordingly.
            this.addrType = inet instanceof Inet4Address ? 2 : 24;
            this.address = inet.getAddress();
        }
    }

    public HostAddress(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData();
        this.addrType = in.getExplicit(0).getInteger();
        this.address = in.getExplicit(1).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        // A null address is written as an empty OCTET STRING. Decoding that encoding gives a
        // zero-length array, not null, so the decoded object does not equal the original.
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(addrType))
                .putExplicit(1, new DerOutputStream().putOctetString(address == null ? new byte[0] : address)))
                .toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostAddress && addrType == ((HostAddress) o).addrType
                && Arrays.equals(address, ((HostAddress) o).address);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with array contents hashed, so equal addresses hash
        // alike.
        return addrType * 31 + Arrays.hashCode(address);
    }
}
