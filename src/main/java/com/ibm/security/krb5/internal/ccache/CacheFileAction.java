package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Returns the path of the file that a file credentials cache was read from or
 * written to.
 */
class CacheFileAction implements PrivilegedAction {
    private final FileCredentialsCache cache;

    CacheFileAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    public Object run() {
        return cache == null ? null : cache.cacheFile;
    }
}
