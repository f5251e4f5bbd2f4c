package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Checksum ::= SEQUENCE { cksumtype [0] Int32, checksum [1] OCTET STRING }.
 */
public class Checksum {
    private final int type;
    private final byte[] value;

    public Checksum(byte[] value, int type) {
        this.value = value.clone();
        this.type = type;
    }

    public Checksum(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData();
        this.type = in.getExplicit(0).getInteger();
        this.value = in.getExplicit(1).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(type))
                .putExplicit(1, new DerOutputStream().putOctetString(value))).toByteArray();
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return value.clone();
    }
}
