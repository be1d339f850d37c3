/*
 * Tests More > Check for upgrade against the stub server's NewestVersion. At version 1.0 the check
 * screen itself reports the latest version. After the test raises the value to 1.1, the same
 * GetStatus request replaces the check screen with a status screen that shows the server's
 * message. Going back from that screen then lands on the main screen.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** More > Check for upgrade. */
public class CheckForUpgradeTest extends AppTest {
	@Test
	public void currentVersionIsReportedOk() {
		MainActivity main = register("upgrade@example.com");
		chooseFromContextMenu(main, main.findViewById(R.id.more), "Check for upgrade");
		CheckForUpgradeActivity check = phone.awaitFront(CheckForUpgradeActivity.class, 2000);
		assertNotNull("upgrade screen", check);
		assertEquals("Current version: 1.0", ((TextView) check.findViewById(R.id.version)).getText().toString());
		TextView text = (TextView) check.findViewById(R.id.text);
		assertTrue(awaitRequest("GetStatus UpgradeCheckType=1", 5000));
		assertTrue(phone.await(() -> text.getText().toString().equals("You have the latest version."), 5000));
	}

	@Test
	public void newerVersionClosesScreenAndShowsServerMessage() {
		MainActivity main = register("old@example.com");
		// Raised after registering and before the check, so only the upgrade request sees version
		// 1.1.
		phone.server.catalogue().getElementsByTagName("NewestVersion").item(0).setTextContent("1.1");
		chooseFromContextMenu(main, main.findViewById(R.id.more), "Check for upgrade");
		StatusActivity status = phone.awaitFront(StatusActivity.class, 5000);
		assertNotNull("status screen", status);
		assertTrue(awaitRequest("GetStatus UpgradeCheckType=1", 0));
		assertEquals("Version 1.1 is available.", ((TextView) status.findViewById(R.id.text)).getText().toString());
		phone.back();
		assertEquals("upgrade screen closed", main, phone.front());
	}
}
