/*
 * Checks the main screen's gallery of the current station's recent detections against the stub
 * server. The gallery holds ten detections with the newest selected, and the title and subtitle
 * follow the selected item. A cover is fetched and then shown, and an ad is labelled as an
 * advertisement. Moving the server clock an hour ahead brings in a newer detection, and a playing
 * whose detection is missing shows as an empty cover. holdClockAtSong1 fixes the server clock and
 * returns the offset that the later step adds to.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/** The main screen's gallery of the current station's recent detections. */
public class NowPlayingTest extends AppTest {
	@Test
	public void galleryShowsRecentDetectionsWithCoversTitlesAndAdsAndFollowsTheClock() {
		long offset = holdClockAtSong1();
		MainActivity main = register("now@example.com");
		assertTrue(awaitRequest("GetLastStationItems StationID=" + currentStationId(), 5000));
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery);
		TextView title = (TextView) main.findViewById(R.id.title), subtitle = (TextView) main.findViewById(R.id.subtitle);
		assertTrue("ten recent detections", phone.await(() -> gallery.getCount() == 10, 10000));
		assertEquals("newest selected", 9, gallery.getSelectedItemPosition());
		assertEquals("Highway Lights", title.getText().toString());
		assertEquals("The Gravel Band", subtitle.getText().toString());

		// The cover request asks for a 170 by 170 image of song 1, and the test waits until the
		// selected view draws exactly the bitmap the database holds for that item.
		assertTrue(awaitRequest("GetItemImages Width=170 Height=170 AuxID.type=Song AuxID=1", 5000));
		Database.Item song = Engine.theEngine().database().item(1, 1);
		assertTrue("cover image shown", phone.await(() -> song.bitmap() != null
				&& ((BitmapDrawable) ((ImageView) gallery.getSelectedView()).getDrawable()).getBitmap() == song.bitmap(), 5000));

		selectCover(main, "Sunny Cola, taste the sun");
		assertEquals("Advertisement", subtitle.getText().toString());

		// The newest item is selected again before the clock moves, so the title check reads the
		// newest detection.
		gallery.setSelection(9);
		// After the clock moves 3600 seconds on, the gallery still has ten items and the newest
		// stays selected, so a new detection replaces the oldest rather than adding to the count.
		phone.server.setClockOffsetSeconds(offset + 3600);
		assertTrue("new detection shown", phone.await(() -> title.getText().toString().equals("Paper Moon Parade"), 15000));
		assertEquals("Lila Stone", subtitle.getText().toString());
		assertEquals(10, gallery.getCount());
		assertEquals(9, gallery.getSelectedItemPosition());

		// a playing whose detection the database does not hold (yet) shows as an empty cover
		Engine.theEngine().database().station(currentStationId()).updatePlaying(0);
		// An image response is delivered directly, so the screen refreshes from the changed
		// playing without waiting on the server.
		main.responseArrived(Engine.RESPONSE_IS_IMAGE);
		assertEquals(10, gallery.getCount());
		assertEquals("", title.getText().toString());
	}
}
