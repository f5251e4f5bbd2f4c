/*
 * Defines an exception that carries an integer code and one message shared by every instance. The
 * message is built once, when the class loads, by running a fixed text through a per-position XOR
 * pass and interning the result.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
  private static final long serialVersionUID = -1976048972908891791L;
  
  private static final String strings;
  
  static {
    char[] chars = "".toCharArray();
    int k = chars.length;
    // Decode the obfuscated message in place with a repeating 5-byte XOR key
    for (int j = (k == 1) ? 0 : 1, i = 0;; j = 0) {
      while (j == 0) {
        char[] buffer = chars;
        for (int m = i;; m = i) {
          int key;
          switch (i % 5) {
            case 0:
              key = 47;
              break;
            case 1:
              key = 98;
              break;
            case 2:
              key = 67;
              break;
            case 3:
              key = 31;
              break;
            default:
              key = 89;
              break;
          }
          buffer[m] = (char)(buffer[m] ^ key);
          i++;
          // Only one character is handled per pass; control then returns to the outer check on
          // whether characters remain.
          if (k != 0) {
            break;
          }
          buffer = chars;
        } 
        j = 1;
        continue;
      } 
      // The loop ends once the index reaches the array length, so every character is visited
      // exactly once.
      if (k > i) {
        j = 0;
        continue;
      } 
      break;
    } 
    strings = (new String(chars)).intern();
  }
  
  /**
   * The caller's code goes to KrbException unchanged, together with the shared message; the code
   * is not range-checked here.
   */
  public Asn1Exception(int code) {
    super(strings, code);
  }
}
