package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** More > About. */
public class AboutTest extends AppTest {
	@Test
	public void aboutShowsSloganVersionUserNoteAndCopyright() {
		MainActivity main = register("about@example.com");
		chooseFromContextMenu(main, main.findViewById(R.id.more), "About");
		AboutActivity about = phone.awaitFront(AboutActivity.class, 2000);
		assertNotNull("about screen", about);
		assertEquals("Your radio, everywhere.", ((TextView) about.findViewById(R.id.slogan)).getText().toString());
		// The user id is read from the engine after registration, so this check ties the screen to
		// the user that was just registered.
		assertEquals("Version 1.0 / " + Engine.theEngine().user().id(), ((TextView) about.findViewById(R.id.version)).getText().toString());
		// app_description is neutral ("Radio Player"), so the fixed attribution line replaces the user's note
		assertTrue(((TextView) about.findViewById(R.id.aboutnote)).getText().toString().startsWith("Powered by "));
		assertEquals("Copyright © 2026", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
	}
}
