/*
 * Drives More > Help and checks the support URL handed to BrowserActivity in its Url extra. help
 * opens the menu, waits up to 2 s for the browser, reads the extra and goes back so the main
 * screen is in front again. The second test first makes playback fail, then expects that failure
 * in the URL between the user ids and the locale.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** More > Help. */
public class HelpTest extends AppTest {
	private String help(MainActivity main) {
		chooseFromContextMenu(main, main.findViewById(R.id.more), "Help");
		BrowserActivity browser = phone.awaitFront(BrowserActivity.class, 2000);
		assertNotNull("browser", browser);
		String url = browser.getIntent().getStringExtra("Url");
		phone.back();
		return url;
	}

	@Test
	public void helpOpensSupportPageWithUserLocaleAndCustomId() {
		MainActivity main = register("help@example.com");
		User user = Engine.theEngine().user();
		assertEquals("http://www.radio-support.example/drsupport.aspx?id=" + user.id() + "&guid=" + user.guid()
				+ "&localeid=en-US&customid=generic", help(main));
	}

	@Test
	public void helpCarriesTheLastStreamingFailure() {
		MainActivity main = register("failing@example.com");
		User user = Engine.theEngine().user();
		// Points the Stream of the currently selected station at a missing file on the stub
		// server, so pressing Play fails and a streaming failure is recorded.
		NodeList stations = phone.server.catalogue().getElementsByTagName("Station");
		for (int i = 0; i < stations.getLength(); ++i)
			if (((Element) stations.item(i)).getAttribute("id").equals(Integer.toString(currentStationId())))
				((Element) stations.item(i)).getElementsByTagName("Stream").item(0).setTextContent("http://{HOST}/audio/missing.mp3");
		wifi();
		main.findViewById(R.id.play).performClick();
		assertTrue("failure alert", phone.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(Localization.getString("LABEL_PLAY_FAILED_OTHER")), 10000));
		String url = help(main);
		String start = "http://www.radio-support.example/drsupport.aspx?id=" + user.id() + "&guid=" + user.guid();
		// sf_ago is only required to be digits because it depends on elapsed time; sf_error may
		// hold any text without an ampersand that ends in the missing file name.
		assertTrue(url, url.matches(Pattern.quote(start) + "&sf_ago=\\d+&sf_sid=" + currentStationId()
				+ "&sf_via=WiFi&sf_error=[^&]*missing\\.mp3&localeid=en-US&customid=generic"));
	}
}
