/*
 * Checks how Database orders a group's stations by frequency and how User keeps its station list
 * ordered, plus the Waiting-to-Ready cycle of forced location and genre reloads. Each test gets a
 * fresh Engine whose database already knows location 5, so updates for group 5 are accepted. The
 * stations helper builds server answers from compact specs, and ids and join turn results into
 * comma lists for comparison.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frequency order of a group's stations (Database.processStationsUpdate) and of the user's list (User.addStationId). */
@RunWith(RobolectricTestRunner.class)
public class StationOrderTest {
	private Database db;
	private User user;

	@Before public void setUp() {
		System.setProperty("rc.server.url", "http://127.0.0.1:1/Server.ashx");
		Application app = RuntimeEnvironment.getApplication();
		Utils.init(app);
		Localization.init(app);
		Engine e = new Engine(null);
		db = e.database();
		user = e.user();
		// Location 5 must exist before any stations update for group 5; groups without a location,
		// such as 6, are refused.
		assertTrue(db.processLocationsUpdate(new XML("<Response><Locations><Location id=\"5\" playable=\"1\">Springfield</Location></Locations></Response>")));
	}

	@Test public void aForcedReloadOfLoadedLocationsOrGenresEndsReady() {
		db.forceRefreshLocations();
		// A forced refresh reports Waiting until the next update is processed, and Ready after it.
		assertEquals(Database.DatedNode.Waiting, db.refreshLocations());
		assertTrue(db.processLocationsUpdate(new XML("<Response><Locations><Location id=\"6\" playable=\"1\">Riverside</Location></Locations></Response>")));
		assertEquals(Database.DatedNode.Ready, db.refreshLocations());
		assertEquals("the first result is kept", 5, db.locations(false)[0].id());

		XML genres = new XML("<Response><Genres><Genre id=\"2\">Jazz</Genre></Genres></Response>");
		assertTrue(db.processGenresUpdate(genres));
		db.forceRefreshGenres();
		assertEquals(Database.DatedNode.Waiting, db.refreshGenres());
		assertTrue(db.processGenresUpdate(genres));
		assertEquals(Database.DatedNode.Ready, db.refreshGenres());
	}

	/** stations as "id:frequency:streamable" */
	static XML stations(String order, String... s) {
		// The order text goes straight into the Stations tag, for example order="Sorted" with a
		// leading space, or empty for none.
		StringBuilder b = new StringBuilder("<Response><Stations" + order + ">");
		for (String st : s) {
			// Each spec splits on ':' into id, frequency and streamable flag, so a frequency
			// cannot contain ':'; name and description are fixed.
			String[] f = st.split(":");
			b.append("<Station id=\"" + f[0] + "\"><Frequency>" + f[1] + "</Frequency><Name>Name</Name><Description>D</Description><Streamable>" + f[2] + "</Streamable></Station>");
		}
		return new XML(b.append("</Stations></Response>").toString());
	}

	static String ids(Database.Station[] st, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(i > 0 ? "," : "").append(st[i].id());
		return b.toString();
	}

	@Test public void groupSortedByFrequency() {
		// dotted (FM) keys sort ahead of undotted (AM) ones, letters-only frequencies after both,
		// equal keys keep the server's order
		assertTrue(db.processStationsUpdate(stations("", "1:1010:1", "2:101.1:0", "3:KXYZ:1", "4:88.5:1", "5:101.1:1"), 5));
		Database.Location loc = db.location(5);
		// With 1:1010, 2:101.1, 3:KXYZ, 4:88.5 and 5:101.1 the full list runs 88.5, 101.1, 101.1,
		// 1010, KXYZ, with 2 before 5 as sent. The streamable-only list below drops 2, whose flag
		// is 0.
		assertEquals("4,2,5,1,3", ids(loc.stations(false), loc.nStations(false)));
		assertEquals("4,5,1,3", ids(loc.stations(true), loc.nStations(true)));
		assertEquals("101.1", db.station(2).frequency());
		assertEquals(Database.DatedNode.Ready, loc.refreshStations());
	}

	@Test public void serverSortedListKeepsOrder() {
		assertTrue(db.processStationsUpdate(stations(" order=\"Sorted\"", "1:1010:1", "2:101.1:1", "3:88.5:1"), 5));
		assertEquals("1,2,3", ids(db.location(5).stations(false), 3));
	}

	@Test public void unknownGroupRefused() {
		// Neither group 6 nor -3 has a location, so each update is refused and station 1 is not
		// stored, yet an empty list for group 6 is accepted.
		assertFalse(db.processStationsUpdate(stations("", "1:1010:1"), 6));
		assertFalse(db.processStationsUpdate(stations("", "1:1010:1"), -3));
		assertNull(db.station(1));
		assertTrue(db.processStationsUpdate(new XML("<Response><Stations></Stations></Response>"), 6));
	}

	@Test public void userListSortedByNumberInName() {
		db.processStationsUpdate(stations("", "1:1010:1", "2:101.1:1", "3:99.5:1", "4:99.5:1"), 0);
		user.addStationId(1);
		user.addStationId(2);
		user.addStationId(3);
		assertEquals(0, user.currentStationIndex());
		// Before this call the list is 3 (99.5), 2 (101.1), 1 (1010), with 3 current at index 0.
		// Station 4 ties with 3, lands at index 1 and becomes current.
		user.addStationId(4);   // equal number goes after the existing one
		assertEquals(1, user.currentStationIndex());
		assertEquals("3,4,2,1", join(user.stationIds(), user.nStationIds()));
	}

	@Test public void userListGrowsPastSixteen() {
		String[] st = new String[20];
		for (int i = 0; i < 20; i++)
			st[i] = (i + 1) + ":" + (120 - i) + ".1:1";
		db.processStationsUpdate(stations("", st), 0);
		for (int i = 1; i <= 20; i++)
			user.addStationId(i);
		assertEquals("20,19,18,17,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1", join(user.stationIds(), user.nStationIds()));
	}

	static String join(int[] a, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(i > 0 ? "," : "").append(a[i]);
		return b.toString();
	}
}
