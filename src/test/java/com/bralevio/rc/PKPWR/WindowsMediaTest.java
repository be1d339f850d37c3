package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Stations streaming Windows Media over HTTP (3) and over MMS (4) play as the MP3 and AAC stations do. */
public class WindowsMediaTest extends AppTest {
	@Test
	public void wmaOverHttpAndOverMmsPlay() {
		wifi();
		MainActivity main = register("wma@example.com");
		// Chosen in My stations, a station plays at once (play automatically is on by default).
		for (int id : new int[] { 3, 4 }) {
			MainActivity screen = PlayStopTest.choose(phone, main, id);
			long pcm = phone.pcmBytes();
			assertTrue(awaitRequest("GetStreams StationID=" + id, 5000));
			TextView status = (TextView) screen.findViewById(R.id.streamingStatus);
			assertTrue("playing " + id, phone.await(() -> Localization.getString("PLAY_STATE_PLAYING").equals(status.getText().toString()), 10000));
			assertTrue("PCM from " + id, phone.await(() -> phone.pcmBytes() > pcm + 100000, 5000));
			screen.findViewById(R.id.play).performClick();
			main = screen;
		}
	}
}
