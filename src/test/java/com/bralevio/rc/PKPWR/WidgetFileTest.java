/*
 * Checks the widget's text and button as WidgetProvider draws them from the file Utils writes, on
 * a Robolectric widget host. Setup stores a streamable station 1, whose name and description hold
 * escaped characters, and a non-streamable station 2. The show helper writes the file for a
 * station, runs the main looper so the widget updates, and returns the widget's view.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget file: Utils.saveDataForWidgetToPersistentStore, read back by WidgetProvider. */
@RunWith(RobolectricTestRunner.class)
public class WidgetFileTest {
	private Application app;
	private Database db;
	private ShadowAppWidgetManager widgets;
	private int id;

	@Before public void setUp() {
		System.setProperty("rc.server.url", "http://127.0.0.1:1/Server.ashx");
		app = RuntimeEnvironment.getApplication();
		Utils.init(app);
		Localization.init(app);
		db = new Engine(null).database();
		db.processStationsUpdate(new XML("<Response><Stations><Station id=\"1\"><Frequency>88.1</Frequency><Name>Rock &amp; Roll</Name>"
				+ "<Description>The &lt;best&gt;</Description><Streamable>1</Streamable></Station></Stations></Response>"), 0);
		// Group 0 receives both updates; the later lookups of station 1 and station 2 rely on the
		// second update keeping the first station.
		db.processStationsUpdate(StationOrderTest.stations("", "2:91.5:0"), 0);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
	}

	private View show(Database.Station station, boolean canPlay) {
		Utils.saveDataForWidgetToPersistentStore(station, canPlay);
		// Idling the main looper lets any pending widget update run before the view is read.
		shadowOf(Looper.getMainLooper()).idle();
		return widgets.getViewFor(id);
	}

	private static String text(View v) {
		return ((TextView) v.findViewById(R.id.text)).getText().toString();
	}

	private static int button(View v) {
		return v.findViewById(R.id.button).getVisibility();
	}

	@Test public void playableStationShowsPlay() {
		View v = show(db.station(1), true);
		// The text is frequency, name, a newline and the description, with the stored entities
		// decoded back to &, < and >.
		assertEquals("88.1 Rock & Roll\nThe <best>", text(v));
		assertEquals(View.VISIBLE, button(v));
		v.findViewById(R.id.button).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("Play", started.getAction());
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test public void stopShownWhilePlaying() {
		Robolectric.buildService(StreamingService.class).create();
		StreamingService.start(1, "s", "l");   // waiting for streams: can stop, cannot play
		try {
			View v = show(db.station(1), true);
			v.findViewById(R.id.button).performClick();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(StreamingService.class.getName(), started.getComponent().getClassName());
			assertEquals("stop", started.getStringExtra("command"));
		} finally {
			// Stopped in finally, so the stream started here does not stay running when an
			// assertion fails.
			StreamingService.stop();
		}
	}

	@Test public void noButtonWhenNotAllowed() {
		// Station 2 is not streamable, so its button is hidden even when playing is allowed;
		// canPlay false hides the button for station 1 as well.
		assertEquals(View.GONE, button(show(db.station(2), true)));
		assertEquals(View.GONE, button(show(db.station(1), false)));
		View v = show(null, true);
		assertEquals("No station", text(v));
		assertEquals(View.GONE, button(v));
	}

	@Test public void missingFileShowsNoStation() {
		app.deleteFile(Utils.PERSISTENTSTORE_WIDGETFILENAME);
		Utils.tellTheWidget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No station", text(widgets.getViewFor(id)));
		assertEquals(View.GONE, button(widgets.getViewFor(id)));
	}
}
