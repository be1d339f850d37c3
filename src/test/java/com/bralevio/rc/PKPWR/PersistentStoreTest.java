/*
 * Exercises the two files the app keeps on the device, without any screen. One is the user file,
 * which the calls on the user leave saved so that a new User reads it back. The other is the
 * database file, which saveXmlToPersistentStore writes and a new Database reads back. setUp points
 * requests at loopback port 1, initializes Utils and Localization with the Robolectric
 * application, and builds an Engine whose database and user the tests change. Each test then
 * builds fresh objects from the same engine, so whatever those objects hold came from storage.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user file (User.saveToPersistentStore / reload) and the database file (saveXmlToPersistentStore / reload). */
@RunWith(RobolectricTestRunner.class)
public class PersistentStoreTest {
	private Application app;
	private Engine engine;
	private Database db;
	private User user;

	@Before public void setUp() {
		// The server URL is set to loopback port 1, so nothing in these tests reaches a real
		// server.
		System.setProperty("rc.server.url", "http://127.0.0.1:1/Server.ashx");
		app = RuntimeEnvironment.getApplication();
		Utils.init(app);
		Localization.init(app);
		engine = new Engine(null);
		db = engine.database();
		user = engine.user();
	}

	/**
	 * Builds a registration answer in which the client id and GUID elements are each left out when
	 * null, so tests can feed partial answers.
	 */
	static XML registration(String id, String guid) {
		return new XML("<Response><Message>m</Message>" + (id == null ? "" : "<ClientID>" + id + "</ClientID>")
				+ (guid == null ? "" : "<ClientGUID>" + guid + "</ClientGUID>") + "</Response>");
	}

	@Test public void registrationAcceptsOnlyPositiveIdWithGuid() {
		assertTrue(user.processClientRegistration(registration("42", "g-1")));
		assertFalse(user.processClientRegistration(registration("0", "g-2")));
		assertFalse(user.processClientRegistration(registration("x7", "g-2")));
		assertFalse(user.processClientRegistration(registration("43", null)));
		assertFalse(user.processClientRegistration(registration(null, "g-2")));
		// The later, rejected answers left the first registration's id and GUID in place.
		assertEquals("42", user.id());
		assertEquals("g-1", user.guid());
	}

	@Test public void userFileRoundTrip() {
		assertTrue(user.firstTime());
		assertTrue(user.playAutomatically());
		// Stations 1 and 2 are put in the database first, so the ids the user adds refer to
		// stations it knows.
		db.processStationsUpdate(StationOrderTest.stations("", "1:1010:1", "2:88.1:1"), 0);
		user.processClientRegistration(registration("42", "g-1"));
		// The email holds XML special characters, so the round trip shows they are escaped in the
		// file and restored on reading.
		user.setEmail("a&b<c>@x.com");
		user.addStationId(1);
		user.addStationId(2);
		user.setCurrentStationIndex(1);
		user.setPlayAutomatically(false);
		user.setDontShowTCPStreamingWarning();
		user.setLastViewStationsType(2);
		// The answer covers each feature the user keeps, plus an unknown one with status 9, and
		// puts an entity in the social URL.
		user.processClientFeatures(new XML("<Response><Features>"
				+ "<Feature name=\"Streaming\"><Status>-1</Status><WiFiOnly>1</WiFiOnly><MessageOnUse>Not now</MessageOnUse></Feature>"
				+ "<Feature name=\"Lyrics\"><Status>0</Status><MessageOnUse>No lyrics</MessageOnUse></Feature>"
				+ "<Feature name=\"Social\"><Status>1</Status><MessageOnUse>Share</MessageOnUse><MenuItemText>Tell</MenuItemText>"
				+ "<URL>http://s.example/?a=1&amp;b=2</URL><URLType>1</URLType></Feature>"
				+ "<Feature name=\"Location\"><Status>1</Status><Interval>300</Interval></Feature>"
				+ "<Feature name=\"CellInfo\"><Status>0</Status><Interval>60</Interval></Feature>"
				+ "<Feature name=\"ClientAdImpressions\"><Status>1</Status><Timer1>5</Timer1><Timer2>30</Timer2></Feature>"
				+ "<Feature name=\"Other\"><Status>9</Status></Feature></Features></Response>"));

		User u = new User(engine);
		assertFalse(u.firstTime());
		assertEquals("42", u.id());
		assertEquals("g-1", u.guid());
		assertEquals("a&b<c>@x.com", u.email());
		// After 1 and then 2 were added, the ids read back as 2,1.
		assertEquals("2,1", StationOrderTest.join(u.stationIds(), u.nStationIds()));
		assertEquals(1, u.currentStationIndex());
		assertFalse(u.playAutomatically());
		assertTrue(u.dontShowTCPStreamingWarning());
		// The lyrics sync prompt flag was never set, so it reads back at its default.
		assertFalse(u.dontShowLyricsSyncPrompt());
		assertEquals(2, u.lastViewStationsType());
		assertEquals(-1, u.streamingAllowed());
		assertEquals(1, u.streamingWiFiOnly());
		assertEquals("Not now", u.streamingMessage());
		assertEquals(0, u.lyricsAllowed());
		assertEquals("No lyrics", u.lyricsMessage());
		assertEquals(1, u.socialAllowed());
		assertEquals("Tell", u.socialMenuItemText());
		// The &amp; in the feature answer comes back as a plain ampersand.
		assertEquals("http://s.example/?a=1&b=2", u.socialUrl());
		assertEquals(1, u.socialUrlType());
		assertEquals(300, u.locationInterval());
		assertEquals(0, u.cellInfoRequired());
		assertEquals(60, u.cellInfoInterval());
		assertEquals(5, u.clientAdImpressionTimer1());
		assertEquals(30, u.clientAdImpressionTimer2());
	}

	@Test public void unreadableUserFileKeepsDefaults() throws Exception {
		// Writes an unclosed user element under the user file's name, so the constructor's parse
		// fails.
		FileOutputStream f = app.openFileOutput("com_bralevio_rc_user", Context.MODE_PRIVATE);
		f.write("<User><ID>42</ID>".getBytes());
		f.close();
		User u = new User(engine);
		// A file that cannot be read leaves the defaults: first time, no id, no stations and
		// streaming allowed.
		assertTrue(u.firstTime());
		assertNull(u.id());
		assertEquals(0, u.nStationIds());
		assertEquals(1, u.streamingAllowed());
	}

	@Test public void databaseFileRoundTrip() throws Exception {
		// The name and description carry entities; the reloaded name joins the frequency with the
		// decoded name, e.g. 88.1 and R&B <Hits>.
		db.processStationsUpdate(new XML("<Response><Stations><Station id=\"3\"><Frequency>88.1</Frequency><Name>R&amp;B &lt;Hits&gt;</Name>"
				+ "<DisplayName>RB</DisplayName><Description>Soul &quot;music&quot;</Description><Streamable>2</Streamable></Station></Stations></Response>"), 0);
		db.processStationsUpdate(StationOrderTest.stations("", "4:91.5:0", "5:94.3:1"), 0);
		user.addStationId(3);
		user.addStationId(4);
		// The recent detections for station 3 bring song items 55, 56 and 57 into the database.
		db.processLastStationItems(DetectionMergeTest.resp(3, DetectionMergeTest.item(9, 3, 57), DetectionMergeTest.item(8, 2, 56),
				DetectionMergeTest.item(7, 1, 55)));
		// A 4 by 4 PNG serves as image data whose declared ImageLength matches the byte count
		// exactly.
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		byte[] b = png.toByteArray();
		// Images arrive only for songs 55 and 56, then the stored image for 56 is cleared, so
		// after reload only 55 has a bitmap.
		for (int aux = 55; aux <= 56; aux++)
			assertTrue(db.processImage(new XML("<Response><Items><Item><Type>Song</Type><AuxID>" + aux + "</AuxID><ImageStatus>1</ImageStatus><ImageLength>"
					+ b.length + "</ImageLength></Item></Items></Response>"), b, 0));
		Database.clearItemImageFromPersistentStore(Database.Item.SONG, 56);
		// Saving is given the user, and the reload shows that only the user's stations 3 and 4
		// survive.
		db.saveXmlToPersistentStore(user);

		Database d = new Database(engine);
		Database.Station s = d.station(3);
		assertEquals("88.1 R&B <Hits>", s.name());
		assertEquals("RB", s.displayName());
		assertEquals("Soul \"music\"", s.description());
		assertEquals(2, s.streamable());
		assertEquals(Database.DatedNode.OutOfDate, s.playing(s.nPlayings() - 1).id());
		assertEquals(0, d.station(4).streamable());
		assertNull(d.station(5));   // only the user's stations are kept
		assertEquals(1, d.item(Database.Item.SONG, 55).imageStatus());
		assertNotNull(d.item(Database.Item.SONG, 55).bitmap());
		// Song 56, whose image was cleared, and song 57, which never had one, both read back with
		// an OutOfDate image status.
		assertEquals(Database.DatedNode.OutOfDate, d.item(Database.Item.SONG, 56).imageStatus());
		assertEquals(Database.DatedNode.OutOfDate, d.item(Database.Item.SONG, 57).imageStatus());
	}
}
