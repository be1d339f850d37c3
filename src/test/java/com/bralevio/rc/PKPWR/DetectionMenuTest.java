/*
 * Tests the menu of the selected detection with the clock held at song 1. Web items open the
 * browser with the server's URL, and the buy item sends a fulfilment request and shows a toast
 * with the user's email. Hear it plays the clip at once on Wi-Fi, but on a mobile network only
 * after the TCP warning is confirmed. The phone host's count of PCM bytes tells whether anything
 * played.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu of the selected detection (song 1: two web items, Lyrics, Hear it, Get it). */
public class DetectionMenuTest extends AppTest {
	@Test
	public void menuOpensWebItemsPlaysClipAndSendsBuyRequest() {
		holdClockAtSong1();
		MainActivity main = register("menu@example.com");
		selectCover(main, "Highway Lights");
		User user = Engine.theEngine().user();
		// Web item URLs point at the in-process stub server on its local port.
		String web = "http://127.0.0.1:" + phone.server.port() + "/web/";

		chooseFromDetectionMenu(main, "Band page");
		assertEquals(Arrays.asList("Band page", "Video", Localization.getString("MENU_LYRICS"), "Hear it", "Get this song"), menuTexts());
		BrowserActivity browser = phone.awaitFront(BrowserActivity.class, 5000);
		assertNotNull(browser);
		// The first item's URL gets clientid and clientguid appended, while the Video item's URL
		// is expected unchanged.
		assertEquals("URL type 1: parameters appended", web + "gravel-band?clientid=" + user.id() + "&clientguid=" + user.guid(),
				browser.getIntent().getStringExtra("Url"));
		phone.back();
		assertNotNull(phone.awaitFront(MainActivity.class, 5000));
		chooseFromDetectionMenu(main, "Video");
		assertEquals(web + "highway-lights", phone.awaitFront(BrowserActivity.class, 5000).getIntent().getStringExtra("Url"));
		phone.back();
		assertNotNull(phone.awaitFront(MainActivity.class, 5000));

		chooseFromDetectionMenu(main, "Get this song");
		assertTrue(awaitRequest("AddItemFulfillmentTask StationID=" + currentStationId() + " AuxID.type=Song AuxID=1", 5000));
		assertEquals(Localization.getString("ANDROID_SEND_DETAILS") + " menu@example.com", ShadowToast.getTextOfLatestToast());

		network(ConnectivityManager.TYPE_WIFI);
		chooseFromDetectionMenu(main, "Hear it");
		// More than 50000 PCM bytes counts as the clip playing, and the main screen must stay in
		// front while it does.
		assertTrue("clip plays", phone.await(() -> phone.pcmBytes() > 50000, 15000));
		assertTrue(phone.front() instanceof MainActivity);
	}

	@Test
	public void hearItOffWifiPlaysOnlyAfterTheTcpWarning() {
		holdClockAtSong1();
		MainActivity main = register("mobile@example.com");
		selectCover(main, "Highway Lights");
		network(ConnectivityManager.TYPE_MOBILE);
		chooseFromDetectionMenu(main, "Hear it");
		TcpWarningActivity warning = phone.awaitFront(TcpWarningActivity.class, 5000);
		assertNotNull("TCP warning", warning);
		phone.pump(1000);
		// A second with the warning in front and no PCM bytes shows that playback waits for OK.
		assertEquals("nothing plays yet", 0, phone.pcmBytes());
		warning.findViewById(R.id.ok).performClick();
		assertNotNull(phone.awaitFront(MainActivity.class, 5000));
		assertTrue("clip plays", phone.await(() -> phone.pcmBytes() > 50000, 15000));
	}

	private List<String> menuTexts() {
		// Reads each row's text through the adapter's views, since the shown label comes from the
		// menu's getView.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); ++i)
			texts.add(((TextView) items.getAdapter().getView(i, null, items)).getText().toString());
		return texts;
	}

}
