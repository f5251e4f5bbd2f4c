/*
 * Serves as the base for a Kerberos credentials cache. The static factories hand every load,
 * creation or stream read to FileCredentialsCache, sometimes after trimming a five-character
 * prefix from the cache name. Subclasses supply lookup, acquisition and destruction. readFrom
 * fills the shared public fields from a CCacheInputStream in a fixed order: version marker,
 * optional header, principal, then credentials until the stream runs dry.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public abstract class CredentialsCache
{
  /**
   * Starts as 0x503; readFrom replaces it with the marker read from the stream.
   */
  public int version = 1283;
  /**
   * Only readFrom sets this: it holds the header for version 0x504 and is null for the other
   * accepted versions.
   */
  public CCacheHeader config;
  public PrincipalName principal;
  public Realm realm;
  /**
   * Holds Credentials2 objects that readFrom appends in stream order.
   */
  public Vector credentials = new Vector();
  static CredentialsCache instance = null;
  static String defaultName;
  private static final String[] strings;

  static
  {
    // Each entry is decoded once here, so the factories and readFrom can look texts up by index.
    String[] encoded = { "", "", "", "", "", "", "", "", "" };
    String[] strs = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      strs[i] = decode(encoded[i]);
    }
    strings = strs;
  }

  // Each character is XOR-ed with a key that repeats every five positions.
  private static String decode(String s)
  {
    char[] c = s.toCharArray();
    for (int k = 0; k < c.length; k++) {
      int key;
      switch (k % 5) {
      case 0:
        key = 63;
        break;
      case 1:
        key = 64;
        break;
      case 2:
        key = 28;
        break;
      case 3:
        key = 26;
        break;
      default:
        key = 11;
        break;
      }
      c[k] = (char)(c[k] ^ key);
    }
    return new String(c).intern();
  }

  public CredentialsCache()
  {
  }

  public static CredentialsCache getInstance(PrincipalName principal)
  {
    return FileCredentialsCache.load(principal, null);
  }

  public static CredentialsCache getInstanceFromPath(String cacheName)
  {
    // The length check keeps substring from throwing on names shorter than five characters;
    // matching names lose those five characters before loading.
    if (cacheName.length() >= 5 && cacheName.substring(0, 5).equalsIgnoreCase(strings[2]))
      return FileCredentialsCache.load(null, cacheName.substring(5));

    return FileCredentialsCache.load(null, cacheName);
  }

  public static CredentialsCache getInstanceForPrincipal(PrincipalName principal, String cacheName)
  {
    // Unlike the path lookup, this accepts a null cacheName and passes it on unchanged; the prefix
    // test ignores case.
    if (cacheName != null && cacheName.length() >= 5 && cacheName.regionMatches(true, 0, strings[1], 0, 5))
      return FileCredentialsCache.load(principal, cacheName.substring(5));

    return FileCredentialsCache.load(principal, cacheName);
  }

  public static CredentialsCache getDefaultInstance()
  {
    return FileCredentialsCache.loadDefault();
  }

  public static CredentialsCache fromStream(PrincipalName principal, InputStream is) throws IOException, KrbException
  {
    return new FileCredentialsCache(principal, is);
  }

  public static CredentialsCache getCacheOfType(PrincipalName principal, String cacheName)
  {
    // Same prefix rule as the path lookup, but the cache is created with createAt instead of
    // loaded; cacheName must not be null.
    if (cacheName.length() >= 5 && cacheName.regionMatches(true, 0, strings[0], 0, 5))
      return FileCredentialsCache.createAt(principal, cacheName.substring(5));

    return FileCredentialsCache.createAt(principal, cacheName);
  }

  public static CredentialsCache getPrincipalCache(PrincipalName principal)
  {
    return FileCredentialsCache.createAtDefaultPath(principal);
  }

  public static String getDefaultName() {
    return defaultName;
  }

  public abstract PrincipalName getPrincipal();

  public abstract void addCredential(Credentials2 credential);

  public abstract void load()
    throws IOException, KrbException;

  public abstract Credentials2[] getCredentials();

  public abstract Credentials2 getFirstCredential();

  public abstract Credentials2 findCredential(PrincipalName principal, Realm realm);

  public abstract Credentials2 acquireCredential(LoginOptions options, PrincipalName principal, Realm realm);

  public abstract void destroy();

  synchronized void readFrom(CCacheInputStream cis)
    throws IOException, KrbException
  {
    // The marker comes first because it decides whether a header follows.
    this.version = cis.readMarker();
    if (Krb5Debug.on(3)) {
      Krb5Debug debug = new Krb5Debug(strings[8] + Thread.currentThread().getName() + strings[3]);

      debug.out(3, strings[4] + Integer.toHexString(this.version));
    }

    // Only cache file format versions 0x501 to 0x504 are accepted.
    switch (this.version)
    {
    default:
      I18NException.throwIOException(strings[7], new String[] { strings[6] + Integer.toHexString(this.version) });
      break;
    case 1284:
    case 1281:
    case 1282:
    case 1283:
    }

    if (this.version == 1284)
      this.config = cis.readHeader();
    else {
      this.config = null;
    }
    PrincipalName p = cis.readPrincipal();
    // A cache built for a given principal keeps it only if the stream's principal matches; one
    // built without a principal adopts the stream's.
    if (this.principal == null)
      this.principal = p;
    else if (!this.principal.match(p)) {
      I18NException.throwIOException(strings[5]);
    }

    // The realm follows whichever principal was kept, so a preset principal's realm wins.
    this.realm = this.principal.getRealm();

    // Reads until available() reports zero, and drops any readCredential result that is null
    // instead of storing it.
    while (cis.available() > 0) {
      Credentials2 c = cis.readCredential();
      if (c != null)
        this.credentials.addElement(c);
    }
  }
}
