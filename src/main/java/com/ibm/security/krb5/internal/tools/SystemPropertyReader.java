/*
 * A privileged action that, when run, reads one system property and returns its value, or null
 * when it is not set. The property name is fixed when the class loads, from decode applied to a
 * constant. The options object is stored by the constructor, but run never reads it.
 */
package com.ibm.security.krb5.internal.tools;

import java.security.PrivilegedAction;

class SystemPropertyReader implements PrivilegedAction {
    private static final String propertyName = decode("");
    final KrbToolOptions owner;

    SystemPropertyReader(KrbToolOptions owner) {
        this.owner = owner;
    }

    @Override
    public Object run() {
        // The value comes back typed as Object, and it is null when no such property exists.
        return System.getProperty(propertyName);
    }

    // XOR-decodes an obfuscated string constant with a five-step key
    private static String decode(String encoded) {
        // Each char is XORed with a key chosen by its index mod 5: index 0 uses 73, and index 6
        // uses 77. The transform undoes itself when applied twice.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 77;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
