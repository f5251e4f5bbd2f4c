/*
 * Holds a ticket together with its session key, principals, flags, times and client addresses, all
 * fixed at construction. The getters hand back the stored references, and toCCreds repackages the
 * same values for the credentials cache.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credentials2;

/** A ticket with its session key and the facts the KDC told about it. */
public class Credentials
{
  private final Ticket ticket;
  private final PrincipalName client;
  private final PrincipalName server;
  private final EncryptionKey sessionKey;
  private final TicketFlags flags;
  private final KerberosTime authTime;
  private final KerberosTime startTime;
  private final KerberosTime endTime;
  private final KerberosTime renewTill;
  private final HostAddresses cAddr;

  public Credentials(Ticket ticket, PrincipalName client, PrincipalName server, EncryptionKey sessionKey,
      TicketFlags flags, KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
      KerberosTime renewTill, HostAddresses cAddr)
  {
    this.ticket = ticket;
    this.client = client;
    this.server = server;
    // The key object is shared, not copied, so calling destroy on what getSessionKey returns also
    // clears the key these credentials hold.
    this.sessionKey = sessionKey;
    this.flags = flags;
    this.authTime = authTime;
    this.startTime = startTime;
    this.endTime = endTime;
    this.renewTill = renewTill;
    this.cAddr = cAddr;
  }

  public PrincipalName getClient()
  {
    return this.client;
  }

  public PrincipalName getServer()
  {
    return this.server;
  }

  public EncryptionKey getSessionKey()
  {
    return this.sessionKey;
  }

  public Ticket getTicket()
  {
    return this.ticket;
  }

  public KerberosTime getEndTime()
  {
    return this.endTime;
  }

  /** These credentials in the form the credentials cache keeps. */
  public Credentials2 toCCreds()
  {
    // The arguments go in the order Credentials2 takes them: principals, session key, the four
    // times, a fixed false, flags, addresses, null, the ticket and a final null.
    return new Credentials2(this.client, this.server, this.sessionKey, this.authTime, this.startTime,
        this.endTime, this.renewTill, false, this.flags, this.cAddr, null, this.ticket, null);
  }
}
