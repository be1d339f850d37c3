/*
 * Launches MainActivity with the Play or Stop action, as the widget does, and counts GetStreams
 * requests at the stub server to tell a real start from an ignored one. After registration, back
 * closes the screen while its service keeps running, so the first Play creates a new main screen
 * and later launches reach the running one.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app opened with action Play or Stop, as the widget opens it. */
public class LaunchActionsTest extends AppTest {
	private MainActivity open(String action) {
		return (MainActivity) phone.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action));
	}

	private long getStreams() {
		return phone.server.requests().stream().filter(r -> r.startsWith("GetStreams")).count();
	}

	@Test
	public void playAndStopWhenTheButtonAllows() {
		wifi();
		register("launch@example.com");
		phone.back();
		assertNull("app closed, its service goes on", phone.front());

		MainActivity main = open("Play");
		TextView status = (TextView) main.findViewById(R.id.streamingStatus);
		assertTrue("new main screen plays", phone.await(() -> Localization.getString("PLAY_STATE_PLAYING").equals(status.getText().toString()), 10000));
		// A second Play while playing returns the same activity and, as the count of 1 shows,
		// requests no new stream.
		assertEquals("running screen, already playing: Play not allowed", main, open("Play"));
		phone.pump(1000);
		assertEquals(1, getStreams());
		assertEquals(Localization.getString("PLAY_STATE_PLAYING"), status.getText().toString());

		open("Stop");
		assertTrue("running screen stops", phone.await(() -> !StreamingService.canStop(), 3000));
		// Stop while already stopped changes nothing, and the following Play brings the second
		// GetStreams.
		open("Stop");
		open("Play");
		assertTrue("running screen plays", phone.await(() -> Localization.getString("PLAY_STATE_PLAYING").equals(status.getText().toString()), 10000));
		assertEquals(2, getStreams());
	}
}
