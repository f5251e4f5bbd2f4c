package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Hashtable;
import java.util.Map;

/**
 * The registry of context state that the ContextCleaner scans: each entry,
 * keyed by a context identifier, holds that context's state tables.
 * The first registration starts the cleaner.
 */
final class ContextRegistry {

  // Seconds between two scans of the cleaner
  static int cleanupInterval = 300;

  private static final Hashtable registry = new Hashtable();
  private static final Debug debug = new Debug();
  private static ContextCleaner cleaner = null;

  // This entry's context state tables
  private final Map[] contexts;

  private ContextRegistry(Map[] contexts) {
    this.contexts = contexts;
  }

  /**
   * Registers (or refreshes) the state tables of a context and records
   * the time of its last activity.
   */
  static synchronized void register(String identifier, Map[] contexts) {
    registry.put(identifier, new ContextRegistry(contexts));
    if (cleaner == null) {
      cleaner = new ContextCleaner(cleanupInterval);
      cleaner.setDaemon(true);
      cleaner.start();
    }
    cleaner.recordTimestamp(identifier, System.currentTimeMillis());
  }

  static Debug getDebug() {
    return debug;
  }

  static Hashtable getRegistry() {
    return registry;
  }

  static Map[] getContexts(ContextRegistry entry) {
    return entry.contexts;
  }
}
