package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user's home directory.
 */
class UserHomeAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("user.home");
    }
}
