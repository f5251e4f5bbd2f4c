package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

/**
 * Command line options for the Kerberos tools.
 * 
 */
class KrbToolOptions {
    private static final String[] stringTable;

    static {
        String[] data = new String[54];
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "" };
        // each entry is decoded by XOR-ing its characters with a five value key
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                int bitMask;
                switch (position % 5) {
                case 0:
                    bitMask = 73;
                    break;
                case 1:
                    bitMask = 83;
                    break;
                case 2:
                    bitMask = 60;
                    break;
                case 3:
                    bitMask = 44;
                    break;
                default:
                    bitMask = 95;
                }
                chars[position] = (char) (chars[position] ^ bitMask);
            }
            data[index] = new String(chars).intern();
        }
        stringTable = data;
    }

    public boolean enabled = false;

    // 0 = not given; 1 = set by an option; -1 = cleared by an option
    public short forwardSetting = 0;
    public short renewSetting = 0;
    public short proxiableSetting = 0;

    public boolean ticketFlag = false;

    // Time options

    /** requested start time for the ticket */
    public KerberosTime startTime;

    /** requested end time for the ticket */
    public KerberosTime endTime;

    /** requested renew_till time for the ticket */
    public String renewTill;

    public String keytabName; // name of keytab
    public String ccacheName; // name of the cache file
    private PrincipalName principal; // requested initial client

    /*
     * optional realm override for the given client principal
     */
    public String realmOverride;

    /** requested server name */
    String serviceName;

    /** if true, debug output is enabled */
    public boolean debugEnabled;

    /** false when caching has been turned off on the command line */
    private boolean autoCache = true;

    private boolean useKeytab = false;

    private String outputFile; // name of output file given on the command line

    /**
     * Create a set of options using the default cache path and the default
     * principal.
     * 
     * @exception RuntimeException
     *                if no default cache path can be found
     * @exception RealmException
     *                if a realm is invalid
     */
    public KrbToolOptions() throws RuntimeException, RealmException {
        ccacheName = FileCredentialsCache.getDefaultPath();
        if (ccacheName == null) {
            I18NException.throwRuntimeException(stringTable[20]);
        }
        principal = resolveDefaultPrincipal();
    }

    /**
     * Create a set of options from command line arguments.
     * 
     * @param args
     *            the command line arguments
     * 
     * @exception KrbException
     *                if the Kerberos configuration cannot be read or a realm
     *                cannot be set
     * @exception RuntimeException
     *                from FileCredentialsCache.getDefaultPath()
     * @exception IOException
     *                on I/O errors
     */
    public KrbToolOptions(String[] args) throws KrbException, RuntimeException,
            IOException {
        String princName = null;
        for (int i = 0; i < args.length; i++) {

            if (args[i].equals(stringTable[32]))
                forwardSetting = 1;
            else if (args[i].equals(stringTable[45]))
                forwardSetting = -1;
            else if (args[i].equals(stringTable[30]))
                proxiableSetting = 1;
            else if (args[i].equals(stringTable[25]))
                proxiableSetting = -1;
            else if (args[i].equals(stringTable[51]))
                renewSetting = 1;
            else if (args[i].equals(stringTable[34]))
                renewSetting = -1;
            else if (args[i].equals(stringTable[33])) {
                if (i + 1 < args.length && args[i + 1].startsWith("")) {
                    I18NException
                            .throwIllegalArgumentException(stringTable[36]);
                } else if (i == args.length - 1) {
                    // option given as the last argument
                    I18NException.throwIllegalArgumentException(
                            stringTable[53], new String[] { stringTable[31],
                                    stringTable[42] });
                } else {
                    // the next argument names the cache after a 5 character
                    // prefix
                    if (args[i + 1].length() < 5
                            || !args[i + 1].substring(0, 5).equalsIgnoreCase(
                                    stringTable[47])) {
                        I18NException.throwIllegalArgumentException(
                                stringTable[49], new String[] {
                                        stringTable[46], stringTable[38] });
                    }
                    ccacheName = args[i + 1].substring(5);
                    i++;
                }

            } else if (args[i].equals(stringTable[37])) {
                autoCache = false;
            } else if (args[i].equals(stringTable[29])) {
                useKeytab = true;

            } else if (args[i].equals(stringTable[48])) {
                if (outputFile != null) {
                    I18NException.throwIllegalArgumentException(
                            stringTable[52],
                            new String[] { stringTable[43] });
                } else if (i + 1 < args.length) {
                    outputFile = args[++i];
                } else {
                    I18NException.throwIllegalArgumentException(
                            stringTable[41],
                            new String[] { stringTable[27] });
                }
                useKeytab = true;

            } else if (args[i].equalsIgnoreCase(stringTable[44])) {
                printUsage();
                System.exit(0);

            } else {
                // This is either the client or server name.
                // The first non-option argument is the client.
                // The next is the server.

                if (princName == null) {
                    // This should be the client name
                    princName = args[i];
                    try {
                        principal = new PrincipalName(princName); // may throw
                                                                    // KrbException
                    } catch (Exception e) {
                        I18NException.throwIllegalArgumentException(
                                stringTable[28],
                                new String[] { princName });
                    }
                    if (principal.getRealm() == null) {
                        // append default realm
                        String defaultRealm = Config.getInstance().getDefault(
                                stringTable[39], stringTable[35]);
                        if (defaultRealm != null) {
                            principal.setRealm(defaultRealm);
                        } else {
                            I18NException
                                    .throwIllegalArgumentException(stringTable[26]);
                        }
                    }
                } else if (serviceName == null) {
                    serviceName = args[i];
                } else {
                    // serviceName already specified
                    I18NException
                            .throwIllegalArgumentException(stringTable[50]);
                }
            }
        }

        // If no client principal specified, use default
        if (principal == null) {
            if (!useKeytab) {
                principal = resolveDefaultPrincipal();
            }
        }

        // resolve ccache name value if not specified
        if (ccacheName == null) {
            ccacheName = FileCredentialsCache.getDefaultPath();
            if (ccacheName == null) {
                I18NException.throwRuntimeException(stringTable[40]);
            }
        }

    }

    public void setRealmOverride(String realm) throws RealmException {
        realmOverride = realm;
    }

    public String getRealm() {
        if (realmOverride != null)
            return realmOverride;
        if (principal != null)
            return principal.getRealmString();
        return null;
    }

    /**
     * Derive the default principal name.
     * <p>
     * 
     * The principal stored in the credentials cache is used if it can be
     * read; otherwise the principal is built from a system property. Returns
     * null if no default realm is available.
     */
    PrincipalName resolveDefaultPrincipal() {
        String princName;

        String defaultRealm = null;
        try {
            defaultRealm = Config.getInstance().getDefaultRealm(); // may
                                                                    // throw
                                                                    // KrbException
        } catch (KrbException e) {
            // Cannot find default realm
            return null;
        }

        // try the principal stored in the credentials cache

        String cachename = null;
        String propValue = (String) java.security.AccessController
                .doPrivileged(new java.security.PrivilegedAction() {
                    public Object run() {
                        return System.getProperty(stringTable[39]);
                    }
                });
        if (propValue != null && propValue.length() >= 5
                && propValue.substring(0, 5).equalsIgnoreCase(stringTable[24])) {
            propValue = propValue.substring(5);
            cachename = canonicalCachePath(propValue);
        } else {
            cachename = canonicalCachePath(propValue);
        }
        if (cachename != null) {
            try (CCacheInputStream is = new CCacheInputStream(
                        new FileInputStream(cachename))) {
                int version = is.readMarker();
                // 0x0504
                if (version == 1284) {
                    is.readHeader();
                }
                PrincipalName principal = is.readPrincipal();
                String realm = principal.getRealmString();
                if (realm == null) {
                    principal.setRealm(defaultRealm); // may throw RealmException
                    return principal;
                }
                if (!realm.equals(defaultRealm)) {
                    try {
                        Config.getInstance().resetDefaultRealm(realm);
                    } catch (KrbException e) {
                        // ignore
                    }
                }
                return principal;
            } catch (IOException ioe) {
                // inaccessible cache
            } catch (RealmException re) {
                // bad principal in cache
            }
        }

        // otherwise build the principal from a system property

        princName = (String) java.security.AccessController
                .doPrivileged(new java.security.PrivilegedAction() {
                    public Object run() {
                        return System.getProperty(stringTable[23]
                                + Thread.currentThread().getName()
                                + stringTable[22]);
                    }
                });

        if (Krb5Debug.on(12)) {
            new Krb5Debug(stringTable[23]
                    + Thread.currentThread().getName() + stringTable[22]).out(
                    12, stringTable[21] + princName);
        }

        if (defaultRealm == null) {
            // no default realm configured
            return null;
        }

        // build the PrincipalName

        PrincipalName userPrincipal = null;
        try {
            userPrincipal = new PrincipalName(princName); // may throw
                                                            // RealmException

            // append default realm if necessary

            if (userPrincipal.getRealm() == null) {
                userPrincipal.setRealm(defaultRealm);
            }
        } catch (RealmException re) {
            return null;
        }

        return userPrincipal;
    }

    // returns the canonical path of the cache file if the file or its parent
    // directory exists, otherwise null.
    String canonicalCachePath(String cache) {
        if (cache == null) {
            return null;
        }
        String name = null;
        try {
            name = new File(cache).getCanonicalPath();
            if (!new File(name).exists()) {
                if (!new File(new File(name).getParent()).isDirectory()) {
                    name = null;
                }
            }
        } catch (IOException e) {
            name = null;
        }
        return name;
    }

    void printUsage() {
        PropertyResource pr = PropertyResource.getGeneralInstance();
        String usageHead = pr.getFormattedString(stringTable[11],
                        new String[] { stringTable[16], stringTable[7],
                                stringTable[0], stringTable[8],
                                stringTable[14], stringTable[12],
                                stringTable[2], stringTable[19],
                                stringTable[5] });
        String usageTail = pr.getFormattedString(stringTable[18],
                        new String[] { stringTable[3], stringTable[10],
                                stringTable[9], stringTable[13],
                                stringTable[4], stringTable[1],
                                stringTable[15], stringTable[17],
                                stringTable[6] });
        System.out.println(usageHead + usageTail);
    }

    public boolean getAutoCache() {
        return autoCache;
    }

    public boolean getUseKeytab() {
        return useKeytab;
    }

    public String getOutputFile() {
        return outputFile;
    }

    public PrincipalName getPrincipal() {
        return principal;
    }

}
