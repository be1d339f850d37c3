/*
 * Feeds fixed lists of addresses to Utils.isEmailValid and asserts each verdict, passing the
 * address as the assertion message so a failure names the offending string.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;

import org.junit.Test;

/** Utils.isEmailValid, which gates registration and the My details email change. */
public class EmailRulesTest {
	@Test public void accepted() {
		for (String s : new String[] {"first.last+tag!#$%&'*/=?^_`{|}~-@mail-1.ex_ample.co.uk", "\u00e9t\u00e9@b.org"})
			assertTrue(s, Utils.isEmailValid(s));
	}

	@Test public void localPartRejected() {
		for (String s : new String[] {"no-at-sign.com", "@b.com", ".a@b.com", "a.@b.com", "a..b@b.com", "a b@b.com"})
			assertFalse(s, Utils.isEmailValid(s));
	}

	@Test public void domainPartRejected() {
		// A domain without a dot, with an empty label at either end, or a second at sign in the
		// address must fail.
		for (String s : new String[] {"a@localhost", "a@.com", "a@b..com", "a@b.com.", "a@b@c.com"})
			assertFalse(s, Utils.isEmailValid(s));
	}
}
