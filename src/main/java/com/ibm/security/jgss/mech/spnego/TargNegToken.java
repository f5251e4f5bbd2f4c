/*
 * Represents a SPNEGO target negotiation response with four optional fields: negotiation state,
 * selected mechanism OID, mechanism response token and mechanism-list MIC. A token is built from
 * field values or decoded from a DER SEQUENCE whose elements carry context tags 0 to 3, and encode
 * writes the set fields back in that tag order. Both paths check GSSUtil.useMSInterop(): decode
 * then ignores the tag-3 MIC, and encode copies the response token into the tag-3 slot when no MIC
 * is set. The messages table, Debug and HexDumpEncoder are static, shared by every instance and
 * set up at class load.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

//---------------------------------------------------------------
//
// The Negotiation token as defined in the spnego specification.
//
//---------------------------------------------------------------
class TargNegToken {

    //---------------------------------------------------------
    // State values for NegToken.
    //---------------------------------------------------------
    public static final int accept_completed = 0;
    /**
     * These match the ENUMERATED negState values under tag 0; decode stores whatever integer
     * arrives without checking it against this range.
     */
    public static final int accept_incomplete = 1;
    public static final int reject = 2;
    
    //---------------------------------------------------------
    // Token fields.
    //---------------------------------------------------------
    private Integer negState = null;
    /**
     * Each field is null when absent; encode skips null fields and toString prints only the ones
     * that are set.
     */
    private Oid mechType = null;
    private byte[] responseToken = null;
    private byte[] mechListMIC = null;
    private static Debug debug;
    /**
     * Evaluated once per instance at construction, after the static block has created debug, so
     * turning level-4 tracing on later does not change existing tokens.
     */
    private boolean debugEnabled = debug.on(4);
    private static HexDumpEncoder hexEncoder;
    
    
    /**
     * Indices: 0 is the unknown-tag error, 1 and 2 are level-4 trace texts for decode and encode,
     * and 3 to 8 are toString labels.
     */
    private static final String[] messages;

    static {
        String[] strs = new String[9];
        strs[0] = decrypt("");
        strs[1] = decrypt("");
        strs[2] = decrypt("");
        strs[3] = decrypt("");
        strs[4] = decrypt("");
        strs[5] = decrypt("");
        strs[6] = decrypt("");
        strs[7] = decrypt("");
        strs[8] = decrypt("");
        messages = strs;
        debug = new Debug();
        hexEncoder = new HexDumpEncoder();
    } 

    //--------------------------------------------------------------------
    // Decodes a string stored XOR-encoded
    //--------------------------------------------------------------------
    private static String decrypt(String buff) {
        // Same five-key position XOR as the sibling classes, with keys of its own; the result is
        // interned.
        char[] chars = buff.toCharArray();
        for (int counter = 0; counter < chars.length; counter++) {
            int key;
            switch (counter % 5) {
            case 0:
                key = 113;
                break;
            case 1:
                key = 106;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 11;
                break;
            default:
                key = 3;
                break;
            }
            chars[counter] = (char) (chars[counter] ^ key);
        }
        return (new String(chars)).intern();
    }

    /**
     * Byte arrays are cloned, so later changes to the caller's buffers do not alter the token;
     * negState and mechType are stored as given and may be null.
     */
    public TargNegToken(Integer negState, Oid mechType, byte [] responseToken, byte [] mechListMIC) {
        this.negState = negState;
        this.mechType = mechType;
        if (responseToken != null) {
            this.responseToken = responseToken.clone();
        }
        if (mechListMIC != null) {
            this.mechListMIC = mechListMIC.clone();
        }
    } // TargNegToken() constructor
    
    
    public TargNegToken (DerInputStream mechToken) throws IOException, GSSException {
        decode(mechToken);
    } // TargNegToken(DerInputStream) constructor
    
    //--------------------------------------------------------------------
    // Decodes the sequence of context tagged token fields
    //--------------------------------------------------------------------
    private void decode (DerInputStream mechToken) throws IOException, GSSException {
        // Each element of the outer SEQUENCE is one explicitly tagged field; order is not checked,
        // and a repeated tag overwrites the earlier value.
        DerValue [] negTokenResp = mechToken.getSequence(3);
        if (negTokenResp.length > 0) {
            for (int counter = 0; counter < negTokenResp.length; counter++) {
                // Masking with 0x1F keeps the low five tag-number bits and drops the class and
                // constructed bits, so tag 0xA2 gives 0xA2 & 0x1F = 2, the response token.
                int tag = negTokenResp[counter].getTag() & 0x1F;
                switch (tag) {
                case 0 : 
                    // getData() yields the contents inside the explicit tag, from which the
                    // ENUMERATED value is read.
                    negState = new Integer(negTokenResp[counter].getData().getEnumerated().intValue());
                    
                    break;
                case 1 :
                    mechType = new Oid(negTokenResp[counter].getData().getOID().toString());                               
                    
                    break;
                case 2 :
                    responseToken = negTokenResp[counter].getData().getOctetString();
                    
                    break;
                case 3 :
                    // In interop mode the tag-3 contents are not read, so mechListMIC stays null
                    // even when the peer sent one.
                    if (GSSUtil.useMSInterop()) {
                        // The MIC is skipped in Microsoft interop mode.
                        break;
                    }
                    mechListMIC = negTokenResp[counter].getData().getOctetString();
                    if (debugEnabled) debug.out(4, messages[1] + hexDump(mechListMIC));
                    
                    break;
                default:
                    // Any tag number above 3 stops decoding with IOException.
                    throw new IOException(messages[0]);
                }
            }
        } 
        
    } // decode(DerInputStream) function

    //--------------------------------------------------------------------
    // Produces a byte array for the encoded TargNegToken object.
    //--------------------------------------------------------------------
    public byte [] encode () throws IOException {
        // Construct an array of context specific tagged values to be included in a sequence
        ArrayList derSeq = new ArrayList();
 
 		// Fields are added only when set, in tag order 0 to 3, each wrapped in a constructed
 		// context-specific tag; createTag(0x80, true, n) gives 0xA0 plus n, for example 0xA1 for
 		// the mechanism.
 		if (this.negState != null) {
            DerOutputStream negValue = new DerOutputStream();
            // The Integer goes through its decimal string to make the BigInteger that
            // putEnumerated needs.
            negValue.putEnumerated(new BigInteger(this.negState.toString()));
            derSeq.add(new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x00), negValue.toByteArray()));
        }
        
        if (this.mechType != null) {
            DerOutputStream mechValue = new DerOutputStream();
            mechValue.putOID(new ObjectIdentifier(this.mechType.toString()));
            derSeq.add(new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x01), mechValue.toByteArray()));
        }
        
        if (this.responseToken != null) {
            DerOutputStream rToken = new DerOutputStream();
            // Yes, this is an octet string.
            rToken.putOctetString(this.responseToken);
            derSeq.add(new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x02), rToken.toByteArray()));
        }
        
        if (this.mechListMIC != null) {
            DerOutputStream mlMIC = new DerOutputStream();
            // Yes, this is an octet string.
            mlMIC.putOctetString(this.mechListMIC);
            derSeq.add(new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x03), mlMIC.toByteArray()));
        } else {
            // In Microsoft interop mode, send the response token in the MIC field
            if (GSSUtil.useMSInterop() && this.responseToken != null) {
                // With interop on, no MIC set and a response token present, the token bytes are
                // written a second time under tag 3, so the output carries them under both tag 2
                // and tag 3.
                if (debugEnabled) debug.out(4, messages[2]);
                DerOutputStream rToken = new DerOutputStream();
                // Yes, this is an octet string.
                rToken.putOctetString(this.responseToken);
                derSeq.add(new DerValue(DerValue.createTag((byte)0x80, true, (byte)0x03), rToken.toByteArray()));
            }
        }
        
        // Create array of DerValues for the sequence
        DerValue [] seqContent = new DerValue[derSeq.size()];
        // The list holds only DerValue objects, so the typed toArray copy succeeds.
        derSeq.toArray(seqContent);
        // Now put the whole mess into a sequence
        DerOutputStream negToken = new DerOutputStream();
        // putSequence adds the outer SEQUENCE tag and length around the tagged fields; with no
        // fields set the result is an empty SEQUENCE.
        negToken.putSequence(seqContent);
        return negToken.toByteArray();
        
    } // encode() function
    
    //--------------------------------------------------------------------
    // Returns the state of the received Token
    // (0=accept_completed, 1=accept_incomplete, 2=reject)
    //--------------------------------------------------------------------
    public Integer getNegState() {
                
        // Null when the token had no tag-0 field or was built with a null state.
        return negState;
    } // getNegState() accessor function

    //--------------------------------------------------------------------
    // Returns the Mech Type
    //--------------------------------------------------------------------
    public Oid getMechType() {
        return mechType;
    } // getMechType() accessor function
    
    //--------------------------------------------------------------------
    // Returns the response token
    //--------------------------------------------------------------------
    public byte [] getResponseToken() {
        // Returns the stored array itself, not a copy.
        return responseToken;
    } // getResponseToken() accessor function
    
    //--------------------------------------------------------------------
    // Returns the mech list MIC
    //--------------------------------------------------------------------
    public byte [] getMechListMIC() {
        return mechListMIC;
    } // getMechListMIC() accessor function
 
    //--------------------------------------------------------------------
    // Returns a printable string representation of this NegToken
    //--------------------------------------------------------------------
    @Override
    public String toString() {
        // Starts with the heading message, adds a label and value for each non-null field, and
        // ends with the closing message; byte fields are shown as hex dumps.
        StringBuffer retVal = new StringBuffer();
               
        retVal.append(messages[7]);
        if (this.negState != null) {
            retVal.append((messages[3] + this.negState.toString()));
        }
        if (this.mechType != null) {
            retVal.append((messages[8] + this.mechType.toString()));
        }
        if (this.responseToken != null) {
            retVal.append((messages[6] + hexDump(this.responseToken)));
        }
        if (this.mechListMIC != null) {
            retVal.append((messages[5] + hexDump(this.mechListMIC)));
        }
        retVal.append(messages[4]);
        
        return retVal.toString();

    } // toString() function
        
    private String hexDump(byte [] data) {
        
        // Uses the shared static encoder to build the printable dump.
        return hexEncoder.encode(data);
    }

} // TargNegToken
