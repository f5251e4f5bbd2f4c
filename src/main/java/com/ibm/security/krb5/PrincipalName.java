/*
 * Represents a Kerberos principal as a name type, an array of name components and an optional
 * Realm. It converts between the string form, the DER PrincipalName and the default key salt. The
 * string constructor splits on unescaped '/' and takes everything after the first unescaped '@' as
 * the realm; toString reverses this by escaping the same three characters. The DER form never
 * carries the realm, which the decoding constructor takes as a separate argument. Equality and
 * hashing use the components and realm but not the name type, while match treats a missing realm
 * as matching any realm.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A Kerberos principal name: name type, components and (optionally) realm,
 * written "comp1/comp2@REALM" with '\' escaping '/', '@' and '\'.
 */
public class PrincipalName {
    public static final int NT_PRINCIPAL = 1;

    private final int nameType;
    private final String[] nameStrings;
    /**
     * Changed through setRealm; null when the string had no '@' or when the name was decoded with
     * a null realm.
     */
    private Realm realm;

    public PrincipalName(String name) throws RealmException {
        this(name, NT_PRINCIPAL);
    }

    public PrincipalName(String name, int type) throws RealmException {
        // Null or empty input fails with KRB_ERR_BAD_NAME before any parsing.
        if (name == null || name.length() == 0) {
            throw new RealmException(Krb5.KRB_ERR_BAD_NAME);
        }
        ArrayList<String> parts = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        int i = 0;
        for (; i < name.length(); i++) {
            char c = name.charAt(i);
            // A backslash copies the next character literally, so "a\/b@R" yields one component
            // "a/b" and realm R. A trailing backslash with nothing after it falls to the last
            // branch and is kept as a plain character.
            if (c == '\\' && i + 1 < name.length()) {
                cur.append(name.charAt(++i));
            } else if (c == '/' || c == '@') {
                parts.add(cur.toString());
                cur.setLength(0);
                if (c == '@') {
                    break;
                }
            } else {
                cur.append(c);
            }
        }
        // Reaching the end means no '@' was seen and the last component is still pending.
        // Otherwise i points at the '@', and the rest becomes the realm even if it contains more
        // '@' or '/'. A trailing '@' passes an empty realm, which makes setRealm throw.
        if (i == name.length()) {
            parts.add(cur.toString());
        } else {
            setRealm(name.substring(i + 1));
        }
        this.nameStrings = parts.toArray(new String[parts.size()]);
        this.nameType = type;
    }

    /**
     * Stores the given array itself, with no realm, so later changes the caller makes to that
     * array appear here.
     */
    public PrincipalName(String[] components, int type) {
        this.nameStrings = components;
        this.nameType = type;
    }

    /** Decodes PrincipalName ::= SEQUENCE { name-type [0] Int32, name-string [1] SEQUENCE OF KerberosString }. */
    public PrincipalName(DerValue der, Realm realm) throws Asn1Exception, IOException {
        // Non-SEQUENCE input is rejected; name-type and name-string are then read in tag order.
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData();
        this.nameType = in.getExplicit(0).getInteger();
        DerValue[] names = in.getExplicit(1).getSequence();
        this.nameStrings = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            nameStrings[i] = names[i].getGeneralString();
        }
        this.realm = realm;
    }

    /** Encodes the name without its realm. */
    public byte[] asn1Encode() throws IOException {
        // Each component is encoded as its own GeneralString, and the list becomes the SEQUENCE
        // under tag 1.
        DerValue[] names = new DerValue[nameStrings.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = new DerValue(new DerOutputStream().putGeneralString(nameStrings[i]).toByteArray());
        }
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(nameType))
                .putExplicit(1, new DerOutputStream().putSequence(names))).toByteArray();
    }

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(String realm) throws RealmException {
        this.realm = new Realm(realm);
    }

    public String getRealmAsString() {
        return realm == null ? null : realm.toString();
    }

    public String getRealmString() {
        return getRealmAsString();
    }

    public String[] getNameStrings() {
        return nameStrings;
    }

    public int getNameType() {
        return nameType;
    }

    /** The default salt: realm, then the components, concatenated. */
    public String getSalt() {
        // A null realm contributes nothing, so the salt is then just the components; for example,
        // host and server give hostserver.
        StringBuilder sb = new StringBuilder(realm == null ? "" : realm.toString());
        for (String s : nameStrings) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** Same components, and the same realm where both have one. */
    public boolean match(PrincipalName other) {
        // A null realm on either side matches any realm, so user matches user@R, while equals
        // returns false for that pair.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || realm.equals(other.realm));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nameStrings.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            // Puts a backslash before '/', '@' and '\', so a component a@b prints as a\@b and
            // parses back to the same single component.
            sb.append(nameStrings[i].replaceAll("([/@\\\\])", "\\\\$1"));
        }
        return realm == null ? sb.toString() : sb.append('@').append(realm).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrincipalName)) {
            return false;
        }
        PrincipalName p = (PrincipalName) o;
        // The name type is ignored, so names that differ only in type are equal; hashCode uses the
        // same fields.
        return Arrays.equals(nameStrings, p.nameStrings)
                && (realm == null ? p.realm == null : realm.equals(p.realm));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nameStrings) * 31 + (realm == null ? 0 : realm.hashCode());
    }
}
