/*
 * Tests ad impression reports. Each test rewrites the stub catalogue's ClientAdImpressions
 * feature, registers, selects the ad cover in the gallery and counts the server's matching log
 * lines. Timers are in seconds: with Timer1 = 2 and Timer2 = 4, the checks require at least 1.5 s
 * before the first report and 3 s between reports. Reports must pause while another screen is in
 * front and stop when a song is selected. Opening the ad's web item reports at once, and status 0
 * sends no reports.
 */
package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** An ad detection selected in the gallery reports its impressions. */
public class AdImpressionsTest extends AppTest {
	/**
	 * REPORT is the exact log line counted; ad 101 is the detection that holdClockAtSong1 places
	 * between song 3 and song 2.
	 */
	private static final String AD = "Sunny Cola, taste the sun", REPORT = "ReportClientAdImpression ClientAdID=101";

	@Test
	public void selectedAdReportsAfterTimer1ThenEveryTimer2UntilDeselected() {
		MainActivity main = start("1", 2, 4);
		selectCover(main, AD);
		long selected = System.currentTimeMillis();
		assertTrue("first after Timer1", phone.await(() -> reports() == 1, 5000));
		long first = System.currentTimeMillis();
		assertTrue("not before Timer1", first - selected >= 1500);
		assertTrue("again after Timer2", phone.await(() -> reports() == 2, 6000));
		assertTrue("not before Timer2", System.currentTimeMillis() - first >= 3000);
		assertTrue("and again", phone.await(() -> reports() == 3, 6000));

		main.findViewById(R.id.stations).performClick();
		assertNotNull(phone.awaitFront(MyStationsActivity.class, 2000));
		// Five seconds on My stations span more than one 4 s Timer2 period, so a count still at 3
		// shows the reports pause off the main screen.
		phone.pump(5000);
		assertEquals("none while the screen is left", 3, reports());
		phone.back();
		assertTrue("again once back", phone.await(() -> reports() == 4, 5000));

		selectCover(main, "Highway Lights");
		phone.pump(5000);
		assertEquals("a song stops the reports", 4, reports());
	}

	@Test
	public void openingTheAdsWebItemReportsAtOnce() {
		// With Timer1 at 60 s, no timed report can arrive within the 2 s wait, so the single
		// report must come from opening the web item.
		MainActivity main = start("1", 60, 0);
		selectCover(main, AD);
		chooseFromDetectionMenu(main, "Sunny Cola");
		assertTrue(phone.await(() -> reports() == 1, 2000));
		assertTrue(phone.awaitFront(BrowserActivity.class, 2000).getIntent().getStringExtra("Url").contains("/web/sunny-cola?clientid="));
	}

	@Test
	public void featureOffReportsNothing() {
		MainActivity main = start("0", 1, 1);
		selectCover(main, AD);
		phone.pump(3000);
		assertEquals(0, reports());
	}

	/** Sets the server's ClientAdImpressions feature, registers and waits until the app holds it. */
	private MainActivity start(String status, int timer1, int timer2) {
		holdClockAtSong1();
		NodeList features = phone.server.catalogue().getElementsByTagName("Feature");
		for (int i = 0; i < features.getLength(); ++i) {
			Element feature = (Element) features.item(i);
			if (feature.getAttribute("name").equals("ClientAdImpressions")) {
				feature.getElementsByTagName("Status").item(0).setTextContent(status);
				feature.getElementsByTagName("Timer1").item(0).setTextContent(Integer.toString(timer1));
				feature.getElementsByTagName("Timer2").item(0).setTextContent(Integer.toString(timer2));
			}
		}
		MainActivity main = register("ads@example.com");
		// The app reads the feature when the user registers, so the test waits until the user's
		// Timer1 equals the value written before it selects a cover.
		assertTrue(phone.await(() -> Engine.theEngine().user().clientAdImpressionTimer1() == timer1, 5000));
		return main;
	}

	private int reports() {
		// Counts exact matches among all logged requests, so a report for any other ad id does not
		// count.
		return (int) phone.server.requests().stream().filter(r -> r.equals(REPORT)).count();
	}
}
