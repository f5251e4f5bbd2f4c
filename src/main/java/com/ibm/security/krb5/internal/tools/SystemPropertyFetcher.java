/*
 * A privileged action that, when run, reads one system property and returns its value, or null
 * when the property is not set. The property name is produced once, at class load, by passing a
 * constant through decode. The options object given to the constructor is kept in a field, but run
 * does not refer to it.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyFetcher implements PrivilegedAction {
    private static final String propertyName = decode("");
    final KrbToolOptions owner;

    SystemPropertyFetcher(KrbToolOptions owner) {
        this.owner = owner;
    }

    @Override
    public Object run() {
        // The result is returned as an Object, so a caller has to cast it to String.
        return System.getProperty(propertyName);
    }

    // XOR-decodes an obfuscated string constant with a five-step key
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its index mod 5: index 0 uses 14, and index 7
        // uses 93. Applying the same XOR again restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes the decoded name share the string pool entry of any equal literal.
        return new String(chars).intern();
    }
}
