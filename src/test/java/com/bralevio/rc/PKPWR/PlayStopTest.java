/*
 * Drives Play and Stop on the main screen against the stub server and its audio output. The status
 * text moves through connecting, buffering and playing, and a foreground notification appears
 * while playing and ends on stop. Refusals from the Streaming feature and its Wi-Fi-only rule show
 * as toasts, and off Wi-Fi a TCP warning comes first and can be silenced. A missing stream gives
 * an alert, and a stream cut off mid-play makes the player move on to the next URL. Tests edit the
 * server's catalogue DOM before register or launch, so the app reads the changed answers.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import stub.host.Phone;

/** Play / Stop on the main screen. */
public class PlayStopTest extends AppTest {
	/** Makes the station current by tapping it in My stations; returns the main screen, which then plays it. */
	static MainActivity choose(Phone phone, MainActivity main, int stationId) {
		main.findViewById(R.id.stations).performClick();
		MyStationsActivity stations = phone.awaitFront(MyStationsActivity.class, 3000);
		// The list's rows follow the saved ids, so the station's index in stationIds is its row
		// position.
		int position = 0;
		while (Engine.theEngine().user().stationIds()[position] != stationId)
			++position;
		stations.getListView().performItemClick(null, position, position);
		return phone.awaitFront(MainActivity.class, 3000);
	}

	/** The catalogue's Streaming feature, which the server answers from. */
	static Element streaming(Phone phone) {
		// Takes the first Feature of the first Features element, which these tests treat as
		// Streaming.
		Element features = (Element) phone.server.catalogue().getElementsByTagName("Features").item(0);
		return (Element) features.getElementsByTagName("Feature").item(0);
	}

	/**
	 * Replaces the text of the first child element with that tag; the element must already have
	 * such a child.
	 */
	private static void set(Element e, String name, String value) {
		e.getElementsByTagName(name).item(0).setTextContent(value);
	}

	@Test
	public void playShowsStatusNotificationAndStopEndsIt() {
		wifi();
		MainActivity main = register("play@example.com");
		assertEquals(1, currentStationId());
		quiet(700);
		Button play = (Button) main.findViewById(R.id.play);
		List<String> seen = new ArrayList<String>();
		((TextView) main.findViewById(R.id.streamingStatus)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
			public void onTextChanged(CharSequence s, int a, int b, int c) { }
			public void afterTextChanged(Editable s) { seen.add(s.toString()); }
		});

		play.performClick();
		assertTrue(awaitRequest("GetStreams StationID=1", 5000));
		assertTrue(phone.await(() -> seen.contains(Localization.getString("PLAY_STATE_PLAYING")), 10000));
		assertTrue(phone.await(() -> phone.pcmBytes() > 100000, 5000));
		// The buffering text carries a suffix after a space, so the first text starting with it
		// marks the buffering step; the following checks require connecting before buffering and
		// buffering before playing.
		int buffering = seen.indexOf(seen.stream().filter(s -> s.startsWith(Localization.getString("PLAY_STATE_BUFFERING") + " ")).findFirst().get());
		assertTrue(seen.indexOf(Localization.getString("PLAY_STATE_CONNECTING")) >= 0);
		assertTrue(seen.indexOf(Localization.getString("PLAY_STATE_CONNECTING")) < buffering);
		assertTrue(buffering < seen.indexOf(Localization.getString("PLAY_STATE_PLAYING")));
		assertTrue(awaitRequest("ReportClientEvent StationID=1 Type=StreamingBegins", 3000));
		Notification note = shadowOf(phone.service()).getLastForegroundNotification();
		assertNotNull("notification while playing", note);
		// The notification's ticker is the playing station's full name.
		assertEquals(Engine.theEngine().database().station(1).name(), note.tickerText.toString());
		assertEquals(Localization.getString("ANDROID_STOP"), play.getText().toString());

		play.performClick();
		assertTrue(awaitRequest("ReportClientEvent StationID=1 Type=StreamingEnds", 3000));
		phone.pump(500);
		assertTrue(shadowOf(phone.service()).isForegroundStopped());
		assertEquals("", ((TextView) main.findViewById(R.id.streamingStatus)).getText().toString());
		assertEquals(Localization.getString("BUTTON_PLAY"), play.getText().toString());
		// Fewer than 50000 new PCM bytes over the next second show that nothing feeds the audio
		// output any more.
		long pcm = phone.pcmBytes();
		phone.pump(1000);
		assertTrue("audio stopped", phone.pcmBytes() - pcm < 50000);
		assertTrue("the stream's connection closed", phone.await(() -> phone.server.openAudioStreams() == 0, 5000));
	}

	@Test
	public void refusals() {
		set(streaming(phone), "Status", "0");
		set(streaming(phone), "MessageOnUse", "Streaming is off today.");
		// With the catalogue's Streaming status at 0, the app learns of the refusal at
		// registration, and the Play tap shows the feature's message instead of playing.
		MainActivity main = register("refused-play@example.com");
		main.findViewById(R.id.play).performClick();
		assertEquals("Streaming is off today.", ShadowToast.getTextOfLatestToast());
		phone.closeApp();

		set(streaming(phone), "Status", "1");
		set(streaming(phone), "MessageOnUse", "");
		set(streaming(phone), "WiFiOnly", "1");
		// The relaunch rereads the features with WiFiOnly set to 1; wifi() was never called, so
		// the tap is refused with the Wi-Fi-only text.
		launch();
		assertTrue(phone.await(() -> Engine.theEngine().user().streamingWiFiOnly() == 1, 5000));
		phone.front().findViewById(R.id.play).performClick();
		assertEquals(Localization.getString("ANDROID_WIFI_ONLY"), ShadowToast.getTextOfLatestToast());
		phone.pump(500);
		assertFalse("neither plays", phone.server.requests().stream().anyMatch(r -> r.startsWith("GetStreams")));
	}

	@Test
	public void tcpWarningOffWifi() {
		// No wifi() call here, so the phone is off Wi-Fi and Play brings up the TCP warning first.
		MainActivity main = register("tcp@example.com");
		Button play = (Button) main.findViewById(R.id.play);
		play.performClick();
		TcpWarningActivity warning = phone.awaitFront(TcpWarningActivity.class, 3000);
		assertNotNull("TCP warning", warning);
		warning.findViewById(R.id.cancel).performClick();
		assertNotNull(phone.awaitFront(MainActivity.class, 3000));
		phone.pump(500);
		assertFalse("cancel does not play", phone.server.requests().stream().anyMatch(r -> r.startsWith("GetStreams")));
		assertEquals(Localization.getString("BUTTON_PLAY"), play.getText().toString());

		play.performClick();
		warning = phone.awaitFront(TcpWarningActivity.class, 3000);
		((CheckBox) warning.findViewById(R.id.dontShowAgain)).setChecked(true);
		// Checking don't-show-again before OK both plays and stores the choice, so after the
		// relaunch Play goes straight to the stream.
		warning.findViewById(R.id.ok).performClick();
		assertNotNull(phone.awaitFront(MainActivity.class, 3000));
		assertTrue("OK plays", awaitRequest("GetStreams StationID=1", 3000));
		phone.closeApp();

		// Only GetStreams requests made after this count can pass the later check.
		int before = phone.server.requests().size();
		launch().findViewById(R.id.play).performClick();
		phone.pump(300);
		assertTrue("not shown again", phone.front() instanceof MainActivity);
		assertTrue(phone.await(() -> phone.server.requests().stream().skip(before).anyMatch(r -> r.startsWith("GetStreams StationID=1")), 3000));
	}

	@Test
	public void failureAlerts() {
		wifi();
		Element stream = (Element) phone.server.catalogue().getElementsByTagName("Stream").item(0);
		// Pointing the first stream at a missing file makes play fail, which must show an alert
		// with the play-failed text and put the button back to Play.
		stream.setTextContent(stream.getTextContent().replace("station.mp3", "missing.mp3"));
		MainActivity main = register("fail@example.com");
		main.findViewById(R.id.play).performClick();
		assertTrue(phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage().toString().startsWith(Localization.getString("LABEL_PLAY_FAILED_OTHER")), 10000));
		assertEquals(Localization.getString("BUTTON_PLAY"), ((Button) main.findViewById(R.id.play)).getText().toString());
	}

	@Test
	public void nonFatalErrorTriesNextUrl() throws Exception {
		wifi();
		Element stream = (Element) phone.server.catalogue().getElementsByTagName("Stream").item(0);
		// The Stream element is copied after itself and then the first copy is pointed at the
		// cut-short local stream, so the player has a whole second URL to fall back to.
		stream.getParentNode().insertBefore(stream.cloneNode(true), stream.getNextSibling());
		stream.setTextContent(cutShort(Files.readAllBytes(Paths.get("stubs/audio/station.mp3"))));
		MainActivity main = register("next@example.com");
		quiet(700);
		main.findViewById(R.id.play).performClick();
		assertTrue(awaitRequest("ReportClientEvent StationID=1 Type=StreamingNonfatalError", 10000));
		// the cut stream holds at most 1.06 MB of PCM
		assertTrue("next URL plays", phone.await(() -> phone.pcmBytes() > 1100000, 15000));
		// The cut counts only as a non-fatal error; no fatal error may be reported before the
		// second URL takes over.
		assertFalse(phone.server.requests().stream().anyMatch(r -> r.contains("Type=StreamingFatalError")));
		assertEquals(Localization.getString("PLAY_STATE_PLAYING"), ((TextView) main.findViewById(R.id.streamingStatus)).getText().toString());
	}

	/** A stream that sends the data in a chunk it declares longer and hangs up 1.5 s later: a read error while audio plays. */
	private static String cutShort(byte[] data) throws IOException {
		// Port 0 lets the system pick a free loopback port with a backlog of one, and the thread
		// serves that single connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = server; Socket c = s.accept()) {
				// Reads and discards the request, up to 4096 bytes, before answering.
				c.getInputStream().read(new byte[4096]);
				OutputStream out = c.getOutputStream();
				// The chunk header declares twice the data's length in hex, e.g. 1000 bytes
				// declared as 7d0, so the client keeps waiting for bytes that never come.
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nTransfer-Encoding: chunked\r\n\r\n"
						+ Integer.toHexString(data.length * 2) + "\r\n").getBytes());
				out.write(data);
				// Holding the connection for 1.5 s lets audio play before try-with-resources
				// closes the socket, which the client sees as a read error.
				Thread.sleep(1500);
			} catch (IOException | InterruptedException e) { }
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/cut.mp3";
	}
}
