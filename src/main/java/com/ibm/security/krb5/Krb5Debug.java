/*
 * Gates debug output for the Kerberos code by category: a static bit set holds one flag per level
 * constant, filled once at class load from an options string fetched through ConfigPropertyAction
 * and split by parseOptions. Instances add a per-logger prefix and the current thread name, and
 * print text, hex dumps or exceptions only when on(level) allows. All instances share the same
 * flags, so set, unset and any print failure change output for every logger. refreshDescription
 * rebuilds the text that toString returns from the current flags.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug
{
  /**
   * Level constants double as bit indexes into enabledLevels and as indexes into levelPrefixes;
   * ALL and OFF are control values that are never printed under.
   */
  public static final int ALL = 1;
  public static final int OFF = 2;
  public static final int CCACHE = 3;
  public static final int AS = 4;
  public static final int CONFIG = 5;
  public static final int EXCEPTION = 6;
  public static final int CRYPTO = 7;
  public static final int KTAB = 8;
  public static final int KDC = 9;
  public static final int RCACHE = 10;
  public static final int TGS = 11;
  public static final int TOOL = 12;
  public static final int UTIL = 13;
  public static final int LAST = 13;
  /**
   * One slot more than LAST so that index 13 fits; index 0 is never set by any method here.
   */
  private static final int LEVEL_SLOTS = 14;
  /**
   * Shared by every instance; replacing it with a new empty BitSet turns all output off at once.
   */
  private static BitSet enabledLevels;
  private static String debugOptions;
  private static String helpText;
  private static String description;
  private static final String[] levelPrefixes;
  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

  private String prefix = null;
  private static final String[] decodedStrings;

  public Krb5Debug()
  {
    this(null);
  }

  /**
   * A null prefix is stored as an empty string, so prefix is never null after construction.
   */
  public Krb5Debug(String str)
  {
    if (str != null)
      this.prefix = str;
    else
      this.prefix = "";
  }

  /**
   * Builds levelPrefixes[level] + prefix + " " + thread name + " " + str and prints it to standard
   * output.
   */
  public void out(int level, String str)
  {
    String thrName = Thread.currentThread().getName();

    // ALL and OFF are switches, not categories, so nothing is ever logged under them.
    if ((level == ALL) || (level == OFF))
    {
      return;
    }

    try {
      // BitSet.get returns false for an index beyond the set, so out(20, s) just returns; a
      // negative level throws and lands in the catch below.
      if (!on(level)) {
        return;
      }

      // The thread name is left out when it occurs inside the prefix at an index above zero.
      String thrNm = this.prefix.indexOf(thrName) > 0 ? "" : thrName;
      String estr = this.prefix == null ? levelPrefixes[level] + " " + 
        thrNm + " " + str : levelPrefixes[level] + this.prefix + " " + 
        thrNm + " " + str;

      System.out.println(estr);
      System.out.flush();
    } catch (Exception e) {
      // Any failure while printing disables every level for all instances and refreshes the
      // description text to match.
      System.out.println(decodedStrings[14] + e.toString());
      enabledLevels = new BitSet(LEVEL_SLOTS);
      refreshDescription();
    }
  }

  /**
   * Prints a hex dump of bytes from HexDumpEncoder.encodeBuffer; a null array prints a fixed text
   * instead of a dump.
   */
  public void out(int level, byte[] bytes)
  {
    String thrName = Thread.currentThread().getName();

    if ((level == ALL) || (level == OFF))
    {
      return;
    }

    try {
      if (!on(level)) {
        return;
      }
      String estr;
      if (bytes == null) {
        estr = this.prefix == null ? levelPrefixes[level] + decodedStrings[17] : 
          levelPrefixes[level] + this.prefix + decodedStrings[18];
      } else {
        String hexStr = this.hexEncoder.encodeBuffer(bytes);
        String thrNm = this.prefix.indexOf(thrName) > 0 ? "" : thrName;
        estr = this.prefix == null ? levelPrefixes[level] + " " + 
          thrNm + " " + hexStr : levelPrefixes[level] + this.prefix + " " + 
          thrNm + " " + hexStr;
      }

      System.out.println(estr);
      System.out.flush();
    } catch (Throwable e) {
      // Unlike the String overload, this catches any Throwable and prints nothing before disabling
      // all levels.
      enabledLevels = new BitSet(LEVEL_SLOTS);
      refreshDescription();
    }
  }

  /**
   * Delegates to out(level, bytes); bord has no effect on the output.
   */
  void printHexBytes(int level, byte[] bytes, String bord)
  {
    out(level, bytes);
  }

  /**
   * True when any category bit or ALL is set; the OFF bit, set by parseOptions when no options
   * exist, does not count.
   */
  public static boolean on()
  {
    return (enabledLevels.get(ALL)) || (enabledLevels.get(KDC)) || (enabledLevels.get(CCACHE)) || (enabledLevels.get(CONFIG)) || (enabledLevels.get(EXCEPTION)) || (enabledLevels.get(CRYPTO)) || (enabledLevels.get(AS)) || (enabledLevels.get(TGS)) || (enabledLevels.get(KTAB)) || (enabledLevels.get(RCACHE)) || (enabledLevels.get(UTIL)) || (enabledLevels.get(TOOL));
  }

  /**
   * ALL acts as a wildcard, so on(KDC) is true when only ALL is set.
   */
  public static boolean on(int level)
  {
    return (enabledLevels.get(level)) || (enabledLevels.get(ALL));
  }

  /**
   * OFF resets all flags; any other level from 1 to 13 just adds its bit, so set(ALL) keeps the
   * existing bits.
   */
  public synchronized void set(int level)
  {
    if (level == OFF)
      enabledLevels = new BitSet(LEVEL_SLOTS);
    else if (isValidLevel(level))
      enabledLevels.set(level);
  }

  private boolean isValidLevel(int level)
  {
    // Accepts 1 through 13, which includes OFF and ALL; callers handle those two before reaching
    // this.
    return (level >= 1) && (level <= 13);
  }

  public void unset(int level)
  {
    // unset(OFF) does nothing, while unset(ALL) clears every flag rather than only the ALL bit.
    if (level == OFF)
      return;
    if (level == ALL)
      enabledLevels = new BitSet(LEVEL_SLOTS);
    else if (isValidLevel(level))
      enabledLevels.clear(level);
  }

  public String toString()
  {
    return description;
  }

  /**
   * Picks one of three forms: the ALL text, the nothing-enabled text, or a list of the enabled
   * categories in a fixed order that differs from the constant order.
   */
  private static synchronized void refreshDescription()
  {
    String prefix = decodedStrings[12];

    if (enabledLevels.get(ALL))
      description = prefix + decodedStrings[2];
    else if (!on())
      description = prefix + decodedStrings[13];
    else {
      StringBuffer sb = new StringBuffer(prefix);
      if (enabledLevels.get(KDC))
        sb.append(decodedStrings[0]);
      if (enabledLevels.get(CONFIG))
        sb.append(decodedStrings[4]);
      if (enabledLevels.get(EXCEPTION))
        sb.append(decodedStrings[7]);
      if (enabledLevels.get(CCACHE))
        sb.append(decodedStrings[1]);
      if (enabledLevels.get(AS))
        sb.append(decodedStrings[9]);
      if (enabledLevels.get(TGS))
        sb.append(decodedStrings[3]);
      if (enabledLevels.get(CRYPTO))
        sb.append(decodedStrings[5]);
      if (enabledLevels.get(KTAB))
        sb.append(decodedStrings[10]);
      if (enabledLevels.get(RCACHE))
        sb.append(decodedStrings[8]);
      if (enabledLevels.get(UTIL))
        sb.append(decodedStrings[6]);
      if (enabledLevels.get(TOOL))
        sb.append(decodedStrings[11]);
      // If the last appended character is a space it becomes a closing bracket, ending the list.
      int index = sb.length() - 1;
      if (sb.charAt(index) == ' ')
        sb.setCharAt(index, ']');
      else {
        sb.append("");
      }
      description = sb.toString();
    }
  }

  /**
   * Prints only e.toString(), with no prefix or thread name; EXCEPTION level prints even when no
   * bit is enabled.
   */
  public void out(int level, Exception e)
  {
    if (e == null) {
      return;
    }
    try
    {
      // Other levels pass only when on(level) is true.
      if ((level != EXCEPTION) && (!on(level))) {
        return;
      }
      System.out.println(e.toString());
      System.out.flush();
    } catch (Exception ee) {
      System.out.println(decodedStrings[16] + ee.toString());
      enabledLevels = new BitSet(LEVEL_SLOTS);
      refreshDescription();
    }
  }

  /**
   * Prints the level prefix plus this logger's prefix, then the full stack trace via
   * printStackTrace, which writes to standard error.
   */
  public void exception(int level, Exception e)
  {
    if (e == null) {
      return;
    }
    try
    {
      if ((level != EXCEPTION) && (!on(level))) {
        return;
      }
      System.out.println(this.prefix != null ? levelPrefixes[level] + 
        this.prefix : levelPrefixes[level]);

      e.printStackTrace();
      System.out.flush();
    } catch (Exception ee) {
      System.out.println(decodedStrings[15] + ee.toString());
      enabledLevels = new BitSet(LEVEL_SLOTS);
      refreshDescription();
    }
  }

  /**
   * Must run after decodedStrings and enabledLevels exist, since it reads one and writes the
   * other.
   */
  private static void parseOptions()
  {
    if (debugOptions == null) {
      // Without options only the OFF bit is set, so on() stays false and the default below is
      // skipped.
      enabledLevels.set(OFF);
      return;
    }
    StringTokenizer st = null;

    // decodedStrings[35] holds the delimiter characters used to split the options.
    st = new StringTokenizer(debugOptions, decodedStrings[35]);

    while (st.hasMoreTokens()) {
      String option = st.nextToken();
      // This token resets all flags and stops parsing, so any later tokens are ignored.
      if (option.equalsIgnoreCase(decodedStrings[19]))
      {
        enabledLevels = new BitSet(LEVEL_SLOTS);
        break;
      }if (option.equalsIgnoreCase(decodedStrings[36]))
      {
        // ALL stops the loop too; bits set by earlier tokens stay set.
        enabledLevels.set(ALL);
        break;
      }if (option.equalsIgnoreCase(decodedStrings[20]))
        enabledLevels.set(KDC);
      else if (option.equalsIgnoreCase(decodedStrings[38]))
        enabledLevels.set(CCACHE);
      else if (option.equalsIgnoreCase(decodedStrings[28]))
        enabledLevels.set(AS);
      else if (option.equalsIgnoreCase(decodedStrings[21]))
        enabledLevels.set(TGS);
      else if (option.equalsIgnoreCase(decodedStrings[32]))
        enabledLevels.set(CRYPTO);
      else if ((option.equalsIgnoreCase(decodedStrings[30])) || 
        (option.equalsIgnoreCase(decodedStrings[33])))
        enabledLevels.set(CONFIG);
      else if (option.equalsIgnoreCase(decodedStrings[25]))
        enabledLevels.set(KTAB);
      else if ((option.equalsIgnoreCase(decodedStrings[31])) || 
        (option.equalsIgnoreCase(decodedStrings[27])))
        enabledLevels.set(EXCEPTION);
      else if (option.equalsIgnoreCase(decodedStrings[29]))
        enabledLevels.set(RCACHE);
      else if (option.equalsIgnoreCase(decodedStrings[26]))
        enabledLevels.set(UTIL);
      else if ((option.equalsIgnoreCase(decodedStrings[24])) || 
        (option.equalsIgnoreCase(decodedStrings[23])))
        enabledLevels.set(TOOL);
      else if ((option.equalsIgnoreCase(decodedStrings[37])) || 
        (option.equalsIgnoreCase(decodedStrings[34])) || 
        (option.equalsIgnoreCase("")) || 
        (option.equalsIgnoreCase(decodedStrings[22])))
      {
        // A help token, including an empty one, prints helpText and ends the whole JVM with status
        // 0.
        System.out.println(helpText);
        System.out.flush();
        System.exit(0);
      }
    }
    // With options present but no recognised token, or after the reset token, KDC becomes the
    // default category.
    if (enabledLevels.isEmpty())
      enabledLevels.set(KDC);
  }

  // First stage of decoding the string table: a single-char string gets its char flipped
  private static char[] toXorChars(String s)
  {
    // The array is changed in place and handed on to xorDecode.
    char[] buf = s.toCharArray();
    int length;
    do {
      length = buf.length;
      // Any length other than one, including zero, is returned unchanged.
      if (length != 1)
        return buf;
    } while (length == 0);
    buf[0] = (char)(buf[0] ^ 0x17);
    return buf;
  }

  // Second stage: XOR each char with a five-value rotating key
  private static String xorDecode(char[] ca)
  {
    int length = ca.length;
    int t = 0;
    // The key is chosen by index modulo 5, so index 7 uses 7 % 5 = 2, key 117; index 5 wraps back
    // to key 51.
    while (t < length) {
      int key;
      switch (t % 5) {
      case 0:
        key = 51;
        break;
      case 1:
        key = 61;
        break;
      case 2:
        key = 117;
        break;
      case 3:
        key = 90;
        break;
      default:
        key = 23;
      }
      ca[t] = (char)(ca[t] ^ key);

      t++;
    }
    // Interning makes equal decoded texts share one String instance.
    return new String(ca).intern();
  }

  static
  {
    // The string tables must be built before parseOptions and refreshDescription run, because both
    // index into decodedStrings.
    decodedStrings = new String[39];
    char[] tmpChs = toXorChars("");
    decodedStrings[0] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[1] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[2] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[3] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[4] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[5] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[6] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[7] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[8] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[9] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[10] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[11] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[12] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[13] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[14] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[15] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[16] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[17] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[18] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[19] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[20] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[21] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[22] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[23] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[24] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[25] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[26] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[27] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[28] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[29] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[30] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[31] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[32] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[33] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[34] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[35] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[36] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[37] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    decodedStrings[38] = xorDecode(tmpChs);

    enabledLevels = new BitSet(14);

    // levelPrefixes is indexed by level constant; slot 0 matches no constant.
    levelPrefixes = new String[14];
    tmpChs = toXorChars("");
    levelPrefixes[0] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[1] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[2] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[3] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[4] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[5] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[6] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[7] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[8] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[9] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[10] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[11] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[12] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    levelPrefixes[13] = xorDecode(tmpChs);
    tmpChs = toXorChars("");
    // Decoded before the options are read so that a help request can print it straight away.
    String help = xorDecode(tmpChs);
    try
    {
      helpText = help;
      // The options text comes from ConfigPropertyAction run under AccessController.doPrivileged.
      debugOptions = 
        ((String)AccessController.doPrivileged(new ConfigPropertyAction()));

      parseOptions();
      refreshDescription();
    } catch (Exception ee) {
      tmpChs = toXorChars("");
      System.err.println(xorDecode(tmpChs) + ee.toString());

      enabledLevels.set(9);
      debugOptions = null;
    }
  }
}
