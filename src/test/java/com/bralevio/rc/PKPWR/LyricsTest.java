/*
 * Exercises Lyrics in the detection menu with the clock held at the first song of the stub
 * catalogue. The first test selects the Highway Lights cover, waits for GetLyrics and GetSongInfo
 * for song 1, reads three lines from the list adapter and follows both options-menu items into
 * BrowserActivity. The second selects Neon & Rain, first with no active network, where only a
 * toast appears, then online, where the list holds just the not-available text and the menu stays
 * empty.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Detection menu > Lyrics. */
public class LyricsTest extends AppTest {
	@Test
	public void lyricsScreenShowsLinesNoteAndInfoInTheBrowser() {
		holdClockAtSong1();
		MainActivity main = register("lyrics@example.com");
		selectCover(main, "Highway Lights");
		chooseFromDetectionMenu(main, Localization.getString("MENU_LYRICS"));
		assertTrue(awaitRequest("GetLyrics SongID=1", 5000));
		assertTrue(awaitRequest("GetSongInfo SongID=1", 5000));
		LyricsActivity lyrics = phone.awaitFront(LyricsActivity.class, 5000);
		assertNotNull(lyrics);
		assertTrue(phone.await(() -> lines(lyrics).size() == 3, 5000));
		assertEquals(Arrays.asList("Highway lights are calling", "Gravel under my wheels", "Night is falling"), lines(lyrics));
		assertEquals("Lyrics from the stub catalogue", ((TextView) lyrics.findViewById(R.id.lyricsnote)).getText().toString());

		RoboMenu menu = new RoboMenu(lyrics);
		// Polls preparation of one RoboMenu until it reports true with exactly two items, the song
		// and artist entries that item looks up below.
		assertTrue(phone.await(() -> lyrics.onPrepareOptionsMenu(menu) && menu.size() == 2, 5000));
		lyrics.onOptionsItemSelected(item(menu, "MENU_SONG_INFO"));
		BrowserActivity browser = phone.awaitFront(BrowserActivity.class, 5000);
		// Song info reaches the browser as Text, while artist info arrives as a Url on the stub
		// server's port.
		assertEquals("Highway Lights, the first single of The Gravel Band.", browser.getIntent().getStringExtra("Text"));
		phone.back();
		assertNotNull(phone.awaitFront(LyricsActivity.class, 5000));
		lyrics.onOptionsItemSelected(item(menu, "MENU_ARTIST_INFO"));
		browser = phone.awaitFront(BrowserActivity.class, 5000);
		assertEquals("http://127.0.0.1:" + phone.server.port() + "/web/gravel-band", browser.getIntent().getStringExtra("Url"));
	}

	@Test
	public void songWithoutLyricsShowsNotAvailableAndOfflineShowsOnlyAToast() {
		holdClockAtSong1();
		MainActivity main = register("nolyrics@example.com");
		selectCover(main, "Neon & Rain");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network is saved and cleared so the lyrics choice fails at once; it is
		// restored before the second try.
		shadowOf(cm).setActiveNetworkInfo(null);
		chooseFromDetectionMenu(main, Localization.getString("MENU_LYRICS"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
		phone.pump(500);
		assertTrue("still the main screen", phone.front() == main);

		shadowOf(cm).setActiveNetworkInfo(network);
		chooseFromDetectionMenu(main, Localization.getString("MENU_LYRICS"));
		LyricsActivity lyrics = phone.awaitFront(LyricsActivity.class, 5000);
		assertNotNull(lyrics);
		assertTrue(phone.await(() -> lines(lyrics).equals(Arrays.asList(Localization.getString("LABEL_LYRICS_NA"))), 5000));
		assertEquals("", ((TextView) lyrics.findViewById(R.id.lyricsnote)).getText().toString());
		RoboMenu menu = new RoboMenu(lyrics);
		lyrics.onPrepareOptionsMenu(menu);
		assertEquals("no song or artist info", 0, menu.size());
	}

	/**
	 * Builds each row view from the adapter with no recycled view and collects its text, so the
	 * check sees what the list would render.
	 */
	private static List<String> lines(LyricsActivity lyrics) {
		ListView list = (ListView) lyrics.findViewById(R.id.lyrics);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); ++i)
			lines.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return lines;
	}

	/**
	 * Matches by the localized title of key and fails the test when no item carries it.
	 */
	private static MenuItem item(RoboMenu menu, String key) {
		for (int i = 0; i < menu.size(); ++i)
			if (menu.getItem(i).getTitle().toString().equals(Localization.getString(key)))
				return menu.getItem(i);
		throw new AssertionError("no menu item " + key);
	}
}
