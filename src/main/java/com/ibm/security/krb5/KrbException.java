/*
 * Represents a Kerberos failure with a numeric return code, an optional KRBError from the KDC, a
 * class label and a message. Constructors resolve the message from the return code through Krb5's
 * key table, from a message id looked up (and formatted with args) in a PropertyResource or a
 * supplied I18NResource, or from raw text. Protected variants delegate and then override the class
 * label. toString formats label, code and message through the general resource, while equality and
 * hashing use only the return code and KRBError.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

public class KrbException extends Exception
{
  private static final long serialVersionUID = 2128533996461728859L;
  /**
   * Stays 0 for constructors that take no return code.
   */
  private int returnCode;
  private String message;
  private KRBError krbError;
  private String className;
  private static final String[] STRINGS;

  static {
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    STRINGS = decoded;
  }

  // Strings are stored XOR-masked and unmasked once when the class is loaded.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int pos = 0;
    while (pos < chars.length) {
      int mask;
      switch (pos % 5) {
        case 0:
          mask = 2;
          break;
        case 1:
          mask = 66;
          break;
        case 2:
          mask = 46;
          break;
        case 3:
          mask = 77;
          break;
        default:
          mask = 45;
          break;
      }
      chars[pos] = (char)(chars[pos] ^ mask);
      pos++;
    }
    return new String(chars).intern();
  }

  /**
   * A null className keeps the label the delegated constructor set.
   */
  protected KrbException(String className, int returnCode)
  {
    this(returnCode);
    if (className != null)
      this.className = className;
  }

  protected KrbException(String className, String messageId, Object[] args)
  {
    this(messageId, args);
    if (className != null)
      this.className = className;
  }

  protected KrbException(String className, int returnCode, String messageId, Object[] args)
  {
    this(returnCode, messageId, args);
    if (className != null)
      this.className = className;
  }

  protected KrbException(String className, String messageId, boolean raw)
  {
    this(messageId, raw);
    if (className != null)
      this.className = className;
  }

  /**
   * A null messageId leaves message null, and toString then uses the format without a message.
   */
  public KrbException(String messageId, Object[] args)
  {
    this.krbError = null;
    this.className = STRINGS[6];
    if (messageId != null) {
      PropertyResource resource = PropertyResource.getExceptionInstance();

      if (args != null)
        this.message = resource.getFormattedString(messageId, args);
      else
        this.message = resource.getString(messageId);
    }
  }

  public KrbException(int returnCode)
  {
    this.krbError = null;

    this.className = STRINGS[2];
    this.returnCode = returnCode;
    this.message = errorMessage(returnCode);
  }

  /**
   * The KRBError kept here is what getError returns. KrbAsReqBuilder.sendRequest reads its etype
   * and PA data from it to build a retry.
   */
  public KrbException(int returnCode, KRBError krbError)
  {
    this.krbError = null;

    this.className = STRINGS[5];
    this.returnCode = returnCode;
    this.message = errorMessage(returnCode);
    this.krbError = krbError;
  }

  public KrbException(int returnCode, String messageId, Object[] args)
  {
    this(messageId, args);

    this.returnCode = returnCode;
  }

  /**
   * With raw false, message is a resource key resolved in the exception resource; with raw true it
   * is used verbatim.
   */
  public KrbException(int returnCode, String message, boolean raw)
  {
    this.krbError = null;

    this.className = STRINGS[0];
    if (raw)
      this.message = message;
    else {
      this.message = PropertyResource.getExceptionInstance().getString(message);
    }

    this.returnCode = returnCode;
  }

  public KrbException(String message, boolean raw)
  {
    this.krbError = null;

    this.className = STRINGS[1];
    if (raw)
      this.message = message;
    else
      this.message = PropertyResource.getExceptionInstance().getString(message);
  }

  /**
   * If either messageId or resource is null, message stays null.
   */
  public KrbException(String messageId, Object[] args, I18NResource resource)
  {
    this.krbError = null;

    this.className = STRINGS[7];
    if ((messageId == null) || (resource == null)) {
      return;
    }
    if (args != null)
      this.message = resource.getFormattedString(messageId, args);
    else
      this.message = resource.getString(messageId);
  }

  public KrbException(int returnCode, String messageId, Object[] args, I18NResource resource)
  {
    this(messageId, args, resource);
    this.returnCode = returnCode;
  }

  /**
   * The detail text is appended after one space to the message that the return code resolves to.
   */
  protected KrbException(String className, int returnCode, String detail)
  {
    this(returnCode);
    if (className != null) {
      this.className = className;
    }
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.message);
    buffer.append(" ");
    buffer.append(detail);
    this.message = buffer.toString();
    this.returnCode = returnCode;
  }

  public int returnCode() {
    return this.returnCode;
  }

  public String returnCodeMessage() {
    return errorMessage(this.returnCode);
  }

  /**
   * Returns null when Krb5 has no message key for the code, so callers get no text for unknown
   * codes.
   */
  public static String errorMessage(int returnCode) {
    PropertyResource resource = PropertyResource.getExceptionInstance();
    String key = Krb5.getErrorMessageKey(returnCode);
    if (key != null) {
      return resource.getString(key);
    }
    return null;
  }

  /**
   * Chooses between two format keys depending on whether a message exists, always passing the
   * class label and return code.
   */
  public String toString()
  {
    PropertyResource resource = PropertyResource.getGeneralInstance();
    if (this.message != null)
      return resource.getFormattedString(STRINGS[4], new Object[] { this.className, new Integer(this.returnCode), this.message });
    return resource.getFormattedString(STRINGS[3], new Object[] { this.className, new Integer(this.returnCode) });
  }

  public String getMessage()
  {
    return this.message;
  }

  public KRBError getError() {
    return this.krbError;
  }

  /**
   * With no KRBError, a return code of 24 hashes to 37 * 17 + 24 = 653. This matches equals, which
   * also ignores message and class label.
   */
  public int hashCode() {
    int hash = 17;
    hash = 37 * hash + this.returnCode;
    if (this.krbError != null) {
      hash = 37 * hash + this.krbError.hashCode();
    }

    return hash;
  }

  /**
   * Two exceptions with the same code and no KRBError are equal even when their messages differ.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof KrbException)) {
      return false;
    }
    KrbException other = (KrbException)obj;

    if (this.returnCode != other.returnCode)
      return false;
    if (this.krbError == null) {
      return other.krbError == null;
    }
    return this.krbError.equals(other.krbError);
  }
}
