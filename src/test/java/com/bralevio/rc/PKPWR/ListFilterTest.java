/*
 * Loads a Database with three stations in setUp and runs the search filters of three list adapters
 * over it. filter submits the text to the adapter's Filter, idles the main looper in 10 ms steps
 * until the completion callback fires, and returns the adapter's count. adapter creates a private
 * nested adapter class by reflection and fills it through setItems, or through setStationGroups
 * when one extra argument is given.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.Filterable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search filters of StationsActivity (StationsAdapter), StationGroupsActivity and GenericListActivity
 * (their private adapters, built by reflection), run through Filter as the search boxes run them.
 */
@RunWith(RobolectricTestRunner.class)
public class ListFilterTest {
	private Application app;
	private Database db;

	@Before public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Utils.init(app);
		Localization.init(app);
		// The tests use only the Database of an Engine built with null; Utils and Localization are
		// initialised before it.
		db = new Engine(null).database();
		db.processStationsUpdate(new XML("<Response><Stations>"
				+ "<Station id=\"1\"><Frequency>88.1</Frequency><Name>Rock One</Name><Description>Oldies</Description><Streamable>1</Streamable></Station>"
				+ "<Station id=\"2\"><Frequency>91.5</Frequency><Name>Jazz Lane</Name><Description>Classic Rock</Description><Streamable>1</Streamable></Station>"
				+ "<Station id=\"3\"><Frequency>1010</Frequency><Name>News Talk</Name><Description>Talk radio</Description><Streamable>0</Streamable></Station>"
				+ "</Stations></Response>"), 0);
	}

	/** types into the filter as onTextChanged does and returns the shown count */
	static int filter(Object adapter, String s) throws Exception {
		// A one-element array lets the completion lambda set the flag; after 500 rounds, about 5
		// s, the loop gives up and the assertion fails.
		boolean[] done = {false};
		((Filterable) adapter).getFilter().filter(s, n -> done[0] = true);
		for (int i = 0; i < 500 && !done[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done[0]);
		return ((BaseAdapter) adapter).getCount();
	}

	static Object adapter(String outer, String name, Class<?> itemsType, Object items, Object... more) throws Exception {
		Class<?> c = Class.forName("com.bralevio.rc.PKPWR." + outer + "$" + name);
		Constructor<?> k = c.getDeclaredConstructor(android.content.Context.class);
		k.setAccessible(true);
		Object a = k.newInstance(RuntimeEnvironment.getApplication());
		Method set = more.length == 0 ? c.getDeclaredMethod("setItems", itemsType) : c.getDeclaredMethod("setStationGroups", itemsType, int.class);
		set.setAccessible(true);
		if (more.length == 0)
			set.invoke(a, items);
		else
			set.invoke(a, items, more[0]);
		return a;
	}

	@Test public void stationsByWordStartInNameOrDescription() throws Exception {
		StationsAdapter a = new StationsAdapter(app);
		a.setStations(new Database.Station[] {db.station(1), db.station(2), db.station(3)});
		// RO starts Rock in Rock One's name and in Jazz Lane's description; ock starts no word;
		// 101 starts News Talk's frequency 1010; radio station matches nothing although Talk radio
		// holds radio; the empty text shows all three.
		assertEquals(2, filter(a, "RO"));
		assertEquals(1, a.getStation(0).id());
		assertEquals(2, a.getStation(1).id());
		assertEquals(0, filter(a, "ock"));
		assertEquals(1, filter(a, "101"));
		assertEquals(3, a.getStation(0).id());
		assertEquals(0, filter(a, "radio station"));
		assertEquals(3, filter(a, ""));
	}

	@Test public void stationGroupsByWordStartInName() throws Exception {
		Database.StationGroup[] groups = {db.new Location(1, "New York", true), db.new Location(2, "Boston", true),
				db.new Location(3, "West Newbury", true), db.new Location(4, "Newark", true)};
		Object a = adapter("StationGroupsActivity", "StationGroupsAdapter", Database.StationGroup[].class, groups, 3);
		assertEquals(2, filter(a, "new"));   // only the first 3 groups count
		// ork lies inside York and Newark but starts no word, so nothing matches, and a null text
		// shows the three counted groups.
		assertEquals(0, filter(a, "ork"));
		assertEquals(3, filter(a, null));
	}

	@Test public void genericItemsByOwnMatchRule() throws Exception {
		Database.GenericItem[] items = {db.new GenericList("a", "Rock Hits", true, true), db.new GenericList("b", "Talk", false, false),
				db.new StationItem(db.station(1)), db.new StationItem(db.station(3))};
		Object a = adapter("GenericListActivity", "GenericListAdapter", Database.GenericItem[].class, items);
		Method get = a.getClass().getDeclaredMethod("getGenericItem", int.class);
		get.setAccessible(true);
		// an unfilterable list always stays; a station matches its first line, description and frequency
		assertEquals(2, filter(a, "hi"));
		assertSame(items[0], get.invoke(a, 0));
		// By the asserts, Talk is the list kept for every text: it follows Rock Hits for hi, comes
		// before Rock One (88.1) for 88 and before News Talk for radio, and stands alone for ock.
		assertEquals(2, filter(a, "88"));
		assertSame(items[2], get.invoke(a, 1));
		assertEquals(2, filter(a, "radio"));
		assertSame(items[3], get.invoke(a, 1));
		assertEquals(1, filter(a, "ock"));
		assertEquals(4, filter(a, ""));
	}
}
