package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the cache name in the environment variable KRB5CCNAME.
 */
class CacheEnvironmentAction implements PrivilegedAction {
    public Object run() {
        return System.getenv("KRB5CCNAME");
    }
}
