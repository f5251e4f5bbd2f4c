/*
 * Writes a credentials cache through the length-prefixed writers of its superclass, choosing the
 * layout by headerTag, the version passed to the constructor. writeHeader has to come first,
 * because it writes the version and the cache's default principal; writeCredentials then appends
 * one credential per call. The versions differ in three places: 0x504 adds a header block, 0x501
 * writes principals without a name type, and 0x503 writes the key's etype twice.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.LengthPrefixedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a credentials cache file in the form CCacheInputStream reads: the
 * version (headerTag, 0x501 to 0x504), the 0x504 header, the principal and
 * the credentials.
 */
public class CCacheOutputStream extends LengthPrefixedOutputStream {

    public CCacheOutputStream(OutputStream os, int version) {
        super(os, version);
    }

    public void writeHeader(PrincipalName p) throws IOException {
        writeShort(headerTag);
        if (headerTag == 0x504) {
            // one field: tag 1, the KDC time offset (seconds, microseconds)
            writeShort(12);
            writeShort(1);
            writeShort(8);
            writeInt(0);
            writeInt(0);
        }
        writePrincipal(p);
    }

    void writePrincipal(PrincipalName p) throws IOException {
        String[] names = p.getNameStrings();
        if (headerTag == 0x501) {
            // Version 0x501 has no name type and counts the realm among the components, so two
            // name strings are written as a count of 3.
            writeInt(names.length + 1);
        } else {
            writeInt(p.getNameType());
            writeInt(names.length);
        }
        writeString(p.getRealmString());
        for (int i = 0; i < names.length; i++) {
            writeString(names[i]);
        }
    }

    public void writeCredentials(Credentials2 creds) throws IOException, Asn1Exception {
        writePrincipal(creds.clientName);
        writePrincipal(creds.serverName);
        writeShort(creds.key.getEType());
        if (headerTag == 0x503) {
            // Only 0x503 repeats the etype before the key bytes.
            writeShort(creds.key.getEType());
        }
        writeBytes(creds.key.getBytes());
        writeTime(creds.authTime);
        writeTime(creds.startTime);
        writeTime(creds.endTime);
        writeTime(creds.renewTill);
        writeByte(creds.isEncInSKey ? 1 : 0);
        // Flags are packed with bit 0 as the most significant bit: flag 1 (forwardable) becomes 1
        // << 30, which is 0x40000000. Bits past 31 are dropped.
        int bits = 0;
        boolean[] flags = creds.flags.toBooleanArray();
        for (int i = 0; i < flags.length && i < 32; i++) {
            if (flags[i]) {
                bits |= 1 << (31 - i);
            }
        }
        writeInt(bits);
        HostAddress[] addrs = creds.caddr == null ? null : creds.caddr.getAddresses();
        // Null addresses or authorization data are written as a count of 0 followed by no entries.
        writeInt(addrs == null ? 0 : addrs.length);
        for (int i = 0; addrs != null && i < addrs.length; i++) {
            writeShort(addrs[i].addrType);
            writeBytes(addrs[i].address);
        }
        AuthorizationDataEntry[] entries = creds.authorizationData == null ? null : creds.authorizationData.getEntries();
        writeInt(entries == null ? 0 : entries.length);
        for (int i = 0; entries != null && i < entries.length; i++) {
            writeShort(entries[i].adType);
            writeBytes(entries[i].adData);
        }
        writeTicket(creds.ticket);
        // A null second ticket is written as length 0 with no bytes after it.
        writeTicket(creds.secondTicket);
    }

    private void writeTime(KerberosTime t) throws IOException {
        // Times are stored as whole seconds in a 4-byte int, and a null time is written as 0.
        writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
    }

    private void writeBytes(byte[] data) throws IOException {
        writeInt(data == null ? 0 : data.length);
        if (data != null) {
            write(data);
        }
    }

    private void writeTicket(Ticket t) throws IOException, Asn1Exception {
        writeBytes(t == null ? null : t.asn1Encode());
    }
}
