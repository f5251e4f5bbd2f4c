/*
 * Logs in through TestKdc to get a real TGT and stores it in file credential caches. The caches
 * are then read back by path, by stream, by the default name taken from KRB5CCNAME, and at each
 * format version from 0x502 to 0x504. getCacheOfType creates the cache file, addCredential adds
 * the ticket, and the tests call load before reading the file back. destroy removes only that
 * cache's own file. Corrupt versions and a mismatched principal must raise IOException.
 */
package com.ibm.security.krb5.internal.ccache;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.TestKdc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CredentialsCacheTest {

    @TempDir
    File dir;

    /**
     * Compares field by field, with the end time compared in whole seconds and the realm compared
     * through its string form.
     */
    static void assertSameCredential(Credentials2 expected, Credentials2 actual) throws Exception {
        assertEquals(expected.clientName, actual.clientName);
        assertEquals(expected.serverName, actual.serverName);
        assertEquals(expected.serverRealm.toString(), actual.serverRealm.toString());
        assertEquals(expected.endTime.getTime() / 1000, actual.endTime.getTime() / 1000);
        assertArrayEquals(expected.key.getBytes(), actual.key.getBytes());
        assertArrayEquals(expected.flags.toBooleanArray(), actual.flags.toBooleanArray());
        assertArrayEquals(expected.ticket.asn1Encode(), actual.ticket.asn1Encode());
    }

    @Test
    void saveLoadFindAndDestroy() throws Exception {
        KrbAsReqBuilder login = TestKdc.login();
        Credentials2 tgt = login.getCCreds();
        PrincipalName alice = login.getCreds().getClient();
        String path = new File(dir, "krb5cc_alice").getPath();

        CredentialsCache cache = CredentialsCache.getCacheOfType(alice, path);
        // A newly created cache holds no credentials and returns null rather than an empty array.
        assertNull(cache.getCredentials());
        cache.addCredential(tgt);
        cache.load();

        CredentialsCache read = CredentialsCache.getInstanceFromPath(path);
        assertEquals(alice, read.getPrincipal());
        // 0x503 is the version a cache created through getCacheOfType is read back with.
        assertEquals(0x503, read.version);
        assertSameCredential(tgt, read.getCredentials()[0]);
        assertSameCredential(tgt, read.findCredential(TestKdc.tgs(), tgt.serverRealm));
        // acquireCredential with a null first argument still finds the TGT by server name and
        // realm.
        assertSameCredential(tgt, read.acquireCredential(null, TestKdc.tgs(), tgt.serverRealm));
        assertSameCredential(tgt, read.getFirstCredential());
        // A server name that is not in the cache gives null rather than an exception.
        assertNull(read.findCredential(new PrincipalName("host/other@" + TestKdc.REALM), tgt.serverRealm));
        try (FileInputStream in = new FileInputStream(path)) {
            assertSameCredential(tgt, CredentialsCache.fromStream(alice, in).getCredentials()[0]);
        }

        read.destroy();
        assertFalse(new File(path).exists());
        // Once the file is deleted, getInstanceFromPath returns null instead of throwing.
        assertNull(CredentialsCache.getInstanceFromPath(path));
    }

    @Test
    void defaultCacheFromKRB5CCNAME() throws Exception {
        KrbAsReqBuilder login = TestKdc.login();
        PrincipalName alice = login.getCreds().getClient();
        // The test environment must set KRB5CCNAME; the canonical path is used because
        // getDefaultName is expected to return exactly that form.
        String path = new File(System.getenv("KRB5CCNAME")).getCanonicalPath();
        CredentialsCache created = CredentialsCache.getCacheOfType(alice, path);
        created.addCredential(login.getCCreds());
        created.load();
        CredentialsCache cache = CredentialsCache.getInstance(alice);
        assertSameCredential(login.getCCreds(), cache.getCredentials()[0]);
        assertEquals(path, CredentialsCache.getDefaultName());
        // Destroying the default cache keeps its file from being left behind for later tests.
        cache.destroy();
    }

    @Test
    void eachCacheSavesAndDestroysItsOwnFile() throws Exception {
        File aliceFile = new File(dir, "cc_alice");
        File bobFile = new File(dir, "cc_bob");
        PrincipalName bob = new PrincipalName("bob@" + TestKdc.REALM);
        CredentialsCache alice = CredentialsCache.getCacheOfType(new PrincipalName("alice@" + TestKdc.REALM), aliceFile.getPath());
        // bob's cache is never loaded, yet its file exists and names bob, so getCacheOfType writes
        // the header on its own.
        CredentialsCache.getCacheOfType(bob, bobFile.getPath());
        alice.load();
        assertEquals(bob, CredentialsCache.getInstanceFromPath(bobFile.getPath()).getPrincipal());
        // Destroying alice's cache deletes only alice's file; bob's file stays in place.
        alice.destroy();
        assertFalse(aliceFile.exists());
        assertTrue(bobFile.exists());
    }

    @Test
    void everyWrittenVersionReadsBack() throws Exception {
        KrbAsReqBuilder login = TestKdc.login();
        for (int version = 0x502; version <= 0x504; version++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Writes the header and one credential at the given version; fromStream with a null
            // principal then accepts whichever principal the header names.
            CCacheOutputStream out = new CCacheOutputStream(bytes, version);
            out.writeHeader(login.getCreds().getClient());
            out.writeCredentials(login.getCCreds());
            out.close();
            CredentialsCache cache = CredentialsCache.fromStream(null, new ByteArrayInputStream(bytes.toByteArray()));
            assertEquals(version, cache.version);
            assertSameCredential(login.getCCreds(), cache.getCredentials()[0]);
        }
    }

    @Test
    void unknownVersionAndAnotherPrincipalAreRejected() throws Exception {
        // The first two bytes give version 0x505, one above the highest version written in the
        // test above, so reading stops with IOException.
        byte[] version = { 0x05, 0x05, 0, 0, 0, 1 };
        assertThrows(IOException.class, () -> CredentialsCache.fromStream(null, new ByteArrayInputStream(version)));
        File file = new File(dir, "cc");
        CredentialsCache.getCacheOfType(new PrincipalName("alice@" + TestKdc.REALM), file.getPath());
        byte[] written = Files.readAllBytes(file.toPath());
        // The file was written for alice, so asking fromStream for bob is rejected with
        // IOException.
        assertThrows(IOException.class, () -> CredentialsCache.fromStream(new PrincipalName("bob@" + TestKdc.REALM),
                new ByteArrayInputStream(written)));
    }
}
