/*
 * Wraps a realm name and encodes it as a DER GeneralString, with equality and hashing based on the
 * name alone. A null or empty name is rejected only when the realm is built from a String.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A Kerberos realm name (RFC 4120 Realm ::= KerberosString).
 */
public class Realm {
    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.length() == 0) {
            throw new RealmException(Krb5.KRB_ERR_NO_REALM);
        }
        this.name = name;
    }

    /**
     * The DER constructor skips the empty-name check that the String constructor applies.
     */
    public Realm(DerValue der) throws Asn1Exception, IOException {
        this.name = der.getGeneralString();
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putGeneralString(name).toByteArray();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // The comparison is case-sensitive, so EXAMPLE.COM and example.com are different realms.
        return o instanceof Realm && name.equals(((Realm) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
