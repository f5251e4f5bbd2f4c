/*
 * Returns the java.io.tmpdir system property as a PrivilegedAction, or null when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the temporary directory.
 */
class TempDirAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("java.io.tmpdir");
    }
}
