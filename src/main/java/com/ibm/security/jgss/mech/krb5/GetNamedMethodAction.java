/*
 * Builds a PrivilegedExceptionAction that looks up a public, parameterless method on the supplied
 * class by reflection. Its method name is decoded once in the static initializer and reused by
 * each run call.
 */
package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedExceptionAction;

final class GetNamedMethodAction implements PrivilegedExceptionAction {
    final Class targetClass;
    private static final String methodName;
    static {  
        // the method name is stored XOR-ed with a five character key
        char[] chars = "".toCharArray();
        int index = 0;
        while (index < chars.length) {
            int c = chars[index];
            
            // Each character uses one of five XOR key values in turn, so character 6 takes the
            // index-1 value, 0x77.
            switch (index % 5) {
              case 0: 
                c ^= 0x2E;
                break;
              case 1: 
                c ^= 0x77;
                break;
              case 2: 
                c ^= 0x32;
                break;
              case 3: 
                c ^= 0x14;
                break;
              default: 
                c ^= 0x73;
              }
            chars[index] = ((char)c);
            index++;
        }
        methodName = new String(chars).intern();
    }
    
    GetNamedMethodAction(Class targetClass) {
        this.targetClass = targetClass;
    }
    
    /**
     * No matching public zero-argument method makes getMethod throw NoSuchMethodException to the
     * caller.
     */
    public Object run() throws NoSuchMethodException {
        return this.targetClass.getMethod(methodName);
    }
}
