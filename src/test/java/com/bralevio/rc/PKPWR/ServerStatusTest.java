/*
 * Checks what the app does when the GetStatus answer is INFO or STOP. After a first registration,
 * the catalogue's Status is changed and the app is relaunched, which brings up a status screen
 * showing the server's message. With INFO the screen offers a Details command that opens the
 * browser at the maintenance page, and with STOP leaving the screen asks the process to exit.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

/** A GetStatus answer INFO or STOP. */
public class ServerStatusTest extends AppTest {
	private StatusActivity launchWithStatus(String status) {
		register("status@example.com");
		quiet(700);   // the images still being fetched would crowd out the launch's low-priority GetStatus
		phone.closeApp();
		// The status is changed only after the first run, so registration is unaffected and the
		// relaunch is what meets it.
		phone.server.catalogue().getElementsByTagName("Status").item(0).setTextContent(status);
		launch();
		StatusActivity screen = phone.awaitFront(StatusActivity.class, 5000);
		assertNotNull("status screen", screen);
		assertEquals("The service is down for maintenance tonight.", ((TextView) screen.findViewById(R.id.text)).getText().toString());
		return screen;
	}

	@Test
	public void infoShowsMessageAndCommandOpensBrowser() {
		StatusActivity screen = launchWithStatus("INFO");
		// A fresh menu is prepared directly, as the system would before showing it, and its first
		// item is the server's command.
		RoboMenu menu = new RoboMenu(screen);
		assertTrue(screen.onPrepareOptionsMenu(menu));
		MenuItem command = menu.getItem(0);
		assertEquals("Details", command.getTitle().toString());
		screen.onOptionsItemSelected(command);
		BrowserActivity browser = phone.awaitFront(BrowserActivity.class, 2000);
		assertNotNull("browser", browser);
		assertEquals("http://127.0.0.1:" + phone.server.port() + "/web/maintenance", browser.getIntent().getStringExtra("Url"));
	}

	@Test
	public void leavingTheScreenAfterStopEndsTheApp() {
		launchWithStatus("STOP");
		int[] exit = { 0 };
		// MainActivity ends the process with System.exit; here the exit is refused and recorded.
		System.setSecurityManager(new SecurityManager() {
			// Permission checks all pass, so only exit is intercepted; checkExit records the
			// status and throws, so the test JVM keeps running.
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkPermission(Permission perm, Object context) { }
			@Override public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The refused exit surfaces as a SecurityException from Back and is swallowed, and
			// finally removes the manager so later code can exit normally.
			phone.back();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		// Exit status -1 is the one the app asks for on leaving a STOP screen.
		assertEquals("exit asked for", -1, exit[0]);
	}
}
