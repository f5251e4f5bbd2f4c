/*
 * Controls and prints debug output for this package, one category at a time. A static initializer
 * reads a shared option string once, through DebugPropertyReader inside
 * AccessController.doPrivileged. Each instance turns that string into its own BitSet of enabled
 * categories, unless the constructor is handed a BitSet. The out methods check that set before
 * printing a line to standard output, made of a category label, the thread name and the message or
 * a hex dump. Constant texts are stored as XOR-masked character arrays and unmasked by
 * fromXorChars as the class loads.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{

	/**
	 * These are bit indexes into options, and index 0 is not used. OPTS_ALL enables every category
	 * through on(int). OPTS_OFF acts as a command in set and unset rather than as a category.
	 */
	public final static int OPTS_ALL = 1;
	public final static int OPTS_OFF = 2;
	public final static int OPTS_CAT_APPLICATION = 3;
	public final static int OPTS_CAT_CONTEXT = 4;
	public final static int OPTS_CAT_CREDENTIAL = 5;
	public final static int OPTS_CAT_MARSHAL = 6;
	public final static int OPTS_CAT_MIC = 7;
	public final static int OPTS_CAT_PROVIDER = 8;
	public final static int OPTS_CAT_WRAP = 9;
	public final static int OPTS_CAT_UNMARSHAL = 10;
	public final static int OPTS_CAT_QOP = 11;

	/**
	 * Only the initial size of the BitSet; a BitSet still grows if a larger index is set.
	 */
	private final int optionCount = 12;
	/**
	 * Per-instance enabled categories; several paths replace it with a new empty set instead of
	 * clearing it.
	 */
	private BitSet options = new BitSet(optionCount);
	private HexDumpEncoder hex = new HexDumpEncoder();

	/**
	 * Shared by all instances and set once in the static initializer; null when reading failed,
	 * which parseOptions treats as the default.
	 */
	private static String debugOptions;
	private static String debugLabel;

	/*
	 * Constant strings are kept encoded and decoded when the class is loaded.
	 * The code refers to them by their position in this array.
	 */
	private static final String strings[] = new String[] {
	fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	};

	// Labels printed in front of each message, indexed by option number.
	private static final String categoryLabels[] = new String[] {
	fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	, fromXorChars(toXorChars(""))
	};

	/**
	 * doPrivileged checks the read against this class's protection domain rather than the
	 * callers'.
	 */
	static
	{

		try
		{
			try
			{
				debugOptions = (String) AccessController
						.doPrivileged(new DebugPropertyReader());
			}
			catch (Exception e)
			{
				// A read failure is reported on standard error and leaves debugOptions null, so
				// instances fall back to APPLICATION only.
				System.err.println(fromXorChars(toXorChars("")) + e.toString());
				debugOptions = null;
			}
			debugLabel = fromXorChars(toXorChars(""));
			// equalsIgnoreCase returns false for a null argument, so a null option string prints
			// no version line.
			if (fromXorChars(toXorChars("")).equalsIgnoreCase(debugOptions))
			{
				System.out.println(fromXorChars(toXorChars(""))
						+ getPackageVersion(fromXorChars(toXorChars(""))));
			}

		}
		catch (Exception e)
		{
			throw e;
		}
	}

	// ************************************************************************
	// ***** Constructors
	// ************************************************************************

	public Debug()
	{
		// Any exception while parsing leaves the instance with an empty set, so it prints nothing.
		try
		{
			parseOptions();
		}
		catch (Exception e)
		{
			System.out.println(strings[1] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * A non-null BitSet is used as is, not copied, so set and unset change the caller's object;
	 * null falls back to parsing the shared string.
	 */
	public Debug(BitSet opts)
	{
		try
		{
			if (opts != null)
				options = opts;
			else
			{
				parseOptions();
			}
		}
		catch (Exception e)
		{
			System.out.println(strings[15] + e.toString());
			new BitSet(optionCount);
		}
	}

	// ************************************************************************
	// ***** Public methods
	// ************************************************************************

	public void out(int opt, String msg)
	{
		String tid = Thread.currentThread().getName();
		// OPTS_ALL and OPTS_OFF have no label of their own, so messages sent under them are
		// dropped.
		if ((opt == OPTS_ALL) || (opt == OPTS_OFF))
			return;
		try
		{
			if (!on(opt))
				return;
			// The thread name is left out when the message already contains it. For example,
			// thread "main" with message "main: start" prints the label, two spaces and the
			// message. A null message or an opt without a label throws, and the catch then empties
			// options, silencing this instance.
			System.out.println(categoryLabels[opt] + " "
					+ ((msg.indexOf(tid) >= 0) ? "" : tid) + " " + msg);
			System.out.flush();
		}
		catch (Exception e)
		{
			System.out.println(strings[0] + e.toString());
			options = new BitSet(optionCount);
		}
	}

	/**
	 * Unlike out(int, String), any Throwable here is swallowed silently after emptying options.
	 */
	public void out(int opt, byte[] data)
	{
		String tid = Thread.currentThread().getName();
		try
		{
			if ((opt == OPTS_ALL) || (opt == OPTS_OFF))
				return;
			if (!on(opt))
				return;
			if (data == null)
			{
				// A null array prints the label and a fixed text, without the thread name.
				System.out.println(categoryLabels[opt] + strings[3]);
				System.out.flush();
				return;
			}
			// The whole buffer is dumped in one string, which may span many lines.
			String dataString = hex.encodeBuffer(data);
			System.out.println(categoryLabels[opt] + " " + tid + " "
					+ dataString);
			System.out.flush();
		}
		catch (Throwable e)
		{
			options = new BitSet(optionCount);
		}
	}

	// The message is ignored; only the bytes are dumped.
	void outBytes(int opt, byte[] data, String msg)
	{
		out(opt, data);
	}

	/**
	 * True if OPTS_ALL or any category from 3 to 11 is set; a set OPTS_OFF bit does not count.
	 */
	public boolean on()
	{
		return (options.get(OPTS_ALL) || options.get(OPTS_CAT_APPLICATION)
				|| options.get(OPTS_CAT_CONTEXT)
				|| options.get(OPTS_CAT_CREDENTIAL)
				|| options.get(OPTS_CAT_MARSHAL) || options.get(OPTS_CAT_MIC)
				|| options.get(OPTS_CAT_PROVIDER) || options.get(OPTS_CAT_WRAP)
				|| options.get(OPTS_CAT_UNMARSHAL) || options.get(OPTS_CAT_QOP));
	}

	/**
	 * OPTS_ALL overrides the individual bit, so with it set every opt tests true.
	 */
	public boolean on(int opt)
	{
		return (options.get(opt) || options.get(OPTS_ALL));
	}

	/**
	 * set(OPTS_OFF) disables everything by replacing the set; set(OPTS_ALL) just sets bit 1 and
	 * keeps the category bits.
	 */
	public void set(int opt)
	{
		if (opt == OPTS_OFF)
			options = new BitSet(optionCount);
		else
			options.set(opt);
	}

	/**
	 * unset(OPTS_ALL) drops the individual categories too, while unset(OPTS_OFF) does nothing.
	 */
	public void unset(int opt)
	{
		if (opt == OPTS_OFF)
			return;
		if (opt == OPTS_ALL)
			options = new BitSet(optionCount);
		else
			options.clear(opt);
	}

	/**
	 * Texts for OPTS_ALL and for no category come from PropertyResource. Otherwise one fragment
	 * per enabled category is appended in the fixed order below.
	 */
	public String toString()
	{
		String outLine = (this.getClass().getName() + "");
		if (options.get(OPTS_ALL))
			return (outLine
					+ PropertyResource.getGeneralInstance().getString(strings[5]) + "");
		if (!on())
			return (outLine
					+ PropertyResource.getGeneralInstance().getString(strings[7]) + "");
		if (options.get(OPTS_CAT_APPLICATION))
			outLine += strings[9];
		if (options.get(OPTS_CAT_CONTEXT))
			outLine += strings[10];
		if (options.get(OPTS_CAT_CREDENTIAL))
			outLine += strings[4];
		if (options.get(OPTS_CAT_MARSHAL))
			outLine += strings[8];
		if (options.get(OPTS_CAT_MIC))
			outLine += strings[6];
		if (options.get(OPTS_CAT_PROVIDER))
			outLine += strings[14];
		if (options.get(OPTS_CAT_WRAP))
			outLine += strings[13];
		if (options.get(OPTS_CAT_UNMARSHAL))
			outLine += strings[11];
		if (options.get(OPTS_CAT_QOP))
			outLine += strings[12];

		outLine += "";
		return outLine;
	}

	// ************************************************************************
	// ***** Private methods
	// ************************************************************************

	private void parseOptions()
	{
		String token;
		// With no option string the default is APPLICATION alone.
		if (debugOptions == null)
		{
			// Default - category is APPLICATION!
			options.set(OPTS_CAT_APPLICATION);
			return;
		}
		// strings[23] holds the delimiter characters; empty tokens never appear.
		StringTokenizer tokenizer = new StringTokenizer(debugOptions,
				strings[23]);
		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
			// This token discards categories set by earlier tokens and ignores later ones. It
			// returns before the APPLICATION default, so the set stays empty.
			if (token.equalsIgnoreCase(strings[24]))
			{
				options = new BitSet(optionCount);
				return;
			}
			// This token keeps earlier bits, adds OPTS_ALL and stops reading.
			if (token.equalsIgnoreCase(strings[16]))
			{
				options.set(OPTS_ALL);
				return;
			}
			// Several categories accept more than one token; tokens that match none are skipped.
			if (token.equalsIgnoreCase(strings[31])
					|| token.equalsIgnoreCase(strings[38]))
			{
				options.set(OPTS_CAT_APPLICATION);
				continue;
			}
			if (token.equalsIgnoreCase(strings[22])
					|| token.equalsIgnoreCase(strings[18]))
			{
				options.set(OPTS_CAT_CONTEXT);
				continue;
			}
			if (token.equalsIgnoreCase(strings[17]))
			{
				options.set(OPTS_CAT_WRAP);
				continue;
			}
			if (token.equalsIgnoreCase(strings[37]))
			{
				options.set(OPTS_CAT_MIC);
				continue;
			}
			if (token.equalsIgnoreCase(strings[28])
					|| token.equalsIgnoreCase(strings[35]))
			{
				options.set(OPTS_CAT_MARSHAL);
				continue;
			}
			if (token.equalsIgnoreCase(strings[19])
					|| token.equalsIgnoreCase(strings[25]))
			{
				options.set(OPTS_CAT_UNMARSHAL);
				continue;
			}
			if (token.equalsIgnoreCase(strings[34])
					|| token.equalsIgnoreCase(strings[33])
					|| token.equalsIgnoreCase(strings[30])
					|| token.equalsIgnoreCase(strings[20]))
			{
				options.set(OPTS_CAT_PROVIDER);
				continue;
			}
			if (token.equalsIgnoreCase(strings[21])
					|| token.equalsIgnoreCase(strings[32])
					|| token.equalsIgnoreCase(strings[29])
					|| token.equalsIgnoreCase(strings[36]))
			{
				options.set(OPTS_CAT_CREDENTIAL);
				continue;
			}
			if (token.equalsIgnoreCase(strings[27]))
			{
				options.set(OPTS_CAT_QOP);
				continue;
			}
			// This token prints debugLabel and ends the whole JVM with status 1.
			if (token.equalsIgnoreCase(strings[26]))
			{
				System.out.println(debugLabel);
				System.out.flush();
				System.exit(1);
			}
		}
		// For example, if only unrecognised tokens were given, APPLICATION is enabled.
		if (options.isEmpty())
			options.set(OPTS_CAT_APPLICATION);
	}

	/**
	 * Any failure, such as an unknown class, no package or a null version, keeps the default text
	 * in strings[2].
	 */
	private static String getPackageVersion(String className)
	{
		String version = strings[2];
		try
		{
			Package pkg = Class.forName(className).getPackage();
			String fullVersion = pkg.getImplementationVersion();
			version = fullVersion.substring(fullVersion.indexOf("") + 1);
		}
		catch (Exception e)
		{
			// keep the default version text
		}
		return version;
	}

	/**
	 * A one-character input gets an extra 0x2f mask; longer inputs are returned unchanged, and an
	 * empty input gives an empty array.
	 */
	private static char[] toXorChars(String in)
	{
		try
		{
			char[] out = in.toCharArray();
			// A single character gets an extra mask of its own.
			if (out.length == 1)
			{
				out[0] ^= 0x2f;
			}
			return out;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Each char is XORed with a key chosen by its position mod 5; for example, position 7 gives 7
	 * % 5 = 2, so the key is 28. The array is changed in place.
	 */
	private static String fromXorChars(char[] inc)
	{
		try
		{
			for (int i = 0, len = inc.length; i < len; i++)
			{
				char ch = inc[i];
				switch (i % 5)
				{
				case 0:
					ch ^= 'K';
					break;
				case 1:
					ch ^= 'R';
					break;
				case 2:
					ch ^= 28;
					break;
				case 3:
					ch ^= 'x';
					break;
				default:
					ch ^= '/';
					break;
				}
				inc[i] = ch;
			}
			// Interning makes equal texts share one String instance.
			return new String(inc).intern();
		}
		catch (Exception e)
		{
			throw e;
		}

	}
}
