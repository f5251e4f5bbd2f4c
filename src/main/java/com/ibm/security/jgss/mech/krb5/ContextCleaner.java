package com.ibm.security.jgss.mech.krb5;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A spawnable thread to scavenge old and un-used context state
 * from the ContextRegistry.
 *
 */
class ContextCleaner extends Thread {

  // A hashtable of context IDs and their timestamps
  Hashtable timestamps = new Hashtable();
  // How often to look for stale records
  long interval = 0;
  boolean running = false;

  ContextCleaner (int seconds) {
    // delegate
    super();
    // time is in milli seconds
    interval = seconds * 1000;
  }

  public synchronized void recordTimestamp (String identifier, long time) {
    // insert the identifier and timestamp into this stamp
    timestamps.put(identifier, new Long(time));
  }

  public void run () {
    // run forever
    while (true) {
      try {
        sleep(interval);
      } catch (InterruptedException e) {
        // ignore
      }
      ContextRegistry.getDebug().out(4,cleaner_messages[0]);
      long now = System.currentTimeMillis();
      String key = null;
      for (Enumeration e = timestamps.keys(); e.hasMoreElements(); ) {
        key = (String)e.nextElement();
        // lock the registry entry while checking its timestamp
        ContextRegistry entry = (ContextRegistry) ContextRegistry.getRegistry().get(key);
        synchronized(entry) {
          if ((now - ((Long)timestamps.get(key)).longValue())
              >= (interval / 2)) { // last activity was at least half an interval ago
            ContextRegistry.getDebug().out(4,
                                    cleaner_messages[1]);
            for (int i = 0; i < ContextRegistry.getContexts(entry).length; i++) {
              if(ContextRegistry.getContexts(entry)[i] != null)
              {
                ContextRegistry.getContexts(entry)[i].clear();
                ContextRegistry.getContexts(entry)[i] = null;
              }
            }
          }
        }  // synchronized block
      }
    }
  }

  /** Table of message strings */
  private static final String [] cleaner_messages;

  static {
    String[] table = { "", "" };
    // each entry is stored XOR-ed with a five character key
    for (int n = 0; n < table.length; n++) {
      char[] chars = table[n].toCharArray();
      int i = 0;
      while (i < chars.length) {
        int c = chars[i];
        switch (i % 5) {
          case 0:
            c ^= 0x76;
            break;
          case 1:
            c ^= 0x1E;
            break;
          case 2:
            c ^= 0x21;
            break;
          case 3:
            c ^= 0x4F;
            break;
          default:
            c ^= 0x4C;
        }
        chars[i] = (char) c;
        i++;
      }
      table[n] = new String(chars).intern();
    }
    cleaner_messages = table;
  }
}
