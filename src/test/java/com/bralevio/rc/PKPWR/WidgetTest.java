/*
 * Drives the home-screen widget through the full app on the stub server. Once a user registers,
 * the widget shows the current station with a play button. A click opens the app, which starts
 * playing, a second click stops the service, and choosing another station changes the widget's
 * text. A second test turns streaming off in the stub catalogue and expects no button.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget follows the app's data; its button plays (through the app) and stops. */
public class WidgetTest extends AppTest {
	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	private boolean shows(int id, int button) {
		// Polls the button's visibility for up to five seconds while the phone runs.
		return phone.await(() -> widgets().getViewFor(id).findViewById(R.id.button).getVisibility() == button, 5000);
	}

	private String text(int id) {
		return ((TextView) widgets().getViewFor(id).findViewById(R.id.text)).getText().toString();
	}

	/** The drawable the button shows, as the RemoteViews set it. */
	private int image(int id) {
		return shadowOf(((ImageView) widgets().getViewFor(id).findViewById(R.id.button)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetShowsStationAndPlaysAndStops() {
		wifi();
		int id = widgets().createWidget(WidgetProvider.class, R.layout.widget);
		MainActivity main = register("widget@example.com");
		Database.Station station = Engine.theEngine().database().station(currentStationId());
		assertTrue(shows(id, View.VISIBLE));
		assertEquals(station.name() + "\n" + station.description(), text(id));
		assertEquals(R.drawable.wplaystates, image(id));

		widgets().getViewFor(id).findViewById(R.id.button).performClick();
		assertTrue("Play opens the app, which plays", phone.await(() -> phone.front() instanceof MainActivity
				&& Localization.getString("PLAY_STATE_PLAYING").equals(((TextView) phone.front().findViewById(R.id.streamingStatus)).getText().toString()), 10000));
		// Once playing, the button's drawable switches to the stop states.
		assertTrue(phone.await(() -> image(id) == R.drawable.wstopstates, 3000));

		widgets().getViewFor(id).findViewById(R.id.button).performClick();
		assertTrue("Stop stops the service", phone.await(() -> !StreamingService.canStop(), 3000));
		assertTrue(phone.await(() -> image(id) == R.drawable.wplaystates, 3000));

		Database.Station other = Engine.theEngine().database().station(2);
		PlayStopTest.choose(phone, main, 2);
		assertTrue("follows the current station", phone.await(() -> text(id).equals(other.name() + "\n" + other.description()), 3000));
	}

	@Test
	public void noButtonWhenStreamingIsNotAllowed() {
		// Set before registering, so the new user's answers already carry streaming status -1.
		PlayStopTest.streaming(phone).getElementsByTagName("Status").item(0).setTextContent("-1");
		int id = widgets().createWidget(WidgetProvider.class, R.layout.widget);
		register("nowidget@example.com");
		assertTrue(phone.await(() -> Engine.theEngine().user().streamingAllowed() == -1, 5000));
		// A short run lets the widget update that follows the status change take effect before the
		// button is checked.
		phone.pump(300);
		assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.button).getVisibility());
	}
}
