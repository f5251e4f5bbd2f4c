package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The flags of a ticket (RFC 4120 TicketFlags): 1 forwardable, 2 forwarded,
 * 3 proxiable, 4 proxy, 5 may-postdate, 6 postdated, 7 invalid, 8 renewable,
 * 9 initial, 10 pre-authent, 11 hw-authent.
 */
public class TicketFlags extends KerberosFlags
{
  private static final int[] REQUESTABLE = { 1, 3, 5, 8 };

  public TicketFlags(boolean[] flags)
  {
    super(flags);
  }

  public TicketFlags(DerValue der) throws IOException
  {
    super(der.getBitString());
  }

  /** True when the ticket has every flag (forwardable, proxiable, may-postdate, renewable) the options ask for. */
  public boolean match(LoginOptions options)
  {
    for (int bit : REQUESTABLE) {
      if (options.get(bit) && !get(bit)) {
        return false;
      }
    }
    return true;
  }
}
