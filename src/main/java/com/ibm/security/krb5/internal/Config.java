/*
 * Reads a krb5.conf-style file into nested maps and answers lookups for default values, the
 * default realm, the noaddresses setting and a realm's KDC list. getInstance chooses the path,
 * caches one parsed instance, and reparses only when the path differs from the cached one. Parsing
 * keeps a stack of open blocks. Every section and block maps each name to a list of values in file
 * order, where a value is either a String or a nested map. Lookups go through values, which
 * gathers a name's entries from every map in a list, so repeated sections or blocks are merged.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Kerberos configuration (krb5.conf): read from the system property
 * java.security.krb5.conf, else the KRB5_CONFIG environment variable, else
 * /etc/krb5.conf. Sections hold "name = value" lines and nested blocks
 * ("REALM = { kdc = host:port }"); a name may repeat.
 */
public class Config
{
  /**
   * Shared cache, read and replaced only inside the synchronized getInstance.
   */
  private static Config instance;

  private final String path;
  /**
   * Maps each section name to the list of section maps with that name.
   */
  private final Map<String, List<Object>> top;
  /**
   * When set by resetDefaultRealm, overrides the file's default_realm; null falls back to the
   * file.
   */
  private String defaultRealm;

  private Config(String path) throws KrbException
  {
    this.path = path;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
      this.top = parse(in);
    } catch (IOException e) {
      // Any read failure, including a missing file, becomes KRB_ERR_NO_CONFIG naming the path.
      throw new KrbException(Krb5.KRB_ERR_NO_CONFIG, "krb5.config.unreadable", new Object[] { path });
    }
  }

  /** The configuration of the current file; read again when its name changes. */
  public static synchronized Config getInstance() throws KrbException
  {
    // The property takes precedence over the environment variable, which takes precedence over the
    // fixed default. These are checked on every call, so changing the property between calls makes
    // the next call parse the new file.
    String path = System.getProperty("java.security.krb5.conf");
    if (path == null) {
      path = System.getenv("KRB5_CONFIG");
    }
    if (path == null) {
      path = "/etc/krb5.conf";
    }
    if (instance == null || !instance.path.equals(path)) {
      instance = new Config(path);
    }
    return instance;
  }

  private static Map<String, List<Object>> parse(BufferedReader in) throws IOException
  {
    Map<String, List<Object>> top = new LinkedHashMap<String, List<Object>>();
    // The top of this stack is the map that receives new entries. The stack is empty before the
    // first section header, so lines before any header are dropped.
    Deque<Map<String, List<Object>>> open = new ArrayDeque<Map<String, List<Object>>>();
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
        continue;
      }
      // A section header resets nesting, so a block left unclosed does not carry over into the
      // next section.
      if (line.startsWith("[") && line.endsWith("]")) {
        open.clear();
        Map<String, List<Object>> section = new LinkedHashMap<String, List<Object>>();
        add(top, line.substring(1, line.length() - 1).trim(), section);
        open.push(section);
      } else if (line.startsWith("}")) {
        // The section map itself is never popped, so an extra '}' is ignored.
        if (open.size() > 1) {
          open.pop();
        }
      } else if (!open.isEmpty() && line.indexOf('=') > 0) {
        int eq = line.indexOf('=');
        String name = line.substring(0, eq).trim();
        String value = line.substring(eq + 1).trim();
        // An opening brace starts a block, which becomes current unless the same line ends with
        // '}'. In that case, as in 'R = { }', the block is added without nesting and text between
        // the braces on that line is not parsed.
        if (value.startsWith("{")) {
          Map<String, List<Object>> block = new LinkedHashMap<String, List<Object>>();
          add(open.peek(), name, block);
          if (!value.endsWith("}")) {
            open.push(block);
          }
        } else {
          // One pair of surrounding double quotes is stripped; a lone quote character stays as it
          // is.
          if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
          }
          add(open.peek(), name, value);
        }
      }
    }
    return top;
  }

  /**
   * Appends rather than replaces, so a repeated name keeps every value in file order.
   */
  private static void add(Map<String, List<Object>> map, String name, Object value)
  {
    List<Object> values = map.get(name);
    if (values == null) {
      map.put(name, values = new ArrayList<Object>());
    }
    values.add(value);
  }

  @SuppressWarnings("unchecked")
  private static List<Object> values(List<Object> from, String name)
  {
    // Returns an empty list when from is null, so chained lookups such as realms followed by a
    // realm name need no null checks.
    List<Object> found = new ArrayList<Object>();
    if (from != null) {
      for (Object block : from) {
        if (block instanceof Map && ((Map<String, List<Object>>)block).get(name) != null) {
          found.addAll(((Map<String, List<Object>>)block).get(name));
        }
      }
    }
    return found;
  }

  /** The value of name in [section], or null when absent. */
  public String getDefault(String name, String section)
  {
    // The first String value is returned; nested blocks under the same name are passed over.
    for (Object value : values(this.top.get(section), name)) {
      if (value instanceof String) {
        return (String)value;
      }
    }
    return null;
  }

  public String getDefaultRealm() throws KrbException
  {
    // The value set by resetDefaultRealm takes precedence over the file; if neither exists,
    // KRB_ERR_NO_REALM is thrown.
    String realm = (this.defaultRealm != null) ? this.defaultRealm : getDefault("default_realm", "libdefaults");
    if (realm == null) {
      throw new KrbException(Krb5.KRB_ERR_NO_REALM);
    }
    return realm;
  }

  public void resetDefaultRealm(String realm)
  {
    this.defaultRealm = realm;
  }

  /** Whether requests carry the host's addresses: only when libdefaults says noaddresses = false. */
  public boolean useAddresses()
  {
    String value = getDefault("noaddresses", "libdefaults");
    // Only an explicit false-like value, matched case-insensitively, turns addresses on; an absent
    // setting or any other value, such as true, gives false.
    return value != null && value.matches("(?i)false|no|n|nil|off|0");
  }

  /** The KDCs of a realm ("host" or "host:port"), in the order the file lists them. */
  public String[] getKdcList(String realm) throws KrbException
  {
    // A null realm means the default realm, and that lookup can throw.
    if (realm == null) {
      realm = getDefaultRealm();
    }
    List<String> kdcs = new ArrayList<String>();
    // Looks up realms, then the block for this realm, then its kdc entries; an unknown realm gives
    // an empty array.
    for (Object value : values(values(this.top.get("realms"), realm), "kdc")) {
      if (value instanceof String) {
        // One kdc value may list several servers separated by whitespace or commas; for example,
        // 'a:88, b' gives a:88 and b, and empty pieces are dropped.
        for (String kdc : ((String)value).split("[\\s,]+")) {
          if (!kdc.isEmpty()) {
            kdcs.add(kdc);
          }
        }
      }
    }
    return kdcs.toArray(new String[kdcs.size()]);
  }
}
