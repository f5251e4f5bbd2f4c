package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PA-DATA ::= SEQUENCE { padata-type [1] Int32, padata-value [2] OCTET STRING },
 * and the salt lookup in PA-ETYPE-INFO2 (19) and PA-ETYPE-INFO (11).
 */
public class PAData {
    private final int type;
    private final byte[] value;

    /** The salt and string-to-key parameters of one etype (each null when not given). */
    public static class SaltAndParams {
        final int etype;
        public final String salt;
        public final byte[] params;

        SaltAndParams(int etype, String salt, byte[] params) {
            this.etype = etype;
            this.salt = salt;
            this.params = params;
        }
    }

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public PAData(DerValue der) throws Asn1Exception, IOException {
        if (der.getTag() != DerValue.tag_Sequence) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData();
        this.type = in.getExplicit(1).getInteger();
        this.value = in.getExplicit(2).getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(1, new DerOutputStream().putInteger(type))
                .putExplicit(2, new DerOutputStream().putOctetString(value))).toByteArray();
    }

    /** The entry for etype in PA-ETYPE-INFO2, else in PA-ETYPE-INFO; never null. */
    public static SaltAndParams getSaltAndParams(int etype, PAData[] pas) {
        for (SaltAndParams e : etypeInfo(pas)) {
            if (e.etype == etype) {
                return e;
            }
        }
        return new SaltAndParams(etype, null, null);
    }

    /** The etype of the first ETYPE-INFO2 (else ETYPE-INFO) entry, 0 when none. */
    static int firstEType(PAData[] pas) {
        List<SaltAndParams> list = etypeInfo(pas);
        return list.isEmpty() ? 0 : list.get(0).etype;
    }

    // ETYPE-INFO2-ENTRY ::= SEQUENCE { etype [0] Int32, salt [1] KerberosString OPTIONAL, s2kparams [2] OCTET STRING OPTIONAL }
    // ETYPE-INFO-ENTRY ::= SEQUENCE { etype [0] Int32, salt [1] OCTET STRING OPTIONAL }
    private static List<SaltAndParams> etypeInfo(PAData[] pas) {
        List<SaltAndParams> list = new ArrayList<SaltAndParams>();
        for (int t = 19; t >= 11; t -= 8) {
            for (int i = 0; pas != null && i < pas.length; i++) {
                if (pas[i] == null || pas[i].type != t) {
                    continue;
                }
                try {
                    for (DerValue entry : new DerValue(pas[i].value).getSequence()) {
                        DerInputStream in = entry.getData(DerValue.tag_Sequence);
                        int etype = in.getExplicit(0).getInteger();
                        DerValue s = in.getOptional(1);
                        DerValue p = t == 19 ? in.getOptional(2) : null;
                        String salt = s == null ? null
                                : t == 19 ? s.getGeneralString() : new String(s.getOctetString(), StandardCharsets.UTF_8);
                        list.add(new SaltAndParams(etype, salt, p == null ? null : p.getOctetString()));
                    }
                } catch (IOException e) {
                    // a malformed entry list is skipped
                }
            }
        }
        return list;
    }
}
