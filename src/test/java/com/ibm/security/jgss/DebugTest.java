/*
 * Tests the two tracing helpers by capturing System.out. The GSS Debug prints only messages of
 * enabled categories, prefixed with the thread name, and Krb5Debug stays silent until a level is
 * set.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.ibm.security.krb5.Krb5Debug;

class DebugTest
{
	/**
	 * Swaps System.out for an autoflushing buffer while the runnable runs and restores it in
	 * finally, so a failing assertion cannot leave output redirected.
	 */
	static String captured(Runnable r)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut(old);
		}
		return bytes.toString();
	}

	@Test
	void gssTracingPrintsTheCategoriesThatAreOn()
	{
		Debug debug = new Debug();
		assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
		assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
		String out = captured(() -> {
			debug.out(Debug.OPTS_CAT_APPLICATION, "hello");
			debug.out(Debug.OPTS_CAT_WRAP, "silent");
			debug.out(Debug.OPTS_CAT_APPLICATION, new byte[] { 0x41, 0x42 });
		});
		assertTrue(out.contains(Thread.currentThread().getName() + " hello"));
		assertFalse(out.contains("silent"));
		// Byte arrays are printed as spaced hex, so bytes 0x41 and 0x42 show as "41 42".
		assertTrue(out.contains("41 42"));
		debug.set(Debug.OPTS_CAT_WRAP);
		assertTrue(debug.on(Debug.OPTS_CAT_WRAP));
		debug.unset(Debug.OPTS_CAT_WRAP);
		assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
		debug.set(Debug.OPTS_ALL);
		assertTrue(debug.on(Debug.OPTS_CAT_QOP));
		debug.set(Debug.OPTS_OFF);
		assertFalse(debug.on());
	}

	@Test
	void kerberosTracingIsOffUntilALevelIsSet()
	{
		Krb5Debug debug = new Krb5Debug("[t]");
		// Krb5Debug.on is static, so the level is shared; the finally below sets it back to OFF so
		// that later tests start quiet.
		assertFalse(Krb5Debug.on());
		assertEquals("", captured(() -> debug.out(Krb5Debug.AS, "quiet")));
		debug.set(Krb5Debug.AS);
		try
		{
			String out = captured(() -> {
				debug.out(Krb5Debug.AS, "loud");
				debug.out(Krb5Debug.AS, new byte[] { 0x7f });
				debug.out(Krb5Debug.AS, new Exception("boom"));
				debug.out(Krb5Debug.KDC, "other level");
			});
			assertTrue(out.contains("loud"));
			assertTrue(out.contains("7F"));
			assertTrue(out.contains("boom"));
			assertFalse(out.contains("other level"));
		}
		finally
		{
			debug.set(Krb5Debug.OFF);
		}
		assertFalse(Krb5Debug.on(Krb5Debug.AS));
	}
}
