/*
 * Returns the user.name system property as a PrivilegedAction, or null when it is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the user's name.
 */
class UserNameAction implements PrivilegedAction {
    public Object run() {
        return System.getProperty("user.name");
    }
}
