/*
 * Runs a whole Kerberos login against an Apache Kerby KDC started inside this process. It sets up
 * a temporary work directory and a free TCP port, creates the realm and one principal, and points
 * the library at the krb5.conf in that directory. A password AS exchange then yields a TGT, whose
 * fields are printed. The credential is added to a file credentials cache and read back through a
 * second instance, and a login with a bad password shows the resulting KrbException. The KDC is
 * stopped in a finally block whatever happens.
 */
package com.ibm.security.example;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.Credentials2;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * The library's start: a KDC (Apache Kerby, in process on 127.0.0.1), an
 * initial ticket with a password, a file credentials cache, and what a wrong
 * password gives.
 */
public class KerberosExample
{
  public static void main(String[] args) throws Exception
  {
    File dir = Files.createTempDirectory("kerberos-example").toFile();
    int port;
    // Binding port 0 lets the system pick a free port; the socket is closed right away so the KDC
    // can take that same number over TCP.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    SimpleKdcServer kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir);
    kdc.setKdcHost("127.0.0.1");
    kdc.setKdcRealm("EXAMPLE.COM");
    kdc.setKdcTcpPort(port);
    kdc.setAllowUdp(false);
    kdc.init();
    kdc.createPrincipal("alice", "alice-secret");
    kdc.start();
    // Points the library at the krb5.conf in the work directory, which is where it finds this
    // realm's KDC host and port.
    System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
    try {
      PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM");
      KrbAsReqBuilder login = new KrbAsReqBuilder(alice, "alice-secret".toCharArray());
      // Targeting krbtgt/EXAMPLE.COM makes the AS reply a ticket-granting ticket.
      login.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
      Credentials tgt = login.action().getCreds();
      System.out.println("client:           " + tgt.getClient());
      System.out.println("server:           " + tgt.getServer());
      System.out.println("session key type: " + tgt.getSessionKey().getEType());
      System.out.println("end time:         " + tgt.getEndTime().toDate());

      String path = new File(dir, "krb5cc_alice").getPath();
      CredentialsCache cache = CredentialsCache.getCacheOfType(alice, path);
      cache.addCredential(login.getCCreds());
      cache.load();
      // The cache is opened again from its path, so what gets printed is read from the file rather
      // than taken from the object that wrote it.
      CredentialsCache saved = CredentialsCache.getInstanceFromPath(path);
      System.out.println("cache " + path + " holds, for " + saved.getPrincipal() + ":");
      for (Credentials2 c : saved.getCredentials()) {
        System.out.println("  " + c.serverName + " until " + c.endTime.toDate());
      }

      KrbAsReqBuilder wrong = new KrbAsReqBuilder(alice, "not-the-password".toCharArray());
      wrong.setTarget(new PrincipalName("krbtgt/EXAMPLE.COM@EXAMPLE.COM"));
      try {
        // Only KrbException is caught here; any other failure leaves main through the finally.
        wrong.action();
      } catch (KrbException e) {
        System.out.println("wrong password:   KrbException " + e.returnCode() + ": " + e.getMessage());
      }
    } finally {
      kdc.stop();
    }
  }
}
