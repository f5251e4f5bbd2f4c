/*
 * Builds a client's initial ticket request (ASReq) from a key, options, client and server names,
 * times, encryption types and addresses. The constructor checks the options, optionally adds an
 * encrypted-timestamp pre-authentication entry, and fills default values. It then stores the
 * result, which encode() serialises and getAsReq() exposes. The table of log and error texts is
 * filled when the class loads, and the constructor reads from it by index.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Krb5;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq
{
    /**
     * Set only when the constructor completes; if it throws, no object exists, so encode() and
     * getAsReq() always see a built request.
     */
    private ASReq asReq;
    /**
     * Twelve texts filled by the static block at indexes 0 to 11 and used only by index in the
     * constructor.
     */
    private static final String[] strings;
    
    public KrbAsReq(final EncryptionKey encryptionkey, KDCOptions kdcoptions, final PrincipalName princName, final PrincipalName sname, KerberosTime from, final KerberosTime till, KerberosTime rtime, final int[] eTypes, HostAddresses addresses) throws KrbException, IOException {
        // The debug tag puts the current thread's name between strings[11] and strings[5], so log
        // lines from different threads can be told apart.
        final Krb5Debug debug = new Krb5Debug(KrbAsReq.strings[11] + Thread.currentThread().getName() + KrbAsReq.strings[5]);
        if (kdcoptions == null) {
            kdcoptions = new KDCOptions();
        }
        // If any of option bits 2, 4, 28, 30 or 31 is set, the request is refused in the else
        // branch and nothing is built.
        if (!kdcoptions.get(2) && !kdcoptions.get(4) && !kdcoptions.get(28) && !kdcoptions.get(30) && !kdcoptions.get(31)) {
            // The start time is kept only when option bit 6 is set, and the renew time only when
            // bit 8 is set; otherwise they are dropped so the body leaves them out.
            if (!kdcoptions.get(6)) {
                from = null;
            }
            if (!kdcoptions.get(8)) {
                rtime = null;
            }
            PAData[] paData = null;
            // With no key, the request goes without pre-authentication and paData stays null.
            if (encryptionkey != null) {
                debug.out(Krb5Debug.AS, KrbAsReq.strings[3]);
                // The PAEncTSEnc value, freshly encoded, is encrypted under the caller's key with
                // the Des3EType.KD_AS_REQ_PA_ENC_TS usage value, then wrapped as the single PAData
                // entry of type 2.
                final EncryptedData paEnc = new EncryptedData(encryptionkey, new PAEncTSEnc().asn1Encode(), Des3EType.KD_AS_REQ_PA_ENC_TS);
                paData = new PAData[1];
                paData[0] = new PAData(2, paEnc.asn1Encode());
            }
            // A client principal without a realm is refused, because its realm fills the body's
            // realm field and forms part of the default service name.
            if (princName.getRealm() == null) {
                throw new RealmException(Krb5.KRB_ERR_NO_REALM, KrbAsReq.strings[0]);
            }
            debug.out(Krb5Debug.AS, KrbAsReq.strings[2]);
            // Local addresses are added only when the caller passed none and the configuration
            // enables addresses; otherwise a null list stays null.
            if (addresses == null && Config.getInstance().useAddresses()) {
                addresses = HostAddresses.getLocalAddresses();
            }
            // With no server name given, one is built from strings[9] followed by the client's
            // realm, using name type 2.
            final PrincipalName sName = (sname != null) ? sname : new PrincipalName(KrbAsReq.strings[9] + princName.getRealmAsString(), 2);
            // With no end time given, a KerberosTime of 0 is used so the body always has one.
            final KerberosTime endTime = (till != null) ? till : new KerberosTime(0L);
            // The client principal supplies both the client name and the realm, eTypes passes
            // through unchanged, and a new nonce is drawn for each request.
            final KDCReqBody kdcReqBody = new KDCReqBody(kdcoptions, princName, princName.getRealm(), sName, from, endTime, rtime, Nonce.value(), eTypes, addresses, null, null);
            this.asReq = new ASReq(paData, kdcReqBody);
        }
        else {
            // The log message appends one text per refused option. For example, with bits 4 and 30
            // set it reads strings[4] + strings[8] + strings[1].
            String message = KrbAsReq.strings[4];
            message += (kdcoptions.get(2) ? KrbAsReq.strings[10] : "");
            message += (kdcoptions.get(4) ? KrbAsReq.strings[8] : "");
            message += (kdcoptions.get(28) ? KrbAsReq.strings[7] : "");
            message += (kdcoptions.get(30) ? KrbAsReq.strings[1] : "");
            message += (kdcoptions.get(31) ? KrbAsReq.strings[6] : "");
            debug.out(Krb5Debug.AS, message);
            // The thrown error carries only the code; the detail about which options were set goes
            // to the debug log alone.
            throw new KrbException(Krb5.KRB_ERR_BAD_KDC_OPTION);
        }
    }
    
    /**
     * Encodes the request built by the constructor; encoding failures reach the caller as
     * IOException or Asn1Exception.
     */
    byte[] encode() throws IOException, Asn1Exception {
        return this.asReq.asn1Encode();
    }
    
    ASReq getAsReq() {
        return this.asReq;
    }
    
    static {
        // Each pass of the outer loop transforms one text and stores it at values[i]; j tells the
        // switch which slot comes next.
        String[] values = new String[12];
        String[] target = values;
        int i = 0;
        String text = "";
        int j = -1;
        // Starting from j = -1, the first pass takes the default branch and fills slot 0. Case k
        // then fills slot k+1 and moves on, and case 10 fills slot 11 and ends the loop.
        n3: while (true) {
            int k = j;
            char[] chars = text.toCharArray();
            int length = chars.length;
            int n = 0;
            // With exactly one character the pass starts by transforming at once; otherwise it
            // first checks whether any character remains, so an empty text is left untouched.
            int m = (length == 1) ? 0 : 1;
            // Decode each obfuscated string in place with a repeating 5-byte XOR key
            while (true) {
                if (m == 0) {
                    char[] buffer = chars;
                    int pos = n;
                    while (true) {
                        char c = buffer[pos];
                        int key;
                        // The key depends only on the position modulo 5, so position 7 uses the
                        // same key as position 2.
                        switch (n % 5) {
                            case 0: {
                                key = 89;
                                break;
                            }
                            case 1: {
                                key = 74;
                                break;
                            }
                            case 2: {
                                key = 39;
                                break;
                            }
                            case 3: {
                                key = 70;
                                break;
                            }
                            default: {
                                key = 72;
                                break;
                            }
                        }
                        buffer[pos] = (char)(c ^ key);
                        n++;
                        // This break is always taken, since the loop runs only while characters
                        // remain, so each pass transforms one character.
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        pos = length;
                    }
                    m = 1;
                    continue;
                }
                if (length <= n) {
                    break;
                }
                m = 0;
            }
            text = new String(chars);
            // Interning makes each stored text the shared canonical instance of its value.
            text = text.intern();
            switch (k) {
                case 0: {
                    target[i] = text;
                    target = values;
                    i = 2;
                    text = "";
                    j = 1;
                    continue;
                }
                case 1: {
                    target[i] = text;
                    target = values;
                    i = 3;
                    text = "";
                    j = 2;
                    continue;
                }
                case 2: {
                    target[i] = text;
                    target = values;
                    i = 4;
                    text = "";
                    j = 3;
                    continue;
                }
                case 3: {
                    target[i] = text;
                    target = values;
                    i = 5;
                    text = "";
                    j = 4;
                    continue;
                }
                case 4: {
                    target[i] = text;
                    target = values;
                    i = 6;
                    text = "";
                    j = 5;
                    continue;
                }
                case 5: {
                    target[i] = text;
                    target = values;
                    i = 7;
                    text = "";
                    j = 6;
                    continue;
                }
                case 6: {
                    target[i] = text;
                    target = values;
                    i = 8;
                    text = "";
                    j = 7;
                    continue;
                }
                case 7: {
                    target[i] = text;
                    target = values;
                    i = 9;
                    text = "";
                    j = 8;
                    continue;
                }
                case 8: {
                    target[i] = text;
                    target = values;
                    i = 10;
                    text = "";
                    j = 9;
                    continue;
                }
                case 9: {
                    target[i] = text;
                    target = values;
                    i = 11;
                    text = "";
                    j = 10;
                    continue;
                }
                // The final text goes to slot 11 and the labelled break leaves the outer loop, so
                // no slot is written twice.
                case 10: {
                    target[i] = text;
                    break n3;
                }
                default: {
                    target[i] = text;
                    target = values;
                    i = 1;
                    text = "";
                    j = 0;
                    continue;
                }
            }
        }
        // The field is assigned only after all twelve slots are filled.
        strings = values;
    }
}
