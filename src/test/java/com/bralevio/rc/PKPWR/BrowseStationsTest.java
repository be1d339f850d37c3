/*
 * Tests browsing stations by location and genre from My stations. An options-menu item opens
 * StationGroupsActivity. Its viewby button toggles between 3 playable locations and 5 genres. A
 * group row opens StationsActivity with that group's stations. The tests cover the text filters on
 * both screens, sorting by frequency, adding with a confirmation that closes back to My stations,
 * the Show all context item, refusal of a station already listed, and the waiting texts with a
 * hidden search box while the server does not answer.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse by location / genre. */
public class BrowseStationsTest extends AppTest {
	/**
	 * Kept so the first test can check that confirming an add returns to this same My stations
	 * instance.
	 */
	private MyStationsActivity my;

	/** My stations > options menu > view by locations; returns the screen once its playable locations are listed. */
	private StationGroupsActivity openGroups() {
		my = MyStationsTest.openMyStations(this, register("browse@example.com"));
		RoboMenu menu = new RoboMenu(my);
		// RoboMenu lets the test build the screen's real options menu and pick an item by its
		// localized title without showing a menu.
		my.onCreateOptionsMenu(menu);
		my.onOptionsItemSelected(menu.findMenuItem(Localization.getString("MENU_VIEW_BY_LOCATIONS")));
		StationGroupsActivity groups = phone.awaitFront(StationGroupsActivity.class, 5000);
		assertNotNull("station groups", groups);
		assertTrue("playable locations", phone.await(() -> groups.getListAdapter().getCount() == 3, 5000));
		assertEquals(Localization.getString("LABEL_LOCATIONS"), text(groups, R.id.caption));
		return groups;
	}

	private StationsActivity open(ListActivity list, int position) {
		tap(list, position);
		StationsActivity stations = phone.awaitFront(StationsActivity.class, 5000);
		assertNotNull("stations of the group", stations);
		return stations;
	}

	private static Database.Station station(StationsActivity stations, int position) {
		return ((StationsAdapter) stations.getListAdapter()).getStation(position);
	}

	@Test
	public void genresFilterOpenGroupSortedSearchAndAddWithConfirmation() {
		// The server then answers Jazz with City Talk 99.9 ahead of Jazz Lane 91.5.
		Element jazzLane = null, cityTalk = null;
		// Finds stations 2 and 7 in the catalogue and moves 7 ahead of 2, so the server sends 99.9
		// before 91.5 and the sort check shows the app orders them itself.
		NodeList all = phone.server.catalogue().getElementsByTagName("Station");
		for (int i = 0; i < all.getLength(); ++i) {
			Element s = (Element) all.item(i);
			if (s.getAttribute("id").equals("2"))
				jazzLane = s;
			else if (s.getAttribute("id").equals("7"))
				cityTalk = s;
		}
		jazzLane.getParentNode().insertBefore(cityTalk, jazzLane);
		StationGroupsActivity groups = openGroups();
		groups.findViewById(R.id.viewby).performClick();
		assertTrue(phone.await(() -> groups.getListAdapter().getCount() == 5, 5000));
		assertEquals(Localization.getString("LABEL_GENRES"), text(groups, R.id.caption));
		((EditText) groups.findViewById(R.id.search)).setText("ja");
		assertTrue("filter", phone.await(() -> groups.getListAdapter().getCount() == 1, 5000));

		StationsActivity stations = open(groups, 0);
		assertEquals("Jazz", text(stations, R.id.caption));
		assertTrue(phone.await(() -> stations.getListAdapter().getCount() == 2, 5000));
		assertTrue(awaitRequest("GetStations GenreID=2", 0));
		// 91.5 must come first even though the server listed 99.9 first.
		assertEquals("sorted by frequency", "91.5", station(stations, 0).frequency());
		assertEquals("99.9", station(stations, 1).frequency());
		((EditText) stations.findViewById(R.id.search)).setText("ci");
		assertTrue("search filter", phone.await(() -> stations.getListAdapter().getCount() == 1, 5000));
		assertEquals(7, station(stations, 0).id());

		tap(stations, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("99.9 City Talk"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertSame("screens close back", my, phone.awaitFront(MyStationsActivity.class, 5000));
		assertEquals(7, currentStationId());
		assertEquals(Engine.theEngine().user().nStationIds(), my.getListAdapter().getCount());
	}

	@Test
	public void allLocationsShowNonPlayableAndListedStationIsRefused() {
		StationGroupsActivity groups = openGroups();
		// a rotation lays the screen out anew: its new button and list work as before
		groups.onConfigurationChanged(groups.getResources().getConfiguration());
		assertEquals(Localization.getString("MENU_VIEW_BY_GENRES"), text(groups, R.id.viewby));
		groups.findViewById(R.id.viewby).performClick();
		assertTrue(phone.await(() -> groups.getListAdapter().getCount() == 5, 5000));
		groups.findViewById(R.id.viewby).performClick();
		assertTrue(phone.await(() -> groups.getListAdapter().getCount() == 3, 5000));
		chooseFromContextMenu(groups, MyStationsTest.row(this, groups.getListView(), 0), Localization.getString("MENU_SHOW_ALL"));
		// Show all raises the count from 3 to 4 locations; position 3 is then Hillview, whose only
		// station, 6, is not playable.
		assertTrue(phone.await(() -> groups.getListAdapter().getCount() == 4, 5000));
		assertEquals(Localization.getString("LABEL_LOCATIONS") + " (" + Localization.getString("LABEL_ALL_STATIONS") + ")", text(groups, R.id.caption));

		StationsActivity hillview = open(groups, 3);
		assertEquals("Hillview", text(hillview, R.id.caption));
		assertTrue(phone.await(() -> hillview.getListAdapter().getCount() == 1, 5000));
		assertEquals("only a non-playable station", 6, station(hillview, 0).id());
		phone.back();

		StationsActivity springfield = open(groups, 0);
		assertTrue(phone.await(() -> springfield.getListAdapter().getCount() == 3, 5000));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(springfield, 0);
		assertEquals("station 1 is a preset", Localization.getString("LABEL_ALREADY_IN_LIST"), ShadowToast.getTextOfLatestToast());
		assertSame("no confirmation", before, ShadowAlertDialog.getLatestAlertDialog());
		assertSame(springfield, phone.front());
	}

	@Test
	public void waitingTextsWhileTheServerHasNotAnswered() {
		StationGroupsActivity groups = openGroups();
		// With the server stopped no answer comes, so the screens must keep their waiting texts,
		// hide the search box and show empty lists.
		phone.server.stop();
		StationsActivity stations = open(groups, 0);
		assertEquals(Localization.getString("LABEL_WAITING_STATIONS"), text(stations, android.R.id.empty));
		assertEquals(View.GONE, stations.findViewById(R.id.search).getVisibility());
		// A second of pumping shows the list stays empty rather than filling late.
		phone.pump(1000);
		assertEquals(0, stations.getListAdapter().getCount());
		phone.back();

		assertSame(groups, phone.awaitFront(StationGroupsActivity.class, 5000));
		groups.findViewById(R.id.viewby).performClick();
		assertEquals(Localization.getString("LABEL_WAITING_GENRES"), text(groups, android.R.id.empty));
		assertEquals(View.GONE, groups.findViewById(R.id.search).getVisibility());
		assertEquals(0, groups.getListAdapter().getCount());
	}
}
