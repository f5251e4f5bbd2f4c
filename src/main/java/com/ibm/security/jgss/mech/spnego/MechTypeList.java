/*
 * Holds an ordered list of GSS mechanism OIDs and converts it to and from a DER SEQUENCE of OBJECT
 * IDENTIFIER values. A list is built from Oid objects, from dotted OID strings, or by reading a
 * sequence from a DerInputStream. encode writes each OID with putOID and wraps the joined bytes in
 * one SEQUENCE, so decoding that output gives the same OIDs in the same order. The static messages
 * table is filled once at class load and supplies the text for constructor failures and for
 * toString.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

//----------------------------------------------------------------
//
// Object to encode and decode the MechTypeList data for
// SPNEGO
//
//----------------------------------------------------------------
class MechTypeList {
    /**
     * Kept in caller order, which encode and decode both preserve; the two array constructors
     * reject null or empty input before setting it.
     */
    private Oid [] mechTypes;
    
    /**
     * Message text by use: 0 heads toString, 1 and 2 are the String-constructor errors, and 3 is
     * the Oid-constructor error.
     */
    private static final String[] messages;

    static {
        String[] strs = new String[4];
        strs[0] = decrypt("");
        strs[1] = decrypt("");
        strs[2] = decrypt("");
        strs[3] = decrypt("");
        messages = strs;
    } 

    //--------------------------------------------------------------------
    // Decodes a string stored XOR-encoded
    //--------------------------------------------------------------------
    private static String decrypt(String buff) {
        // Each char is XORed with one of five keys picked by its position modulo 5, so the pattern
        // repeats every five chars; for example, chars 0 and 5 share a key. XOR is its own
        // inverse, so the same routine both encodes and decodes, and interning lets equal results
        // share one String.
        char[] chars = buff.toCharArray();
        for (int counter = 0; counter < chars.length; counter++) {
            int key;
            switch (counter % 5) {
            case 0:
                key = 56;
                break;
            case 1:
                key = 82;
                break;
            case 2:
                key = 92;
                break;
            case 3:
                key = 74;
                break;
            default:
                key = 52;
                break;
            }
            chars[counter] = (char) (chars[counter] ^ key);
        }
        return (new String(chars)).intern();
    }
    
    //--------------------------------------------------------------------
    // Create a MechTypeList for an encoding
    //--------------------------------------------------------------------
    public MechTypeList(Oid [] mechTypes) {
        // Rejects null and zero-length arrays, so an instance built here always holds at least one
        // OID.
        if (mechTypes == null || mechTypes.length == 0) {
            throw new IllegalArgumentException(messages[3]);
        }
        // Shallow copy: later changes to the caller's array slots do not affect this list, but the
        // Oid objects themselves are shared.
        this.mechTypes = mechTypes.clone();
 
    } // MechTypeList(oid []) constructor
    
    //--------------------------------------------------------------------
    // Create a MechTypeList from a list of OID strings
    //--------------------------------------------------------------------
    public MechTypeList(String [] oidStrings) throws IllegalArgumentException {
        if (oidStrings == null || oidStrings.length == 0) {
            throw new IllegalArgumentException(messages[2]);
        }
        // create a list of OIDs from a list of strings
        mechTypes = new Oid[oidStrings.length];
        // A parse failure for any entry, such as a malformed dotted string, becomes
        // IllegalArgumentException and the original exception is dropped.
        for (int counter = 0; counter < oidStrings.length; counter++) {
            try {
                mechTypes[counter] = new Oid(oidStrings[counter]);
            } catch (Exception e) {
                throw new IllegalArgumentException(messages[1]);
            }
        }
        
    } // MechTypeList(String) constructor
    
    //--------------------------------------------------------------------
    // Create a MechTypeList by decoding a DER stream
    //--------------------------------------------------------------------
    public MechTypeList (DerInputStream mechList) throws GSSException, IOException {
        decode(mechList);
    } // MechTypeList(DerInputStream) constructor

    //--------------------------------------------------------------------
    // Decodes a DER sequence of mechanism OIDs
    //--------------------------------------------------------------------
    private void decode (DerInputStream mechList) throws GSSException, IOException {
        // Reads one SEQUENCE from the stream and returns its elements in encoded order.
        DerValue [] mechDerValues = mechList.getSequence(3);
        mechTypes = new Oid[mechDerValues.length];
        for (int counter = 0; counter < mechDerValues.length; counter++) {
            // Each element is serialized again and parsed as an ObjectIdentifier; an element that
            // is not an OID makes this fail, and the exception leaves the constructor.
            DerInputStream derOid = new DerInputStream(mechDerValues[counter].toByteArray());
            ObjectIdentifier oid = new ObjectIdentifier(derOid);
            // Goes through the dotted string form because ObjectIdentifier and the GSS Oid are
            // separate types.
            mechTypes[counter] = new Oid(oid.toString());
        }
        
    } // decode(DerInputStream) function

    //--------------------------------------------------------------------
    // Produces a byte array for the encoded MechTypeList object.
    //--------------------------------------------------------------------
    public byte [] encode () throws IOException {
        // DER encode each oid into a stream
        ByteArrayOutputStream allMechTypes = new ByteArrayOutputStream();
        // Each OID is rebuilt as an ObjectIdentifier from its dotted form and DER encoded on its
        // own, and the encodings are joined in list order. For example, two OIDs give 06 len bytes
        // 06 len bytes, which the next step wraps as 30 len followed by those bytes.
        for (int counter = 0; counter < mechTypes.length; counter++) {
            ObjectIdentifier oid = new ObjectIdentifier(mechTypes[counter].toString());
            DerOutputStream curMech = new DerOutputStream();
            curMech.putOID(oid);
            allMechTypes.write(curMech.toByteArray());
        }
        // Put stream into a SEQUENCE
        DerValue mechTypesValue = new DerValue(DerValue.tag_Sequence, allMechTypes.toByteArray());  
        // Closing a ByteArrayOutputStream releases nothing, and its bytes were already copied out
        // above.
        allMechTypes.close();
        
        // Returns the full tag, length and contents of the SEQUENCE, the form the DerInputStream
        // constructor reads back.
        return mechTypesValue.toByteArray();
        
    } // encode() function
       
    //--------------------------------------------------------------------
    // Returns a copy of the mechanism OIDs
    //--------------------------------------------------------------------
    public Oid [] getMechTypes () {
        // A shallow copy, so callers cannot reorder or replace this list's entries.
        return mechTypes.clone();
    } // getMechTypes() accessor function
    
    //--------------------------------------------------------------------
    // Returns a printable string representation of this MechTypeList
    //--------------------------------------------------------------------
    @Override
    public String toString() {
        // Output is the heading message followed by one OID per line, each ending in a newline.
        StringBuffer retVal = new StringBuffer();
        retVal.append(messages[0]);
        for (int counter = 0; counter < mechTypes.length; counter++) {
            retVal.append((mechTypes[counter] + "\n"));
        }
        retVal.append("");
        
        return retVal.toString();
    } // toString() function
  
} // MechTypeList class
