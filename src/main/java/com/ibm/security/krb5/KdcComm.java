package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.Krb5;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a request to the KDCs of a realm over TCP (RFC 4120 7.2.2: each
 * message preceded by its length, 4 bytes big-endian), trying each KDC the
 * configuration lists in turn; port 88 when an entry names none.
 */
public class KdcComm
{
  private static final Krb5Debug debug = new Krb5Debug("KdcComm ");
  private final String realm;

  public KdcComm(String realm)
  {
    this.realm = realm;
  }

  /** The reply of the first KDC that answers; KrbException 602 when none does. */
  public byte[] send(byte[] request) throws KrbException, IOException
  {
    for (String kdc : Config.getInstance().getKdcList(this.realm)) {
      int colon = kdc.indexOf(':');
      try (Socket socket = new Socket()) {
        socket.connect(new InetSocketAddress(colon > 0 ? kdc.substring(0, colon) : kdc, colon > 0 ? Integer.parseInt(kdc.substring(colon + 1)) : 88), 30000);
        socket.setSoTimeout(30000);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(request.length);
        out.write(request);
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] reply = new byte[in.readInt()];
        in.readFully(reply);
        return reply;
      } catch (IOException | NumberFormatException e) {
        debug.out(Krb5Debug.KDC, kdc + ": " + e);
      }
    }
    throw new KrbException(Krb5.KRB_ERR_NO_KDC);
  }
}
