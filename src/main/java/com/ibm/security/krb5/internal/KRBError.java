/*
 * Models a Kerberos error reply (APPLICATION 30) that can be built from values, decoded from DER,
 * encoded again and compared. The value constructor takes both realms from the principal names and
 * sets stime to now when none is given. The DER constructor reads the tags in order and uses
 * getOptional for the optional ones. getPA and getEType look inside e-data for pre-authentication
 * hints and hand the etype search to PAData. equals compares times only to the whole second, the
 * precision of the YYYYMMDDHHMMSSZ form.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * KRB-ERROR ::= [APPLICATION 30] SEQUENCE { pvno [0] INTEGER, msg-type [1] INTEGER,
 * ctime [2] KerberosTime OPTIONAL, cusec [3] Microseconds OPTIONAL, stime [4] KerberosTime,
 * susec [5] Microseconds, error-code [6] Int32, crealm [7] Realm OPTIONAL,
 * cname [8] PrincipalName OPTIONAL, realm [9] Realm, sname [10] PrincipalName,
 * e-text [11] KerberosString OPTIONAL, e-data [12] OCTET STRING OPTIONAL } (RFC 4120 5.9.1).
 */
public class KRBError {
    /**
     * These defaults, version 5 and message type 30, apply to a built error. The DER constructor
     * overwrites them with whatever the message holds.
     */
    public int pvno = 5;
    public int msgType = 30;
    public KerberosTime cTime;
    /**
     * cuSec is boxed so that a missing field (null, which skips tag 3) can be told apart from a
     * value of 0.
     */
    public Integer cuSec;
    public KerberosTime sTime;
    public int suSec;
    public int errorCode;
    public Realm cRealm;
    public PrincipalName cName;
    public Realm realm;
    public PrincipalName sName;
    public String eText;
    public byte[] eData;

    /** An error from the server sName (realms taken from the names). */
    public KRBError(KerberosTime cTime, Integer cuSec, KerberosTime sTime, int suSec, int errorCode,
            PrincipalName cName, PrincipalName sName, String eText, byte[] eData) {
        this.cTime = cTime;
        this.cuSec = cuSec;
        // A null server time means now, because stime is a required field and asn1Encode
        // dereferences it.
        this.sTime = sTime == null ? new KerberosTime() : sTime;
        this.suSec = suSec;
        this.errorCode = errorCode;
        this.cName = cName;
        // cRealm is null when there is no client name, and then tag 7 is left out on encoding.
        this.cRealm = cName == null ? null : cName.getRealm();
        this.sName = sName;
        // sName is required: its realm becomes the message realm for tag 9.
        this.realm = sName.getRealm();
        this.eText = eText;
        this.eData = eData;
    }

    public KRBError(byte[] encoding) throws Asn1Exception, IOException {
        this(new DerValue(encoding));
    }

    public KRBError(DerValue der) throws Asn1Exception, IOException {
        if (!der.isApplication(30)) {
            throw new Asn1Exception(Krb5.ASN1_BAD_ID);
        }
        DerInputStream in = der.getData().getDerValue().getData(DerValue.tag_Sequence);
        pvno = in.getExplicit(0).getInteger();
        msgType = in.getExplicit(1).getInteger();
        // getOptional gives null when tag 2 is absent, and each optional field here follows that
        // null-or-decode pattern.
        DerValue v = in.getOptional(2);
        cTime = v == null ? null : new KerberosTime(v);
        v = in.getOptional(3);
        cuSec = v == null ? null : Integer.valueOf(v.getInteger());
        sTime = new KerberosTime(in.getExplicit(4));
        suSec = in.getExplicit(5).getInteger();
        errorCode = in.getExplicit(6).getInteger();
        v = in.getOptional(7);
        cRealm = v == null ? null : new Realm(v);
        v = in.getOptional(8);
        // The client name is bound to the client realm just read, which is null when tag 7 was
        // absent.
        cName = v == null ? null : new PrincipalName(v, cRealm);
        realm = new Realm(in.getExplicit(9));
        sName = new PrincipalName(in.getExplicit(10), realm);
        v = in.getOptional(11);
        eText = v == null ? null : v.getGeneralString();
        v = in.getOptional(12);
        eData = v == null ? null : v.getOctetString();
    }

    public byte[] asn1Encode() throws IOException {
        DerOutputStream s = new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(pvno))
                .putExplicit(1, new DerOutputStream().putInteger(msgType));
        if (cTime != null) {
            s.putExplicit(2, cTime.asn1Encode());
        }
        if (cuSec != null) {
            s.putExplicit(3, new DerOutputStream().putInteger(cuSec.intValue()));
        }
        s.putExplicit(4, sTime.asn1Encode())
                .putExplicit(5, new DerOutputStream().putInteger(suSec))
                .putExplicit(6, new DerOutputStream().putInteger(errorCode));
        if (cRealm != null) {
            s.putExplicit(7, cRealm.asn1Encode());
        }
        if (cName != null) {
            s.putExplicit(8, cName.asn1Encode());
        }
        // realm is not optional, so a null realm is encoded as an empty GeneralString to keep tag
        // 9 present.
        s.putExplicit(9, realm != null ? realm.asn1Encode() : new DerOutputStream().putGeneralString("").toByteArray())
                .putExplicit(10, sName.asn1Encode());
        if (eText != null) {
            s.putExplicit(11, new DerOutputStream().putGeneralString(eText));
        }
        if (eData != null) {
            s.putExplicit(12, new DerOutputStream().putOctetString(eData));
        }
        // The tagged fields become a SEQUENCE, and its bytes are wrapped in APPLICATION 30.
        return new DerOutputStream().putApplication(30, new DerOutputStream().putSequence(s).toByteArray())
                .toByteArray();
    }

    /** The PA-DATA of the METHOD-DATA (SEQUENCE OF PA-DATA) in e-data, null when there is none. */
    public PAData[] getPA() {
        // The result is null both when there is no e-data and when any element fails to decode as
        // PA-DATA, because every exception is caught.
        if (eData == null) {
            return null;
        }
        try {
            DerValue[] items = new DerValue(eData).getSequence();
            PAData[] pa = new PAData[items.length];
            for (int i = 0; i < items.length; i++) {
                pa[i] = new PAData(items[i]);
            }
            return pa;
        } catch (Exception e) {
            return null;
        }
    }

    /** The etype of the first ETYPE-INFO2 (else ETYPE-INFO) entry in e-data, 0 when none. */
    public int getEType() {
        // PAData.firstEType searches type 19 entries before type 11 entries and gives 0 when
        // neither yields an entry.
        return PAData.firstEType(getPA());
    }

    private static Long time(KerberosTime t) {
        // floorDiv rounds toward negative infinity: -1500 ms gives -2, not -1, so a time before
        // the epoch falls into the same second as floor division of its encoding.
        return t == null ? null : Long.valueOf(Math.floorDiv(t.getTime(), 1000L));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KRBError)) {
            return false;
        }
        KRBError e = (KRBError) o;
        // Fields are compared one by one, with both times cut to whole seconds, so a decoded copy
        // equals the built error even though encoding drops the milliseconds.
        return pvno == e.pvno && msgType == e.msgType && suSec == e.suSec && errorCode == e.errorCode
                && Objects.equals(time(cTime), time(e.cTime)) && Objects.equals(cuSec, e.cuSec)
                && Objects.equals(time(sTime), time(e.sTime)) && Objects.equals(cRealm, e.cRealm)
                && Objects.equals(cName, e.cName) && Objects.equals(realm, e.realm)
                && Objects.equals(sName, e.sName) && Objects.equals(eText, e.eText) && Arrays.equals(eData, e.eData);
    }

    @Override
    public int hashCode() {
        // The hash uses only fields that equals also compares, with stime cut to the second, so
        // two equal errors always hash alike.
        return Objects.hash(errorCode, eText, sName, time(sTime)) * 31 + Arrays.hashCode(eData);
    }
}
