/*
 * Holds one cached credential as public fields that the constructor fills once and that
 * CCacheOutputStream reads one by one. The constructor stores each argument as given, except the
 * two realms, which it takes from the client and server names. Both names must therefore be
 * non-null.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A credential as the credentials cache holds it.
 */
public class Credentials2 {
    public PrincipalName clientName;
    /**
     * The realms are taken from the names only at construction, so assigning a new name later does
     * not update them.
     */
    public Realm clientRealm;
    public PrincipalName serverName;
    public Realm serverRealm;
    public EncryptionKey key;
    public KerberosTime authTime;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public KerberosTime renewTill;
    /**
     * isEncInSKey is written to the cache as the byte 1 when true and 0 when false.
     */
    public boolean isEncInSKey;
    public TicketFlags flags;
    public HostAddresses caddr;
    public AuthorizationData authorizationData;
    public Ticket ticket;
    public Ticket secondTicket;

    public Credentials2(PrincipalName client, PrincipalName server, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, boolean isEncInSKey, TicketFlags flags,
            HostAddresses caddr, AuthorizationData authorizationData,
            Ticket ticket, Ticket secondTicket) {
        this.clientName = client;
        this.clientRealm = client.getRealm();
        this.serverName = server;
        this.serverRealm = server.getRealm();
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.authorizationData = authorizationData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
