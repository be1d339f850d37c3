/*
 * Unit tests of Database on an Engine created without the stub server. Four stations are loaded
 * first, and then hand-written server responses are passed to processLastStationItems. The tests
 * check that detections merge in order of play time, whatever order they arrive in, and that a
 * known detection is not added twice. They check the codes returned for holes and for an answer
 * with no station, and the parsing of web items and Hear it attributes. They check the eviction of
 * old unshown detections and of items that no detection links, and which stations refreshPlaying
 * marks as requested or waiting.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;

import android.app.Application;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Database.processLastStationItems (merging, holes, eviction) and refreshPlaying's request choice. */
@RunWith(RobolectricTestRunner.class)
public class DetectionMergeTest {
	private Database db;

	@Before public void setUp() {
		// Points the server URL at local port 1, where the tests expect nothing to answer.
		System.setProperty("rc.server.url", "http://127.0.0.1:1/Server.ashx");
		Application app = RuntimeEnvironment.getApplication();
		Utils.init(app);
		Localization.init(app);
		db = new Engine(null).database();
		// Loads stations 1 to 4 so that responses for them are accepted; station 9 in a later test
		// is unknown.
		db.processStationsUpdate(StationOrderTest.stations("", "1:88.1:1", "2:91.5:1", "3:94.3:1", "4:97.7:1"), 0);
	}

	/**
	 * Builds one Song item whose play time is the given minutes:seconds within one fixed hour; for
	 * example item(150, "02:30", ...) falls between 102 at 02:00 and 103 at 03:00. The extra
	 * argument appends more child elements.
	 */
	static String item(int id, String when, int aux, String extra) {
		return "<Item><DetectionID>" + id + "</DetectionID><Type>Song</Type><AuxID>" + aux + "</AuxID><Title>T" + id
				+ "</Title><WhenPlayed>2026-01-01 10:" + when + "</WhenPlayed>" + extra + "</Item>";
	}

	static String item(int id, int minute, int aux) {
		return item(id, String.format("%02d:00", minute), aux, "");
	}

	/** items newest first, as the server sends them */
	static XML resp(int station, String... items) {
		// RefreshTime 15 in the response is expected back as 15000 from refreshTime().
		return new XML("<Response><Stations><Station id=\"" + station + "\"><RefreshTime>15</RefreshTime><Items>"
				+ String.join("", items) + "</Items></Station></Stations></Response>");
	}

	static String playings(Database.Station s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.nPlayings(); i++)
			b.append(i > 0 ? "," : "").append(s.playing(i).id());
		return b.toString();
	}

	@Test public void newDetectionsMergedInTimeOrder() {
		// The items arrive newest first but are stored oldest first; aux id 0 creates no item,
		// while 55 does.
		assertEquals(-110, db.processLastStationItems(resp(1, item(103, 3, 0), item(102, 2, 55), item(101, 1, 55))));
		Database.Station s = db.station(1);
		assertEquals(15000, s.refreshTime());
		assertEquals("101,102,103", playings(s));
		assertEquals("T102", db.detection(102).title());
		assertNotNull(db.item(Database.Item.SONG, 55));
		assertNull(db.item(Database.Item.SONG, 0));
		// the known one is not added again
		assertEquals(-110, db.processLastStationItems(resp(1, item(104, 4, 0), item(103, 3, 0))));
		assertEquals("101,102,103,104", playings(s));
		// a late arrival played earlier goes into its place
		assertEquals(-110, db.processLastStationItems(resp(1, item(150, "02:30", 0, ""))));
		assertEquals("101,102,150,103,104", playings(s));
		// unknown station: ignored
		assertEquals(-110, db.processLastStationItems(resp(9, item(160, 5, 0))));
		assertNull(db.detection(160));
		// A response with no Station element returns -996 instead of -110.
		assertEquals(-996, db.processLastStationItems(new XML("<Response><Stations></Stations></Response>")));
	}

	@Test public void unknownOlderOfTwoMeansHoles() {
		db.processLastStationItems(resp(1, item(101, 1, 0)));
		// Neither 105 nor 106 was known, so the call returns -111 rather than -110; both are still
		// merged after 101.
		assertEquals(-111, db.processLastStationItems(resp(1, item(106, 6, 0), item(105, 5, 0))));
		assertEquals("101,105,106", playings(db.station(1)));
	}

	@Test public void detectionMenuFields() {
		String mpegHttp = "<WebItMenuItemText>Top</WebItMenuItemText><WebItURL>u0</WebItURL>"
				+ "<WebIts><WebIt><MenuItemText>W1</MenuItemText><URL>u1</URL></WebIt><WebIt><MenuItemText>W2</MenuItemText></WebIt></WebIts>"
				+ "<HearItURL type=\"audio/MPEG\" protocol=\"http\">h</HearItURL>";
		String wmaMms = "<HearItURL type=\"audio/x-ms-wma\" protocol=\"mms\" sn=\"2\">h</HearItURL>";
		db.processLastStationItems(resp(1, item(3, "03:00", 0, wmaMms), item(2, "02:00", 0, mpegHttp), item(1, 1, 0)));
		Database.Detection d = db.detection(2);
		// The top-level WebItMenuItemText comes first, then each WebIt; a WebIt without a URL
		// gives null at its index.
		assertArrayEquals(new String[] {"Top", "W1", "W2"}, d.webItMenuItemTexts());
		assertArrayEquals(new String[] {"u0", "u1", null}, d.webItUrls());
		// The two Hear it URLs give different type and protocol codes, and a detection without one
		// gives 0 and no web items.
		assertEquals(101, d.hearItUrlType());
		assertEquals(201, d.hearItUrlProtocol());
		assertEquals(102, db.detection(3).hearItUrlType());
		assertEquals(204, db.detection(3).hearItUrlProtocol());
		assertEquals(0, db.detection(1).hearItUrlType());
		assertEquals(0, db.detection(1).webItMenuItemTexts().length);
		// Replacing Song with Advertisement makes detection 7 an ad and files aux id 70 as an AD
		// item.
		db.processLastStationItems(resp(2, item(7, 7, 70).replace("Song", "Advertisement")));
		assertEquals(Database.Item.AD, db.detection(7).type());
		assertNotNull(db.item(Database.Item.AD, 70));
	}

	@Test public void oldUnshownDetectionsEvicted() {
		String[] ten = new String[10];
		for (int i = 10; i >= 1; i--)
			ten[10 - i] = item(i, i, i == 4 || i == 9 ? 77 : i == 6 ? 66 : 0);
		db.processLastStationItems(resp(1, ten));
		db.processLastStationItems(resp(2, item(12, 12, 0), item(11, 11, 0)));
		// Marking detection 5 as shown keeps it out of eviction.
		db.detection(5).reportShown(true);
		// 12 held: the oldest unshown one of a station holding 10 goes
		db.processLastStationItems(resp(2, item(13, 13, 0)));
		assertNull(db.detection(4));
		assertNotNull(db.detection(5));
		assertNotNull(db.detection(3));
		assertNotNull(db.detection(13));
		assertEquals("1,2,3,5,6,7,8,9,10", playings(db.station(1)));
		assertNotNull(db.item(Database.Item.SONG, 77));   // detection 9 still links it
		// a station with fewer than 10 keeps its detections
		db.processLastStationItems(resp(2, item(14, 14, 0)));
		assertNotNull(db.detection(6));
		db.processLastStationItems(resp(1, item(15, 15, 0)));
		db.processLastStationItems(resp(2, item(16, 16, 0)));
		// Adding 15 brought station 1 back to 10 detections, so adding 16 evicts 6 and with it
		// item 66, which no other detection links.
		assertNull(db.detection(6));
		assertNull(db.item(Database.Item.SONG, 66));
		assertEquals("1,2,3,5,7,8,9,10,15", playings(db.station(1)));
	}

	@Test public void evictionKeepsAnItemThatAnOlderDetectionLinks() {
		String[] ten = new String[10];
		for (int i = 10; i >= 1; i--)
			ten[10 - i] = item(i, i, i == 1 || i == 5 ? 77 : 0);
		db.processLastStationItems(resp(1, ten));
		db.processLastStationItems(resp(2, item(12, 12, 0), item(11, 11, 0)));
		db.processLastStationItems(resp(2, item(13, 13, 0)));
		// Detection 5 goes, but item 77 stays because detection 1 still links it.
		assertNull(db.detection(5));
		assertNotNull("detection 1 still links it", db.item(Database.Item.SONG, 77));
	}

	static int last(Database.Station s) {
		return s.playing(s.nPlayings() - 1).id();
	}

	@Test public void refreshPlayingChoosesRequests() {
		db.processLastStationItems(resp(2, item(21, 1, 0)));
		db.processLastStationItems(resp(3, item(31, 1, 0)));
		// A refresh time of -1 makes station 3 stale for the partial pass below.
		db.station(3).setRefreshTime(-1);
		// Station 4's last node becomes Error, which the later pass leaves as it is.
		db.station(4).updatePlaying(Database.DatedNode.Error);
		// an unknown id ends the pass before anything is requested
		db.refreshPlaying(new int[] {3, 99}, 2, false);
		// Station 3 still ends at 31, so the pass stopped before marking any request.
		assertEquals(31, last(db.station(3)));
		// partial: only the stale station is asked for
		db.refreshPlaying(new int[] {2, 3}, 2, false);
		assertEquals(21, last(db.station(2)));
		assertEquals(Database.DatedNode.RequestSent, last(db.station(3)));
		// a station never loaded needs a full load; Error is never retried
		db.refreshPlaying(new int[] {4, 1}, 2, false);
		assertEquals(Database.DatedNode.Waiting, last(db.station(1)));
		assertEquals(Database.DatedNode.Error, last(db.station(4)));
		// Called with 1 and true, station 2, which the partial pass left alone, is now marked
		// Waiting.
		db.refreshPlaying(new int[] {2}, 1, true);
		assertEquals(Database.DatedNode.Waiting, last(db.station(2)));
	}
}
