/*
 * Checks that running GetMethodAction and GetNamedMethodAction on String throws
 * NoSuchMethodException, so neither finds its method there.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MethodActionTest
{
	@Test
	void hiddenMethodNamesAreNotFound()
	{
		assertThrows(NoSuchMethodException.class, () -> new GetMethodAction(String.class).run());
		assertThrows(NoSuchMethodException.class, () -> new GetNamedMethodAction(String.class).run());
	}
}
