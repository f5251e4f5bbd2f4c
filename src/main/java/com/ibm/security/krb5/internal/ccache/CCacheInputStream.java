/*
 * Reads a credentials cache file from a byte stream by layering typed readers over a
 * length-prefixed stream. readHeader consumes the tagged header fields, readPrincipal reads a
 * realm and name components, and readCredential reads one cached entry: two principals, a key,
 * four times, a session-key flag, ticket flags, addresses, authorization data and two ticket
 * encodings. The marker value selects how principals and keys are laid out, so it must hold the
 * right value before those methods run. Every reader consumes bytes from the one shared stream, so
 * calls must follow the order of the fields in the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.LengthPrefixedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * CCacheInputStream provides the input stream to read credentials cache files.
 *
 */
public class CCacheInputStream extends LengthPrefixedInputStream implements CCacheReader {

    /**
     * Message texts for error and debug output, looked up by position and filled once when the
     * class loads; every index used below must stay within its forty entries.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
                      "", "", "", "", "", "", "", "", "", "",
                      "", "", "", "", "", "", "", "", "", "",
                      "", "", "", "", "", "", "", "", "", "",
                      "", "", "", "", "", "", "", "", "", ""};
        // Same length as the encoded table, so each index maps one to one.
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Message texts are stored XOR-masked with a key that repeats every five characters.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // For example, the character at index 7 has 7 % 5 = 2, so it is combined with 103.
            switch (i % 5) {
            case 0:
                mask = 22;
                break;
            case 1:
                mask = 73;
                break;
            case 2:
                mask = 103;
                break;
            case 3:
                mask = 90;
                break;
            default:
                mask = 126;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal texts share one entry in the string pool.
        return new String(chars).intern();
    }

    /**
     * All later reads go through the length-prefixed helpers of the parent stream.
     */
    public CCacheInputStream(InputStream is) {
        super(is);
    }

    /**
     * Reads header only.
     *
     * @exception IOException  Can not read the file.
     */

    public CCacheHeader readHeader() throws IOException {
        Integer secs = null, usecs = null;
        int headerLength, fieldLength, tag = -1;
        // The header length is a 2-byte value; it is rejected if negative or above 1024 before any
        // field is read.
        headerLength = readIntOfWidth(2);

        if (headerLength < 0) {
            I18NException.throwIOException(strings[24]);
        }

        if (headerLength > 1024) {
            I18NException.throwIOException(strings[23]);
        }

        // Each field costs a 2-byte tag, a 2-byte length and its body. For example, a 12-byte
        // header holding one tag-1 field of length 8 leaves 12 - (4 + 8) = 0 and the loop ends.
        while (headerLength > 0) {
            tag = readIntOfWidth(2);
            fieldLength = readIntOfWidth(2);
            switch (tag) {
            case 1:
                // A tag-1 field carries two 4-byte values, kept as seconds and microseconds.
                secs = new Integer(readIntOfWidth(4));
                usecs = new Integer(readIntOfWidth(4));
                break;
            default:
                break;
            }
            headerLength -= (4 + fieldLength);
        }
        // Passes the remaining length and the last tag seen; with a zero-length header no field is
        // read, so the tag stays -1 and both times stay null.
        return new CCacheHeader(headerLength, tag, secs, usecs);
    }

    /**
     * Reads a principal name.
     *
     * @exception IOException If the name length is invalid or the data
     * cannot be read.
     */

    public PrincipalName readPrincipal()
        throws IOException, RealmException {

        int type = 0;
        // Under marker 0x0501 no name type is stored, so type stays 0.
        if (marker == 0x0501)
            type = 0;
        else
            type = readInt();

        int nameLength = readInt();

        // Under the same marker the stored count is one larger than the number of components read
        // below, so it is reduced by one.
        if (marker == 0x0501)
            nameLength--;

        // A negative count, such as a stored 0 reduced to -1, is rejected before the components
        // array is allocated.
        if (nameLength < 0) {
            I18NException.throwIOException(strings[4], new Integer[] {new Integer(nameLength)});
        }

        // Read realm
        String realm = readString();
        if (Krb5Debug.on(3)) {
            (new Krb5Debug(strings[7] + Thread.currentThread().getName() + strings[1]))
               .out(3, strings[6] + realm);
        }
        String [] components = new String[nameLength];
        for (int i = 0; i < nameLength; i++)
            components[i] = readString();
        PrincipalName principal = new PrincipalName(components, type);


        // The realm is attached only when readString returned a non-null value.
        if (realm != null) {
            principal.setRealm(realm);
        }

        if (Krb5Debug.on(3)) {
            (new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[2]))
               .out(3, strings[5] + principal);
        }

        return principal;
    }


    /**
     * Reads four 4-byte second counts and scales them to milliseconds. The cast to long happens
     * before the multiplication, so 2,000,000,000 seconds becomes 2,000,000,000,000 ms without int
     * overflow.
     */
    long [] readTimes() throws IOException {
        long[] t = new long[4];
        for (int i = 0; i < t.length; i++) {
            /* sec to millisec */
            t[i] = (long)readInt()*1000;
        }
        return t;
    }

    EncryptionKey readKey() throws IOException {
        // The encryption type is a 2-byte value. Under marker 0x0503 a further 2-byte field
        // follows and is read and discarded so that the key bytes line up.
        int etype = readShort();
        if (marker == 0x0503)
            readShort();
        byte[] key = readByteArray();
        return (new EncryptionKey(etype, key));
    }

    HostAddresses readAddresses() throws IOException, KrbApErrException {
        int hostAddressCount = readInt();
        // A count of zero yields null rather than an empty set; a negative count raises an
        // IOException.
        if (hostAddressCount == 0x0) {
            return null;
        }
        if (hostAddressCount > 0) {
           HostAddress[] addresses= new HostAddress[hostAddressCount];
           for (int i=0; i<hostAddressCount; i++) {
              // Each address is a 2-byte type followed by a length-prefixed byte array.
              int host_addrtype = readShort();
              byte[] host_address = readByteArray();
              addresses[i] = new HostAddress(host_addrtype, host_address);
           }
           return new HostAddresses(addresses);
           } else {
              I18NException.throwIOException(strings[0], new Integer[] {new Integer(hostAddressCount)});
           }
           return null;
    }

    AuthorizationData readAuthData() throws IOException {
        // Same layout as the address list: zero gives null, a negative count raises an
        // IOException, and each entry is a 2-byte type plus a byte array.
        int authDataCount = readInt();
        if (authDataCount == 0) {
            return null;
        }
        if (authDataCount > 0 ) {
           AuthorizationDataEntry[] authData = new AuthorizationDataEntry[authDataCount];
           for (int i=0; i<authDataCount; i++) {
              int ad_type = readShort();
              byte[] ad_data = readByteArray();
              authData[i] = new AuthorizationDataEntry(ad_type, ad_data);
            }
            return new AuthorizationData(authData);
        } else {
            I18NException.throwIOException(strings[22], new Integer[] {new Integer(authDataCount)});
        }
        return null;
    }

    byte[] readOctetString() throws IOException {
        // A 4-byte length is followed by exactly that many bytes. A zero length gives null, which
        // readCredential uses to skip building a Ticket.
        int length = readIntOfWidth(4);
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        // A short read means the stream ended inside the value, so an EOFException is thrown.
        if (readNBytes(bytes, 0, length) != length)
            throw new EOFException();
        return bytes;
    }

    boolean isValidRealm(String r) {
          // Check if the realm conforms to the specification
        try {
            // Construction of a Realm serves as the format check; any exception it throws makes
            // the name invalid.
            new Realm(r);
        } catch (Exception e1) {
             return false;
        }
        // Check if the realm name does not contain prohibited characters
        StringTokenizer st = new StringTokenizer(r, "");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int i = 0;
            while (i < token.length()) {
                // Any character at or above 0x8D makes the realm invalid.
                if (token.charAt(i++) >= 0x8D) {
                    return false;
                }
            }
        }
        return true;
    }


    boolean readBoolean() throws IOException {
        // One byte is read; zero maps to false and any other value maps to true.
        return read() == 0? false : true;
    }

	boolean [] readTicketFlags() throws IOException {

        // Bits 30 down to 20 of the 4-byte flag word map to indices 1 to 11; index 0 is never set.
        // For example, 0x40800000 sets flags[1] and flags[8].
        boolean [] flags = new boolean[12];
        int ticketFlags = readInt();
        if ((ticketFlags & 0x40000000) == 0x40000000) {
            flags[1] = true;
        }

        if ((ticketFlags &   0x20000000) == 0x20000000) {
            flags[2] = true;
        }

        if ((ticketFlags & 0x10000000) == 0x10000000) {
            flags[3] = true;
        }

        if ((ticketFlags & 0x08000000) == 0x08000000) {
            flags[4] = true;
        }


        if ((ticketFlags & 0x04000000) == 0x04000000) {
            flags[5] = true;
        }
        if ((ticketFlags & 0x02000000) == 0x02000000) {
            flags[6] = true;
        }
        if ((ticketFlags & 0x01000000) == 0x01000000) {
            flags[7] = true;
        }
        if ((ticketFlags & 0x00800000) == 0x00800000) {
            flags[8] = true;
        }
        if ((ticketFlags & 0x00400000) == 0x00400000) {
            flags[9] = true;
        }
        if ((ticketFlags &  0x00200000) == 0x00200000) {
            flags[10] = true;
        }
        if ((ticketFlags &  0x00100000) == 0x00100000) {
            flags[11] = true;
        }
        // The debug line appends one text for each flag that is set.
        if (Krb5Debug.on(3)) {
              (new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[18])).out(3,
                 strings[19] +
                 ((flags[1] == true)? strings[12] : ("")) +
                 ((flags[2] == true)?  strings[16]  : ("")) +
                 ((flags[3] == true)?  strings[20] : ("")) +
                 ((flags[4] == true)?  strings[10] : ("")) +
                 ((flags[5] == true)? strings[8] : ("")) +
                 ((flags[6] == true)?  strings[15] : ("")) +
                 ((flags[7] == true)?  strings[17] : ("")) +
                 ((flags[8] == true)?  strings[13] : ("")) +
                 ((flags[9] == true)? strings[11] : ("")) +
                 ((flags[10] == true)?  strings[9] : ("")) +
                 ((flags[11] == true)?  strings[21] : ("")));
        }
        return flags;
    }

   /**
    * Reads a cached credential.
    */

    Credentials2 readCredential()
        throws IOException, RealmException, KrbApErrException, Asn1Exception {

        PrincipalName client = null;
        try {
            // Only an IOException leaves the method. Any other failure leaves client null, the
            // rest of the entry is still read, and the stream ends up at the next entry while this
            // one yields null.
            client = readPrincipal();
        } catch (IOException exc) {
            throw exc;
        } catch (Exception exc) {}
        if (Krb5Debug.on(3)) {
            (new Krb5Debug(strings[31] + Thread.currentThread().getName() + strings[33]))
               .out(3, strings[27] + client);
        }

        PrincipalName server = null;
        try {
            server = readPrincipal();
        } catch (IOException exc) {
            throw exc;
        } catch (Exception exc) {}
        if (Krb5Debug.on(3)) {
            (new Krb5Debug(strings[26] + Thread.currentThread().getName() + strings[28]))
               .out(3, strings[38] + server);
        }

        EncryptionKey key = readKey();
        if (Krb5Debug.on(3)) {
            (new Krb5Debug(strings[29] + Thread.currentThread().getName() + strings[34]))
               .out(3, strings[39] + key.getEType());
        }

        // The four times are stored in the order authtime, starttime, endtime, renewTill.
        long[] times = readTimes();
        KerberosTime authtime = new KerberosTime(times[0]);
        KerberosTime starttime =  new KerberosTime(times[1]);
        KerberosTime endtime = new KerberosTime(times[2]);
        KerberosTime renewTill =  new KerberosTime(times[3]);

        if (Krb5Debug.on(3)) {
              Krb5Debug d = new Krb5Debug(strings[30] + Thread.currentThread().getName() + strings[35]);
              d.out(3, strings[32] + authtime.toDate().toString());
              d.out(3, strings[37] + starttime.toDate().toString());
              d.out(3, strings[25] + endtime.toDate().toString());
              d.out(3, strings[36] + renewTill.toDate().toString());
        }

        // The remaining fields are read in file order; moving any of these reads would shift every
        // later field.
        boolean isSKey = readBoolean();

        boolean [] flags = readTicketFlags();

        TicketFlags tFlags = new TicketFlags(flags);

        HostAddresses caddr = readAddresses();

        AuthorizationData authData = readAuthData();

        byte[] ticketBytes = readOctetString();

        byte[] secondTktBytes = readOctetString();
        try {
              // A credential is built only when both principals were read. Any exception from
              // decoding the ticket bytes or from building the credential also yields null.
              if (client != null && server != null) {
                    return new Credentials2(client, server, key, authtime,
                       starttime, endtime,
                       renewTill, isSKey, tFlags,
                       caddr, authData,
                       ticketBytes != null ? new Ticket(ticketBytes) : null,
                       secondTktBytes != null ? new Ticket(secondTktBytes) : null);
              } else {
                    return null;
              }
           } catch (Exception e) {
           }
           return null;

    }
}
