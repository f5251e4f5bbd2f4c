/*
 * Exposes the SPNEGO mechanism as one shared GSS Oid, built at class load from a string that the
 * local decrypt routine decodes. If that string is not a valid OID, MechOID is left null.
 */
package com.ibm.security.jgss.mech.spnego;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

//---------------------------------------------------------------
//
// An object	to hold the	OID for	the	SPNEGO mechanism.
//
//---------------------------------------------------------------
public final class SPNEGOMechOID {

	private static final String	oidString	= decrypt("");

	public static final	Oid	MechOID;

	static {
		Oid	oid	= null;
        
        try {
            // GSSException is swallowed here, so MechOID stays null on a bad string and code
            // reading it must allow for null.
            oid	= new Oid(oidString);
         } catch (GSSException gex) { 
             // leave MechOID null
         }

         MechOID = oid;
  	}

	//---------------------------------------------------------
	// Decodes a string stored XOR-encoded
	//---------------------------------------------------------
	private static String decrypt(String buff) {
		// Same position-keyed XOR as the other SPNEGO classes, with its own five keys; applying it
		// twice restores the input.
		char[] chars = buff.toCharArray();
		for (int counter = 0; counter < chars.length; counter++) {
			int key;
			switch (counter % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 10;
				break;
			case 2:
				key = 83;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 64;
				break;
			}
			chars[counter] = (char) (chars[counter] ^ key);
		}
		return (new String(chars)).intern();
	}

};
