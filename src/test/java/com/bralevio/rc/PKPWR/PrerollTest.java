/*
 * Checks the preroll ad that station 5 plays before its stream. Choosing the station opens a
 * preroll screen with a web page and sponsor buttons. A button click reports the event and opens a
 * browser carrying the client's id and GUID. When the preroll ends, the main screen plays the
 * station, while Back cancels it and leaves nothing playing. playStation5 brings both tests to the
 * point where the preroll is in front and its audio is running.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The preroll ad of station 5 before its stream. */
public class PrerollTest extends AppTest {
	private PrerollActivity playStation5() {
		wifi();
		// Chosen in My stations, the station plays at once (play automatically is on by default).
		PlayStopTest.choose(phone, register("preroll@example.com"), 5);
		PrerollActivity ad = phone.awaitFront(PrerollActivity.class, 5000);
		assertNotNull("preroll screen", ad);
		// PCM bytes show that the preroll audio is playing before any check of the screen.
		assertTrue("preroll audio", phone.await(() -> phone.pcmBytes() > 50000, 5000));
		quiet(700);   // the station's images are fetched meanwhile
		assertEquals("preroll still playing", ad, phone.front());
		return ad;
	}

	@Test
	public void prerollShowsAdAndLinksThenStationPlays() {
		PrerollActivity ad = playStation5();
		assertEquals(phone.server.url().replaceAll("(//[^/]*/).*", "$1") + "web/preroll",
				shadowOf((WebView) ad.findViewById(R.id.webview)).getLastLoadedUrl());
		Button visit = (Button) ad.findViewById(R.id.button1);
		assertEquals("Visit sponsor", visit.getText().toString());
		assertEquals("More offers", ((Button) ad.findViewById(R.id.button2)).getText().toString());
		assertEquals(View.GONE, ad.findViewById(R.id.button3).getVisibility());

		visit.performClick();
		assertTrue(awaitRequest("ReportClientPreRollEvent ClientPreRollID=7 What=VISIT", 3000));
		Intent browser;
		// Started activities are taken off the queue until the VIEW intent, so others started
		// meanwhile are skipped.
		do
			browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (!Intent.ACTION_VIEW.equals(browser.getAction()));
		User user = Engine.theEngine().user();
		assertTrue(browser.getDataString().endsWith("/web/sponsor?clientid=" + user.id() + "&clientguid=" + user.guid()));

		MainActivity main = phone.awaitFront(MainActivity.class, 10000);
		assertNotNull("preroll ended", main);
		// The end of the preroll reports PLAY and an OK streaming end, and only then does the
		// station's own stream start.
		assertTrue(awaitRequest("ReportClientPreRollEvent ClientPreRollID=7 What=PLAY", 3000));
		assertTrue(awaitRequest("ReportClientEvent StationID=5 Type=PreRollStreamingEnds_OK", 3000));
		TextView status = (TextView) main.findViewById(R.id.streamingStatus);
		assertTrue("station plays", phone.await(() -> Localization.getString("PLAY_STATE_PLAYING").equals(status.getText().toString()), 10000));
		long pcm = phone.pcmBytes();
		assertTrue(phone.await(() -> phone.pcmBytes() > pcm + 100000, 5000));
	}

	@Test
	public void backCancelsAndStops() {
		playStation5();
		phone.back();
		MainActivity main = phone.awaitFront(MainActivity.class, 3000);
		assertNotNull(main);
		assertTrue(awaitRequest("ReportClientEvent StationID=5 Type=PreRollStreamingEnds_Cancelled", 3000));
		assertFalse(StreamingService.canStop());
		assertEquals(Localization.getString("BUTTON_PLAY"), ((Button) main.findViewById(R.id.play)).getText().toString());
		phone.pump(500);
		long pcm = phone.pcmBytes();
		phone.pump(4000);
		// Fewer than 20000 bytes in four seconds show that neither the preroll nor the station's
		// stream is feeding audio.
		assertTrue("stopped, station not started", phone.pcmBytes() - pcm < 20000);
	}
}
