/*
 * Writes krb5.conf text into a temporary directory, points java.security.krb5.conf at it and reads
 * the result through Config.getInstance. The tests cover section lookup, realm blocks with
 * repeated kdc lines and a nested block, the default realm and its errors, a missing file, and the
 * realm system property taking precedence.
 */
package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.jgss.mech.krb5.Krb5RealmUtil;
import com.ibm.security.krb5.KrbException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest
{
  @TempDir
  Path dir;

  Config load(String text) throws Exception
  {
    // The file name includes the text's hash, so each distinct configuration is written to its own
    // file.
    Path file = Files.writeString(this.dir.resolve("krb5-" + text.hashCode() + ".conf"), text);
    System.setProperty("java.security.krb5.conf", file.toString());
    return Config.getInstance();
  }

  @AfterEach
  void clear()
  {
    // Both properties are cleared after every test, so a file path or realm override cannot leak
    // into later tests.
    System.clearProperty("java.security.krb5.conf");
    System.clearProperty("java.security.krb5.realm");
  }

  @Test
  void readsSectionsAndRealmBlocks() throws Exception
  {
    Config config = load("# comment\n[libdefaults]\n  default_realm = EXAMPLE.COM\n  ticket_lifetime = \"10h\"\n"
        + "[realms]\n  EXAMPLE.COM = {\n    kdc = kdc1.example.com:750\n    kdc = kdc2.example.com\n"
        + "    admin = {\n      kdc = nested\n    }\n  }\n  OTHER.ORG = { }\n");
    assertEquals("EXAMPLE.COM", config.getDefaultRealm());
    assertEquals("10h", config.getDefault("ticket_lifetime", "libdefaults"));
    // getDefault looks only in the named section, so the key found under libdefaults is null under
    // realms.
    assertNull(config.getDefault("ticket_lifetime", "realms"));
    // The kdc inside the nested admin block is not part of EXAMPLE.COM's list; only the two direct
    // kdc lines are, in file order.
    assertArrayEquals(new String[] { "kdc1.example.com:750", "kdc2.example.com" }, config.getKdcList("EXAMPLE.COM"));
    // An empty realm block gives an empty array, not null.
    assertEquals(0, config.getKdcList("OTHER.ORG").length);
    // Without a noaddresses setting, useAddresses is false; setting noaddresses = false turns it
    // to true.
    assertFalse(config.useAddresses());
    config.resetDefaultRealm("OTHER.ORG");
    assertEquals("OTHER.ORG", config.getDefaultRealm());
  }

  @Test
  void missingRealmAndUnreadableFile() throws Exception
  {
    Config config = load("[libdefaults]\n  noaddresses = false\n");
    assertTrue(config.useAddresses());
    // With no default_realm in the file and no realm property, getDefaultRealm throws KrbException
    // with KRB_ERR_NO_REALM.
    assertEquals(Krb5.KRB_ERR_NO_REALM, assertThrows(KrbException.class, config::getDefaultRealm).returnCode());
    System.setProperty("java.security.krb5.conf", this.dir.resolve("absent.conf").toString());
    // A path to a file that does not exist makes getInstance throw KrbException with
    // KRB_ERR_NO_CONFIG.
    assertEquals(Krb5.KRB_ERR_NO_CONFIG, assertThrows(KrbException.class, Config::getInstance).returnCode());
  }

  @Test
  void realmPropertyOverridesConfiguration() throws Exception
  {
    load("[libdefaults]\n  default_realm = EXAMPLE.COM\n");
    System.setProperty("java.security.krb5.realm", "PROPERTY.ORG");
    // The realm system property wins over default_realm from the file.
    assertEquals("PROPERTY.ORG", Krb5RealmUtil.getDefaultRealmString());
  }
}
