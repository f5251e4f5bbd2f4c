/*
 * Runs one in-process Kerby KDC for the whole JVM, started on the first call and reused by every
 * later call. Each call to start, including the ones made through keytab and login, points
 * java.security.krb5.conf back at the KDC's generated configuration, because other tests clear or
 * replace that property. login is the shared way for tests to obtain a real TGT.
 */
package com.ibm.security.krb5;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * One real KDC for the tests: Apache Kerby in process on 127.0.0.1, with alice
 * (password alice-pw) and bob (in a keytab). start() hands its krb5.conf to the
 * library through java.security.krb5.conf.
 */
public final class TestKdc
{
  public static final String REALM = "EXAMPLE.COM";
  public static final char[] PASSWORD = "alice-pw".toCharArray();
  /**
   * Stays null until the first start completes and then marks the KDC as running; start is
   * synchronized so that two callers cannot both create it.
   */
  private static File dir;

  public static synchronized File start() throws Exception
  {
    if (dir == null) {
      File work = Files.createTempDirectory("kdc").toFile();
      int port;
      // Binding port 0 lets the operating system pick a free port; the socket is closed so that
      // Kerby can bind that port itself.
      try (ServerSocket socket = new ServerSocket(0)) {
        port = socket.getLocalPort();
      }
      SimpleKdcServer kdc = new SimpleKdcServer();
      kdc.setWorkDir(work);
      kdc.setKdcHost("127.0.0.1");
      kdc.setKdcRealm(REALM);
      kdc.setKdcTcpPort(port);
      kdc.setAllowUdp(false);
      kdc.init();
      kdc.createPrincipal("alice", new String(PASSWORD));
      kdc.createPrincipal("bob", "bob-pw");
      // bob's keys are exported to the work directory before start, so keytab can return that
      // file.
      kdc.exportPrincipal("bob", new File(work, "bob.keytab"));
      kdc.start();
      dir = work;
    }
    // This is set on every call, not only the first, because ConfigTest clears the property after
    // each of its tests.
    System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
    return dir;
  }

  public static File keytab() throws Exception
  {
    // Going through start makes sure the KDC and the keytab file exist before the path is used.
    return new File(start(), "bob.keytab");
  }

  public static PrincipalName tgs() throws Exception
  {
    return new PrincipalName("krbtgt/" + REALM + "@" + REALM);
  }

  /** alice's password login, done. */
  public static KrbAsReqBuilder login() throws Exception
  {
    start();
    KrbAsReqBuilder builder = new KrbAsReqBuilder(new PrincipalName("alice@" + REALM), PASSWORD);
    builder.setTarget(tgs());
    // action runs the AS exchange against the KDC and returns the builder; callers then read
    // getCreds and getCCreds from it.
    return builder.action();
  }
}
