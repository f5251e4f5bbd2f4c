/*
 * Checks KrbToolOptions: the first argument is the client principal, the second is the service,
 * the cache defaults to KRB5CCNAME, and a realm override replaces the principal's realm. A third
 * name is rejected, and both property helpers refuse a null name.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class KrbToolOptionsTest {

    @Test
    void clientServiceAndDefaultCacheFromTheCommandLine() throws Exception {
        KrbToolOptions options = new KrbToolOptions(new String[] { "alice@EXAMPLE.COM", "host/server" });
        assertEquals("alice@EXAMPLE.COM", options.getPrincipal().toString());
        assertEquals("EXAMPLE.COM", options.getRealm());
        assertEquals("host/server", options.serviceName);
        // The cache name is the canonical path of KRB5CCNAME, so the test environment must set
        // that variable.
        assertEquals(new File(System.getenv("KRB5CCNAME")).getCanonicalPath(), options.ccacheName);
        assertTrue(options.getAutoCache());
        // After the override, getRealm no longer returns the realm taken from the principal.
        options.setRealmOverride("OTHER.ORG");
        assertEquals("OTHER.ORG", options.getRealm());
    }

    @Test
    void aThirdNameIsRejected() {
        assertThrows(IllegalArgumentException.class,
                () -> new KrbToolOptions(new String[] { "alice@EXAMPLE.COM", "host/server", "extra" }));
    }

    @Test
    void hiddenPropertyNamesCannotBeRead() {
        // Both helpers throw IllegalArgumentException when run with a null property name.
        assertThrows(IllegalArgumentException.class, () -> new SystemPropertyFetcher(null).run());
        assertThrows(IllegalArgumentException.class, () -> new SystemPropertyReader(null).run());
    }
}
