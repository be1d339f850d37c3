/*
 * Tests adding a station through the server's nested GenericListActivity screens. The root shows
 * three lists. One of them leads through a town list to the stations of a town. Confirming a
 * station makes it current and closes the stack back to My stations. The tests also cover the
 * root's free-text search, sent only from three characters on and once per text, the filter box on
 * lists that allow finding, and the refusal of a station that is already listed. They check that
 * the closed list screens leave no Timer- thread behind.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Add a station from the server's lists. */
public class AddStationTest extends AppTest {
	/**
	 * Snapshot of the Timer- threads taken in openRoot, before any list screen opens; the first
	 * test subtracts it from the later set.
	 */
	private Set<Thread> timersBefore;

	/**
	 * Collects live threads whose names start with Timer-, the default name java.util.Timer gives
	 * its thread.
	 */
	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				timers.add(t);
		return timers;
	}

	private GenericListActivity openRoot() {
		MyStationsActivity my = MyStationsTest.openMyStations(this, register("add@example.com"));
		timersBefore = timers();
		my.findViewById(R.id.add).performClick();
		GenericListActivity root = phone.awaitFront(GenericListActivity.class, 5000);
		assertNotNull("root list", root);
		assertTrue("server's root lists", phone.await(() -> root.getListAdapter().getCount() == 3, 5000));
		// A zero wait: the rows are already there, so the root list request must already be in the
		// server log.
		assertTrue(awaitRequest("GetGenericList ListID=$AddStationRoot$", 0));
		return root;
	}

	/** Taps the row and returns the list screen it opens, once its items are there. */
	private GenericListActivity open(GenericListActivity list, int position, int items) {
		tap(list, position);
		GenericListActivity next = phone.awaitFront(GenericListActivity.class, 5000);
		assertNotSame(list, next);
		// Waits on the row count and not just on the screen, because the items arrive from the
		// server after the screen is in front.
		assertTrue(phone.await(() -> next.getListAdapter().getCount() == items, 5000));
		return next;
	}

	@Test
	public void nestedListsThenConfirmAddsMakesCurrentAndClosesBack() {
		GenericListActivity root = openRoot();
		assertEquals(View.VISIBLE, root.findViewById(R.id.search).getVisibility());
		GenericListActivity towns = open(root, 1, 4);
		assertEquals("By town", text(towns, R.id.caption));
		assertEquals("no find: no box", View.GONE, towns.findViewById(R.id.search).getVisibility());
		GenericListActivity springfield = open(towns, 0, 3);

		tap(springfield, 2);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("confirmation", confirm);
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("99.9 City Talk"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MyStationsActivity my = phone.awaitFront(MyStationsActivity.class, 5000);
		assertNotNull("screens close back", my);
		assertEquals(7, currentStationId());
		StationsAdapter rows = (StationsAdapter) my.getListAdapter();
		assertEquals(Engine.theEngine().user().nStationIds(), rows.getCount());
		Set<Integer> ids = new TreeSet<Integer>();
		for (int i = 0; i < rows.getCount(); ++i)
			ids.add(rows.getStation(i).id());
		assertTrue("listed", ids.contains(7));
		// A short pump before taking the thread set, so that timers of the screens just closed
		// have time to end.
		phone.pump(200);
		Set<Thread> left = timers();
		left.removeAll(timersBefore);
		assertTrue("closed list screens leave no timer running", left.isEmpty());
	}

	@Test
	public void searchAtRootFilterWhereFindAllowedAndAlreadyListed() {
		GenericListActivity root = openRoot();
		EditText box = (EditText) root.findViewById(R.id.search);
		box.setText("ro");
		phone.pump(300);
		// "ro" has two characters, so the root keeps its three lists and no search is sent.
		assertEquals("under 3 characters: no search", 3, root.getListAdapter().getCount());
		box.setText("rock");
		assertTrue(awaitRequest("GetGenericList ListID=$FreeTextSearch$Text=rock$", 5000));
		assertTrue(phone.await(() -> root.getListAdapter().getCount() == 1, 5000));
		// Waits until 500 ms pass with no new request; a repeated search for the same text would
		// then show in the count.
		quiet(500);
		assertEquals("one search for the text", 1, phone.server.requests().stream().filter(r -> r.startsWith("GetGenericList ListID=$FreeTextSearch$")).count());

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(root, 0);
		assertEquals("station 1 is a preset", Localization.getString("LABEL_ALREADY_IN_LIST"), ShadowToast.getTextOfLatestToast());
		assertSame("no confirmation", before, ShadowAlertDialog.getLatestAlertDialog());
		assertSame(root, phone.front());

		// Clearing the box must bring back the root's three lists.
		box.setText("");
		assertTrue("back to the root lists", phone.await(() -> root.getListAdapter().getCount() == 3, 5000));
		GenericListActivity all = open(root, 2, 7);
		EditText find = (EditText) all.findViewById(R.id.search);
		assertEquals("find allowed: filter box", View.VISIBLE, find.getVisibility());
		find.setText("cl");
		assertTrue(phone.await(() -> all.getListAdapter().getCount() == 3, 5000));

		phone.back();
		assertSame(root, phone.awaitFront(GenericListActivity.class, 5000));
		// Typing again after the child screen closed checks that the root still receives search
		// results.
		box.setText("rock");
		assertTrue("back at the root, search results arrive", phone.await(() -> root.getListAdapter().getCount() == 1, 5000));
	}
}
