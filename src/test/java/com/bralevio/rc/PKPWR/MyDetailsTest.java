/*
 * Covers the My details screen reached through the More menu: changing the email, rejecting a bad
 * one, and the Play automatically setting. registrationSent scans the stub server's requests for a
 * RegisterClient carrying the given EmailAddress between spaces. The first and last tests close
 * and relaunch the app to show the new value was persisted, not only held in memory.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** My details. */
public class MyDetailsTest extends AppTest {
	private MyDetailsActivity openDetails(MainActivity main) {
		chooseFromContextMenu(main, main.findViewById(R.id.more), Localization.getString("LABEL_MY_DETAILS"));
		MyDetailsActivity details = phone.awaitFront(MyDetailsActivity.class, 5000);
		assertNotNull("My details", details);
		return details;
	}

	private boolean registrationSent(String email) {
		// The spaces on both sides keep one address from matching as part of a longer one.
		return phone.server.requests().stream().anyMatch(r -> r.startsWith("RegisterClient ") && r.contains(" EmailAddress=" + email + " "));
	}

	@Test
	public void changedEmailIsRegisteredAndSavedOnReply() {
		MainActivity main = register("old@example.com");
		MyDetailsActivity details = openDetails(main);
		EditText email = (EditText) details.findViewById(R.id.email);
		assertEquals("old@example.com", email.getText().toString());
		email.setText("new@example.com");
		details.findViewById(R.id.ok).performClick();
		// Until the server replies, the user record keeps the old email; it changes only when the
		// screen closes on the reply.
		assertEquals(Localization.getString("LABEL_UPDATING"), ((TextView) details.findViewById(R.id.status)).getText().toString());
		assertFalse(email.isEnabled());
		assertEquals("not before the reply", "old@example.com", Engine.theEngine().user().email());

		assertTrue(phone.await(() -> registrationSent("new@example.com"), 5000));
		assertSame("closes on reply", main, phone.awaitFront(MainActivity.class, 5000));
		assertEquals("new@example.com", Engine.theEngine().user().email());
		phone.closeApp();
		launch();
		assertEquals("saved", "new@example.com", Engine.theEngine().user().email());
	}

	@Test
	public void invalidEmailGivesRedMessageAndSameEmailJustCloses() {
		MainActivity main = register("same@example.com");
		MyDetailsActivity details = openDetails(main);
		EditText email = (EditText) details.findViewById(R.id.email);
		TextView status = (TextView) details.findViewById(R.id.status);
		// same@example lacks a dotted domain, so the screen stays open with the red validation
		// text and an editable field.
		email.setText("same@example");
		details.findViewById(R.id.ok).performClick();
		assertEquals(Localization.getString("LABEL_DETAILS_VALID_EMAIL"), status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
		assertTrue(email.isEnabled());
		phone.pump(300);
		assertSame(details, phone.front());

		int before = phone.server.requests().size();
		// Differing only in case from the stored email, this closes the screen with no
		// RegisterClient request and keeps the lowercase address.
		email.setText("SAME@example.com");
		details.findViewById(R.id.ok).performClick();
		assertSame(main, phone.awaitFront(MainActivity.class, 5000));
		phone.pump(500);
		assertFalse("no request", phone.server.requests().stream().skip(before).anyMatch(r -> r.startsWith("RegisterClient")));
		assertEquals("same@example.com", Engine.theEngine().user().email());
	}

	@Test
	public void playAutomaticallyIsSavedAndHonoured() {
		MainActivity main = register("auto@example.com");
		wifi();
		MyDetailsActivity details = openDetails(main);
		CheckBox auto = (CheckBox) details.findViewById(R.id.playautomatically);
		// Play automatically starts checked; toggling it and then pressing Cancel still stores
		// false in the user record.
		assertTrue(auto.isChecked());
		auto.performClick();
		details.findViewById(R.id.cancel).performClick();
		assertSame(main, phone.awaitFront(MainActivity.class, 5000));
		assertFalse(Engine.theEngine().user().playAutomatically());

		MyStationsActivity my = MyStationsTest.openMyStations(this, main);
		// The second station in My stations is chosen; selecting it loads that station with
		// GetStations but, with the setting off, sends no GetStreams even after 2 s.
		int id = ((StationsAdapter) my.getListAdapter()).getStation(1).id();
		phone.pump(50);
		shadowOf(my.getListView()).performItemClick(1);
		assertSame(main, phone.awaitFront(MainActivity.class, 5000));
		assertEquals(id, currentStationId());
		assertTrue(awaitRequest("GetStations StationID=" + id, 5000));
		phone.pump(2000);
		assertFalse("does not play at once", phone.server.requests().stream().anyMatch(r -> r.startsWith("GetStreams")));
		assertFalse(StreamingService.canStop());

		phone.closeApp();
		launch();
		assertFalse("saved", Engine.theEngine().user().playAutomatically());
	}
}
