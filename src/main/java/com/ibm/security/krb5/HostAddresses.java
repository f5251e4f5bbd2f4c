/*
 * Holds a list of Kerberos host addresses and converts it to and from DER. One constructor decodes
 * a SEQUENCE by passing each element to HostAddress, and asn1Encode wraps the concatenated
 * HostAddress encodings in one SEQUENCE. getLocalAddresses builds the list from the machine's
 * network interfaces. The array that is passed in or decoded is stored by reference, and
 * getAddresses returns that same array, so changes made through it appear in later encodings.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * HostAddresses ::= SEQUENCE OF HostAddress.
 */
public class HostAddresses {
    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        this.addresses = addresses;
    }

    /**
     * Any outer tag other than SEQUENCE is rejected with ASN1_BAD_ID before elements are read; an
     * empty SEQUENCE yields a zero-length array.
     */
    public HostAddresses(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerValue[] items = der.getSequence();
        this.addresses = new HostAddress[items.length];
        for (int i = 0; i < items.length; i++) {
            addresses[i] = new HostAddress(items[i]);
        }
    }

    /** The addresses of this host's interfaces that are up, loopback excluded (else the local host's). */
    public static HostAddresses getLocalAddresses() throws IOException {
        ArrayList<HostAddress> list = new ArrayList<HostAddress>();
        // Interfaces that are down or loopback are skipped, and link-local addresses are dropped
        // from the rest; both IPv4 and IPv6 addresses pass.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && !ni.isLoopback()) {
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (!a.isLinkLocalAddress()) {
                        list.add(new HostAddress(a));
                    }
                }
            }
        }
        // Falls back to InetAddress.getLocalHost so the result is never empty, for example on a
        // machine whose only up interface is loopback.
        if (list.isEmpty()) {
            list.add(new HostAddress(InetAddress.getLocalHost()));
        }
        return new HostAddresses(list.toArray(new HostAddress[list.size()]));
    }

    public HostAddress[] getAddresses() {
        return addresses;
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream seq = new DerOutputStream();
        for (HostAddress a : addresses) {
            seq.write(a.asn1Encode());
        }
        // Elements are written in array order into one buffer, which is then wrapped once in the
        // SEQUENCE header.
        return new DerOutputStream().putSequence(seq).toByteArray();
    }
}
