/*
 * Drives the My stations list on the simulated phone. It checks that the list mirrors the user's
 * saved station ids and their order, and that a tap or the menu's switch-to makes a station
 * current and brings back the main screen with its caption. It also checks that removals and the
 * new current station are saved, and that removing every station leaves the main screen with none
 * and no station request. The engine singleton holds the user and database that the screens share.
 * openMyStations and row are helpers that other tests also call.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** My stations. */
public class MyStationsTest extends AppTest {
	/** Stations button, or More > Stations where the button is hidden; also used by the add, browse and My details tests. */
	static MyStationsActivity openMyStations(AppTest test, MainActivity main) {
		// The Stations button can be hidden, so its visibility decides between a direct click and
		// the More context menu; either path must end with the list in front.
		View stations = main.findViewById(R.id.stations);
		if (stations.getVisibility() == View.VISIBLE)
			stations.performClick();
		else
			test.chooseFromContextMenu(main, main.findViewById(R.id.more), Localization.getString("ANDROID_STATIONS"));
		// The assertion fails the test if no list screen reaches the front within the wait.
		MyStationsActivity my = test.phone.awaitFront(MyStationsActivity.class, 5000);
		assertNotNull("My stations", my);
		// Answers the main screen asked for before it paused are let in first.
		test.quiet(1000);
		return my;
	}

	/**
	 * Reads the main screen's caption, which the tests compare with a station's display name or
	 * with the no-stations text.
	 */
	static String caption(MainActivity main) {
		return ((TextView) main.findViewById(R.id.caption)).getText().toString();
	}

	/** The laid-out row view at the adapter position, for a long press. */
	static View row(AppTest test, ListView list, int position) {
		// Pumping first lets the list lay out; getChildAt counts only children on screen, so the
		// adapter position is shifted by the first visible one, e.g. position 2 with first visible
		// 0 gives child 2.
		test.phone.pump(50);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void tapMakesStationCurrentAndMainScreenPlaysAtOnce() {
		MainActivity main = register("stations@example.com");
		wifi();
		User user = Engine.theEngine().user();
		assertTrue("play automatically by default", user.playAutomatically());
		ListView list = openMyStations(this, main).getListView();
		assertEquals(user.nStationIds(), list.getAdapter().getCount());
		for (int i = 0; i < user.nStationIds(); ++i)
			assertEquals("saved order", user.stationIds()[i], ((StationsAdapter) list.getAdapter()).getStation(i).id());

		// Index 1 is a row other than the first, so the test can tell that the tapped row, not an
		// earlier current station, is chosen.
		int id = user.stationIds()[1];
		shadowOf(list).performItemClick(1);
		main.responseArrived(Engine.RESPONSE_IS_IMAGE);   // an answer that lands before the main screen is back
		assertSame(main, phone.awaitFront(MainActivity.class, 5000));
		assertEquals(id, currentStationId());
		String name = Engine.theEngine().database().station(id).displayName();
		assertTrue("main screen follows", phone.await(() -> name.equals(caption(main)), 5000));
		// Because play automatically is on, choosing a station asks for its details and then at
		// once for its streams.
		assertTrue(awaitRequest("GetStations StationID=" + id, 5000));
		assertTrue("plays at once", awaitRequest("GetStreams StationID=" + id, 5000));
		assertTrue(phone.await(StreamingService::canStop, 5000));
	}

	@Test
	public void contextMenuSwitchesToAndRemoves() {
		MainActivity main = register("menu@example.com");
		// With play automatically off, switch-to changes only the current station and starts no
		// stream.
		Engine.theEngine().user().setPlayAutomatically(false);
		MyStationsActivity my = openMyStations(this, main);
		ListView list = my.getListView();
		User user = Engine.theEngine().user();
		int n = user.nStationIds();
		Database.Station third = ((StationsAdapter) list.getAdapter()).getStation(2);

		// The menu label joins the remove text with the row's station name, so the station is read
		// before the press; removing it shrinks both the user's list and the adapter by one.
		chooseFromContextMenu(my, row(this, list, 2), Localization.getString("LABEL_REMOVE") + " " + third.name());
		assertEquals(n - 1, user.nStationIds());
		assertEquals(n - 1, list.getAdapter().getCount());
		for (int i = 0; i < user.nStationIds(); ++i)
			assertFalse("removed", user.stationIds()[i] == third.id());

		// After one removal, n - 2 is the last adapter index, e.g. five stations leave four, with
		// the last at index 3.
		Database.Station last = ((StationsAdapter) list.getAdapter()).getStation(n - 2);
		chooseFromContextMenu(my, row(this, list, n - 2), Localization.getString("ANDROID_SWITCH_TO") + " " + last.name());
		assertSame(main, phone.awaitFront(MainActivity.class, 5000));
		assertEquals(last.id(), currentStationId());
		assertTrue("main screen follows", phone.await(() -> last.displayName().equals(caption(main)), 5000));
		// Closing and relaunching rebuilds the user from storage, which shows that the removal and
		// the new current station were both saved.
		phone.closeApp();
		launch();
		assertEquals("saved", n - 1, Engine.theEngine().user().nStationIds());
		assertEquals("saved", last.id(), currentStationId());
	}

	@Test
	public void afterARotationTheMenuRemovesEveryStationAndTheMainScreenShowsNone() {
		MainActivity main = register("none@example.com");
		MyStationsActivity my = openMyStations(this, main);
		// Simulates a rotation on the same activity, so the menu is used after a configuration
		// change.
		my.onConfigurationChanged(my.getResources().getConfiguration());
		// Each pass removes whatever is now at index 0, so the loop runs once for each station the
		// user had.
		for (int n = Engine.theEngine().user().nStationIds(); n > 0; --n) {
			Database.Station first = ((StationsAdapter) my.getListAdapter()).getStation(0);
			chooseFromContextMenu(my, row(this, my.getListView(), 0), Localization.getString("LABEL_REMOVE") + " " + first.name());
		}
		assertEquals(0, my.getListAdapter().getCount());
		// The request count taken here marks where to start looking, so only requests made after
		// going back are checked for a station fetch.
		int before = phone.server.requests().size();
		phone.back();
		assertSame(main, phone.awaitFront(MainActivity.class, 5000));
		assertEquals(Localization.getString("ANDROID_NO_STATIONS"), caption(main));
		phone.pump(500);
		assertFalse("no station asked for", phone.server.requests().stream().skip(before).anyMatch(r -> r.startsWith("GetStations StationID=")));
	}
}
