package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * This is a simple class that encapsulates channel bindings as a closed tuple
 * of the initiator's address type and address and the acceptor's address
 * type and address.
 */
class HashedChannelBinding extends ChannelBinding {

  // Internal encoding of this channel binding
  private byte[] encoded = null;
  // Internal digest of the encoding
  private byte[] digest = null;
  // For convenience, typesafe and non-null
  HostAddress initiatorAddress = null;
  HostAddress acceptorAddress = null;
  byte[] applicationData = null;

  /** Table of message strings */
  private static final String[] t_messages;

  static {
    String[] table = { "", "", "", "", "", "", "", "" };
    // each entry is stored XOR-ed with a five character key
    for (int n = 0; n < table.length; n++) {
      char[] chars = table[n].toCharArray();
      int i = 0;
      while (i < chars.length) {
        int c = chars[i];
        switch (i % 5) {
          case 0:
            c ^= 0x22;
            break;
          case 1:
            c ^= 0x56;
            break;
          case 2:
            c ^= 0x26;
            break;
          case 3:
            c ^= 0x1E;
            break;
          default:
            c ^= 0x14;
        }
        chars[i] = (char) c;
        i++;
      }
      table[n] = new String(chars).intern();
    }
    t_messages = table;
  }
  
  static final byte[] nullAddress = new byte[]{ 0x0, 0x0, 0x0, 0x0 };
  
  private static Debug debug = new Debug();
  
  /**
   * Returns the initiator's address.
   *
   * @return the initiator's address.
   */
  HostAddress getInitiatorHostAddress() {
      return initiatorAddress;
  }
  
  
  /**
   * Constructs a ChannelBinding object from another channel binding.
   *
   * @param binding the channel binding specification
   */
  HashedChannelBinding(ChannelBinding binding) {
    super(binding.getInitiatorAddress(), binding.getAcceptorAddress(),
          binding.getApplicationData());
    // Save the addresses but as HostAddress types for convenience
    initiatorAddress = new HostAddress(binding.getInitiatorAddress());
    acceptorAddress = new HostAddress(binding.getAcceptorAddress());
    // Clone the application data
    byte[] data = binding.getApplicationData();
    if (data != null) {
      this.applicationData = new byte[data.length];
      System.arraycopy(data, 0, this.applicationData, 0, data.length);
    }
  }

  /**
   * Encodes the channel bindings (addresses and application data)
   * into a byte array.
   *
   * @return byte[] the encoding.
   */
  byte[] encode() {

    // hold the output data here
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    byte[] address = null;
    // insert in the following format: <addrType><length><address>

    // include the initiator
    if (initiatorAddress != null) {
      address = Krb5TokenBase.intToLeBytes4(initiatorAddress.addrType);
      output.write(address, 0, address.length);
      if(initiatorAddress.address != null)
      {
        address = Krb5TokenBase.intToLeBytes4(initiatorAddress.address.length);
        output.write(address, 0, address.length);
        output.write(initiatorAddress.address, 0,
                     initiatorAddress.address.length);
      }
      else
      {
        output.write(nullAddress,0,nullAddress.length);
      }
    }
    else {
        output.write(nullAddress,0,nullAddress.length);
        output.write(nullAddress,0,nullAddress.length);
    }


    // include the acceptor
    if (acceptorAddress != null) {
      address = Krb5TokenBase.intToLeBytes4(acceptorAddress.addrType);
      output.write(address, 0, address.length);
      if(acceptorAddress.address != null)
      {
        address = Krb5TokenBase.intToLeBytes4(acceptorAddress.address.length);
        output.write(address, 0, address.length);
        output.write(acceptorAddress.address, 0, acceptorAddress.address.length);
      }
      else
      {
        output.write(nullAddress,0,nullAddress.length);
      }
    }
    else{
        output.write(nullAddress,0,nullAddress.length);
        output.write(nullAddress,0,nullAddress.length);
    }

    // insert the application data here <length><data>
    if (applicationData != null) {
      // get the length
      byte[] len = Krb5TokenBase.intToLeBytes4(applicationData.length);
      output.write(len, 0, len.length);
      output.write(applicationData, 0, applicationData.length);
    }
    else {
      output.write(nullAddress,0,nullAddress.length);
    }

    // done, cache and return
    encoded = output.toByteArray();
    debug.out(6,t_messages[7]);
    debug.out(6,encoded);
    return encoded;
  }

  /**
   * Computes the digest of the channel binding.
   *
   * @return byte[] the digest.
   * @exception GSSException if there was some error computing the
   * digest.
   * @see #encode()
   */
  byte[] computeDigest()
  throws GSSException {

    // Cannot compute digest without the encoding
    if (encoded == null) {
      I18NException.throwGSSException
        (GSSException.UNAVAILABLE, 0,
         t_messages[1]);
    }
    // Encoding available, compute the digest
    try {
      MessageDigest messageDigest = MessageDigest.getInstance
        (t_messages[2]);
      // Compute the digest on the encoded value
      messageDigest.update(encoded);
      digest = messageDigest.digest();
      // Make sure the digest is 16 bytes
      if (digest.length != 16) {
        digest = null;
        Integer[] args = new Integer[]{ new Integer(digest.length),
                                        new Integer(16) };
        I18NException.throwGSSException(GSSException.FAILURE,
                                        0,
                                        t_messages[4], args);
      }
    }
    catch (GSSException gsse) {
      throw gsse;
    }
    catch (Exception e) {
      I18NException.throwGSSException
        (GSSException.FAILURE, 0,
         t_messages[3],
         new String[]{ e.toString() });
      return null;
    }

    debug.out(6,t_messages[5]);
    debug.out(6,digest);
    // Return the digest
    return(digest);
  }

  /**
   * Returns a 16 byte trivial message digest filled with value zero.
   *
   * @return byte[] containing 16 bytes all with value zero.
   */
  static byte[] zeroDigest() {
    byte[] zeros = new byte[16];
    for (int i = 0; i < zeros.length; i++)
      zeros[i] = 0;
    debug.out(6,t_messages[0]);
    return(zeros);
  }

  /**
   * Recomputes the digest for this channel binding and compares
   * the results with that presented.
   *
   * @param inputDigest the channel binding checksum.
   * @return boolean true if the digest matches.
   * @exception GSSException if there was an error computing the
   * digest or if the digest is found to be bad.
   */
  private boolean verifyDigest(byte[] inputDigest)
  throws GSSException {
    // catch this problem before anything else
    if (inputDigest == null) {
      I18NException.throwGSSException(GSSException.FAILURE,
                                      0,
                                      t_messages[6]);
    }
    if (encoded == null) encode();
    if (digest == null) computeDigest();
    // Everything is fine, just fine, now byte compare items
    return(Arrays.equals(digest, inputDigest));
  }

  /**
   * Static method to compute and compare inputting encoded channel
   * bindings with input digest contents. If the input binding is <CODE>
   * null</CODE> the comparison is said to succeed returning
   * <CODE>true</CODE>.
   *
   * @param inputBinding the un-encoded channel bindings.
   * @param inputDigest the channel binding checksum.
   * @return boolean true if the digest computed from the input
   * bindings matches with that presented.
   * @exception GSSException if there was an error computing the
   * digest or if the digest is found to be bad.
   */
  protected static boolean verifyBinding(HashedChannelBinding inputBinding,
                                         byte[] inputDigest)
  throws GSSException {
    return((inputBinding == null) ? true : inputBinding.verifyDigest(inputDigest));
  }

  /**
   * Compares the specified Object with this ChannelBinding object.
   *
   * @param obj the Object to compare with this ChannelBinding object.
   * @return true if the specified Object is equal to this
   * ChannelBinding object.
   */
  public boolean equals(Object obj) {

    try {
      if (obj != null && obj instanceof HashedChannelBinding) {

        // Unwrap the other object
        HashedChannelBinding other = (HashedChannelBinding) obj;
        // Compare application data
        if (!(Arrays.equals(this.applicationData,other.applicationData))){
          return false;
        }
        // Boolean variables to hold truth conditions
        boolean initiatorOK = false;
        boolean acceptorOK = false;

        if(initiatorAddress == null && other.initiatorAddress == null){
            initiatorOK = true;
        }
        else if(initiatorAddress == null || 
        		!initiatorAddress.equals(other.initiatorAddress)){
            initiatorOK = false;
        }
        else{
            initiatorOK = true;
        }

        if(!initiatorOK){
            return false;
        }
        if(acceptorAddress == null && other.acceptorAddress == null){
            acceptorOK = true;
        }
        else if(acceptorAddress == null || 
        		!acceptorAddress.equals(other.acceptorAddress)){
            acceptorOK = false;
        }
        else{
            acceptorOK = true;
        }
        
        return(acceptorOK);
      }
      else
        return super.equals(obj);
    }
    catch (Exception e) {
      return false;
    }
  }

}
