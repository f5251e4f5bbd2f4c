package com.ibm.security.krb5.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Kerberos constants: the error codes of RFC 4120 and of this library, and
 * the keys of their messages in the exception bundle.
 */
public class Krb5
{
  // Library codes, above the RFC 4120 range.
  public static final int KRB_ERR_BAD_KDC_OPTION = 101;
  public static final int KRB_ERR_NO_REALM = 601;
  public static final int KRB_ERR_NO_KDC = 602;
  public static final int KRB_ERR_NONCE_MISMATCH = 603;
  public static final int KRB_ERR_BAD_REPLY = 604;
  public static final int KRB_ERR_NO_CONFIG = 605;
  public static final int KRB_ERR_BAD_NAME = 606;
  public static final int ASN1_BAD_ID = 901;

  private static final Map<Integer, String> keys = new HashMap<Integer, String>();

  static {
    int[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
        21, 22, 23, 24, 25, 26, 27, 28, 29, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42,
        43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 60, 61, 62, 63, 64, 65, 66, 67, 68,
        KRB_ERR_BAD_KDC_OPTION, KRB_ERR_NO_REALM, KRB_ERR_NO_KDC, KRB_ERR_NONCE_MISMATCH,
        KRB_ERR_BAD_REPLY, KRB_ERR_NO_CONFIG, KRB_ERR_BAD_NAME, ASN1_BAD_ID };
    for (int code : codes) {
      keys.put(code, "krb5.error." + code);
    }
  }

  /** The exception bundle's key for an error code, or null for an unknown code. */
  public static String getErrorMessageKey(int code)
  {
    return keys.get(code);
  }
}
