/*
 * Keeps Kerberos credentials in a cache file and in the inherited credentials vector. The static
 * factories resolve a path, which they store in the static defaultName. Then either load reads an
 * existing file through CCacheInputStream, or create writes a fresh header and reads it back.
 * addCredential and the lookup methods work only on the in-memory vector. The instance load()
 * method writes the header and every held credential back to cacheFile. destroy clears that state
 * and deletes the file.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

public class FileCredentialsCache extends CredentialsCache implements CCacheReader {

    /**
     * Table of texts used for debug messages, config keys and path checks, filled once by the
     * static block below.
     */
    private static final String[] STRINGS;

    static {
        // Encoded texts, decoded once when the class is loaded
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        // Each character of each entry is XORed with a key picked by its position modulo 5, so the
        // keys repeat every five characters.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            while (i < chars.length) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 48;
                        break;
                    case 1:
                        key = 5;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 80;
                        break;
                    default:
                        key = 99;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            }
            // Interning lets equal decoded texts share one String instance.
            decoded[n] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    // the file this cache was read from or written to
    String cacheFile;

    /**
     * Used only by the factories, which then set cacheFile, principal and realm themselves.
     */
    private FileCredentialsCache() {
    }

    /**
     * Reads credentials from a caller-supplied stream rather than a named file, so cacheFile stays
     * null. When pn is non-null, principal and realm are set before readFrom runs. The stream is
     * closed even if reading fails.
     */
    FileCredentialsCache(PrincipalName pn, InputStream is) throws IOException, KrbException {
        if (pn != null) {
            principal = pn;
            realm = pn.getRealm();
        }
        CCacheInputStream cis = new CCacheInputStream(is);
        try {
            readFrom(cis);
        } finally {
            cis.close();
        }
    }

    /**
     * Resolves the cache path, reads it, and returns the populated cache, or null when the path
     * cannot be resolved or the file is absent. IOException and KrbException are printed to
     * standard output and also yield null, so callers never see a checked exception.
     */
    public static FileCredentialsCache load(PrincipalName pn, String cachename) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();

            if (cachename == null) {
                // Get the name of the FileCredentialsCache file
                defaultName = getDefaultPath();

                if (Krb5Debug.on(3)) {
                    new Krb5Debug(STRINGS[6] + Thread.currentThread().getName() + STRINGS[5])
                            .out(3, STRINGS[4] + defaultName);
                }
            } else {
                defaultName = canonicalizePath(cachename);
            }

            // A null path comes from canonicalizePath when the parent directory is missing; a path
            // that does not exist yet still fails here, so load never creates a file.
            if (defaultName == null || !new File(defaultName).exists()) {
                return null;
            }

            fcc.cacheFile = defaultName;
            // Set the principal, realm
            if (pn != null) {
                fcc.principal = pn;
                fcc.realm = pn.getRealm();
            }
            // get the credentials by reading the file
            CCacheInputStream cis = new CCacheInputStream(new FileInputStream(defaultName));
            try {
                // init creds
                fcc.readFrom(cis);
            } finally {
                // close the file
                cis.close();
            }
            return fcc;
        } catch (java.io.IOException exc) {
            System.out.println(exc);
        } catch (KrbException exc) {
            System.out.println(exc);
        }
        return null;
    }

    /**
     * Same as load with no principal and the default path from getDefaultPath.
     */
    public static FileCredentialsCache loadDefault() {
        return load(null,null);
    }

    /**
     * Creates a new cache file at the canonicalized path, overwriting any existing one, and
     * returns null on a bad path or any IOException or KrbException.
     */
    static FileCredentialsCache createAt(PrincipalName pn, String ccachePath) {
        try {
            FileCredentialsCache ccache = new FileCredentialsCache();
            defaultName = canonicalizePath(ccachePath);
            if (defaultName == null) {
                // cannot find CCache file
                return null;
            }
            ccache.create(pn, defaultName);
            return ccache;
        } catch (IOException | KrbException e) {
            // ignored
        }
        return null;
    }

    /**
     * Like createAt, but the path comes from getDefaultPath without canonicalizing, so a null path
     * reaches create unchecked.
     */
    static FileCredentialsCache createAtDefaultPath(PrincipalName pn) {
        try {
            FileCredentialsCache fcc = new FileCredentialsCache();
            defaultName = getDefaultPath();
            fcc.create(pn, defaultName);
            return fcc;
        } catch (IOException | KrbException e) {
            // ignore and return
            return null;
        }
    }

    boolean fileExists(String file) {
        if ((new File(file)).exists()) {
            return true;
        }
        else
            return false;
    }

    /**
     * Sets the principal, realm and file, picks a format version, writes a header-only file, then
     * reads it back so the in-memory state matches the file. pn must be non-null because its realm
     * is read at once.
     */
    synchronized void create(PrincipalName pn, String file)
            throws IOException, KrbException {
        String property = null;
        int ver = -1;

        principal = pn;
        realm = principal.getRealm();
        cacheFile = file;

        // A configured value outside 1..4, or one that does not parse as an int, falls back to -1,
        // meaning the default version.
        try {
            property =
                    Config.getInstance().getDefault
                            (STRINGS[22], STRINGS[21]);
            if (property != null) {
                ver = Integer.parseInt(property);
                if (ver < 1 || ver > 4) {
                    if (Krb5Debug.on(3)) {
                        new Krb5Debug(STRINGS[19] + Thread.currentThread().getName() + STRINGS[23]).out(3, STRINGS[25] + ver);
                    }
                    ver = -1;
                }
            }
        } catch (Exception e) {
            // fall back to the default version
            ver = -1;
        }

        // file format versions are 0x0501 to 0x0504
        if (ver == -1) {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(STRINGS[24] + Thread.currentThread().getName() + STRINGS[28]).out(3, STRINGS[18]);
            }
            version = 0x503;
        } else {
            if (Krb5Debug.on(3)) {
                new Krb5Debug(STRINGS[26] + Thread.currentThread().getName() + STRINGS[27]).out(3, STRINGS[20] + ver);
            }
            // Example: a configured value of 4 gives 0x500 + 4 = 0x504; no value gives 0x503.
            version = ver + 0x500;
        }

        // FileOutputStream truncates an existing file, so any credentials already stored there are
        // lost here.
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(file), version);
        try {
            cos.writeHeader(this.principal);
        } finally {
            cos.close();
        }

        // get the credentials by reading the file
        CCacheInputStream cis = new CCacheInputStream(new FileInputStream(file));
        try {
            // init creds
            this.readFrom(cis);
        } finally {
            // close the file
            cis.close();
        }
    }

    /**
     * Holds at most one credential per server name and realm when adding through this method. A
     * new credential replaces a cached match only if its end time is equal or later, and it then
     * moves to the end of the vector. A credential with no match is appended.
     */
    @Override
    public void addCredential(Credentials2 cred) {
        boolean found = false;
        if (credentials.isEmpty())
            credentials.addElement(cred);
        else {
            for (int i = 0; i < credentials.size(); i++) {
                Credentials2 cached = (Credentials2) credentials.elementAt(i);
                // Name components and realm are compared ignoring case, using namesEqual for the
                // component arrays.
                if ((namesEqual(cred.serverName.getNameStrings(),
                        cached.serverName.getNameStrings()))
                        && (cred.serverName.getRealmString()).equalsIgnoreCase(cached.serverName.getRealmString())) {
                    found = true;
                    if (cred.endTime.getTime() >= (cached.endTime).getTime()) {
                        if (Krb5Debug.on(3)) {
                            new Krb5Debug(STRINGS[17] + Thread.currentThread().getName() + STRINGS[13]).out(3, STRINGS[12]);
                        }
                        // The removal shifts the following elements down by one while the loop
                        // index still advances.
                        credentials.removeElementAt(i);
                        credentials.addElement(cred);
                    }
                }
            }
            if (!found) {
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(STRINGS[15] + Thread.currentThread().getName() + STRINGS[16]).out(3, STRINGS[14]);
                }
                credentials.addElement(cred);
            }
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    /**
     * Despite its name, this writes rather than reads. It truncates cacheFile and writes the
     * header, then every credential in vector order, with the version chosen in create or read
     * from the file.
     */
    @Override
    public synchronized void load() throws IOException, Asn1Exception {
        CCacheOutputStream cos = new CCacheOutputStream(new FileOutputStream(cacheFile), version);
        try {
            cos.writeHeader(principal);
            Credentials2[] ccreds = getCredentials();
            // getCredentials returns null for an empty vector, so only the header is written then.
            if (ccreds != null)
                for (int i = 0; i < ccreds.length; i++)
                    cos.writeCredentials(ccreds[i]);
        } finally {
            cos.close();
        }
    }

    /**
     * Equal only when both arrays have the same length and each pair of components matches
     * ignoring case; two empty arrays are equal.
     */
    boolean namesEqual(String[] n1, String[] n2) {
        if (n1.length != n2.length)
            return false;
        for (int i = 0; i < n1.length; i++) {
            if (!n1[i].equalsIgnoreCase(n2[i]))
                return false;
        }
        return true;
    }

    /**
     * Returns a fresh array of the vector's elements in order, or null rather than an empty array
     * when nothing is cached.
     */
    @Override
    public Credentials2[] getCredentials() {
        if (credentials.isEmpty())
            return null;

        Credentials2 result[] = new Credentials2[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            result[i] = (Credentials2) credentials.elementAt(i);
        }
        return result;
    }

    /**
     * With null options this is findCredential. Otherwise it returns the first credential in
     * vector order whose server matches, whose realm text is equal case-sensitively, and whose
     * flags match the options.
     */
    @Override
    public Credentials2 acquireCredential(LoginOptions options, PrincipalName server, Realm realm) {
        if (options == null) {
            return findCredential(server, realm);
        }
        Credentials2[] ccreds = getCredentials();
        if (ccreds == null)
            return null;
        for (int i = 0; i < ccreds.length; i++) {
            if (server.match(ccreds[i].serverName) &&
                    realm.toString().equals(ccreds[i].serverRealm.toString()) &&
                    ccreds[i].flags.match(options)) {
                return ccreds[i];
            }
        }
        return null;
    }

    /**
     * Returns the first credential in vector order whose server name matches and whose server
     * realm text equals realm's; null if none or if the cache is empty.
     */
    @Override
    public Credentials2 findCredential(PrincipalName server, Realm realm) {
        Credentials2[] ccreds = getCredentials();
        if (ccreds == null)
            return null;
        for (int i = 0; i < ccreds.length; i++) {
            if (server.match(ccreds[i].serverName) &&
                    realm.toString().equals(ccreds[i].serverRealm.toString())) {
                return ccreds[i];
            }
        }
        return null;
    }

    @Override
    public Credentials2 getFirstCredential() {
        Credentials2[] ccreds = getCredentials();
        if (ccreds == null)
            return null;
        // Scanning from the end returns the most recently appended qualifying credential.
        for (int i = ccreds.length - 1; i >= 0; i--) {
            // Requires a server name starting with a fixed prefix and a second name component
            // equal to the server realm; reading index 1 assumes at least two components.
            if (ccreds[i].serverName.toString().startsWith(STRINGS[7]) &&
                    ccreds[i].serverName.getNameStrings()[1].equals(ccreds[i].serverRealm.toString())) {
                return ccreds[i];
            }
        }
        return null;
    }

    /**
     * Clears the credentials, principal and realm first, so the cache is unusable afterwards even
     * if no file is deleted.
     */
    @Override
    public void destroy() {
        credentials = null;
        principal = null;
        realm = null;

        String path = (String) AccessController.doPrivileged(
                new CacheFileAction(this));
        // The file is deleted only when the privileged action's path is non-null and starts with a
        // fixed prefix; the result of delete is not checked.
        if (path != null && path.startsWith(STRINGS[0])) {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
                if (Krb5Debug.on(3)) {
                    new Krb5Debug(STRINGS[1] + Thread.currentThread().getName() + STRINGS[3])
                            .out(3, STRINGS[2] + path);
                }
            }
        }
    }

    /**
     * Uses the path from CacheEnvironmentAction when it canonicalizes to non-null. Otherwise it
     * builds one from the home directory, or the temp directory if home is null, plus a fixed file
     * name and the user name when known.
     */
    public static String getDefaultPath() {
        String fileName = STRINGS[9];
        String ccachePath = null;

        ccachePath = (String) AccessController.doPrivileged(
                new CacheEnvironmentAction());
        if (ccachePath != null) {
            ccachePath = canonicalizePath(ccachePath);
        }
        if (ccachePath == null) {
            String username = null;
            String homeDir = null;
            username = (String) AccessController.doPrivileged(
                    new UserNameAction());
            homeDir = (String) AccessController.doPrivileged(
                    new UserHomeAction());
            if (homeDir == null)
                homeDir = (String) AccessController.doPrivileged(
                        new TempDirAction());

            // Example: home /h, file name F and user u give /h + separator + "Fu"; with no user
            // name it is just /h + separator + F.
            if (username != null)
                ccachePath = homeDir + File.separator + fileName + "" + username;
            else
                ccachePath = homeDir + File.separator + fileName;
        }

        if (Krb5Debug.on(3)) {
            new Krb5Debug(STRINGS[10] + Thread.currentThread().getName() + STRINGS[8]).out(3, STRINGS[11]
                    + ccachePath);
        }
        return ccachePath;
    }

    /**
     * returns a canonical path name
     */
    static String canonicalizePath(String inCCachePath) {
        // canonicalize file name
        String path = null;
        // Returns null for null input or when canonicalizing throws IOException.
        try {
            if (inCCachePath == null) return null;
            path = (new File(inCCachePath)).getCanonicalPath();
            // A path that does not exist yet is kept only if its parent is an existing directory,
            // so a new cache file can be created there.
            if (!(new File(path)).exists()) {
                if (!(new File((new File(path)).getParent())).isDirectory())
                    path = null;
            }
        } catch (IOException e) {
            path = null;
        }
        return path;
    }

}
