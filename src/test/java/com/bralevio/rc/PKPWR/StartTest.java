/*
 * Launches the app twice. The first launch, with no stored user, must show the registration wizard
 * and create the service. The second, after registering and closing, must show the main screen
 * with the current station's name and send fresh GetStatus and GetClientFeatures requests.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Start from the launcher. */
public class StartTest extends AppTest {
	@Test
	public void startShowsRegistrationThenMainScreenForStoredUser() {
		launch();
		assertNotNull("no stored user: registration screen", phone.awaitFront(WizardActivity.class, 5000));
		assertNotNull("service created", phone.service());

		register("start@example.com");
		quiet(700);   // as in ServerStatusTest: image requests under way would crowd out GetStatus
		phone.closeApp();
		// Requests from the first run fall below this count, so the checks below see only those
		// sent after the relaunch.
		int before = phone.server.requests().size();

		launch();
		MainActivity main = phone.awaitFront(MainActivity.class, 5000);
		assertNotNull("stored user: main screen", main);
		String name = Engine.theEngine().database().station(currentStationId()).displayName();
		// The result is not checked here; the wait only lets the caption update, and the next
		// line's assertEquals reports both names if it never does.
		phone.await(() -> name.equals(((TextView) main.findViewById(R.id.caption)).getText().toString()), 5000);
		assertEquals(name, ((TextView) main.findViewById(R.id.caption)).getText().toString());
		for (String type : new String[] { "GetStatus", "GetClientFeatures" })
			assertTrue(type, phone.await(() -> phone.server.requests().stream().skip(before).anyMatch(r -> r.startsWith(type)), 5000));
	}
}
