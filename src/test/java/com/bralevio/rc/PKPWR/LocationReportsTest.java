package com.bralevio.rc.PKPWR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** ReportLocation / ReportCellInfo as the client features ask. */
public class LocationReportsTest extends AppTest {
	@Before
	public void fixAndCell() {
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.5);
		fix.setLongitude(34.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(56, 1234);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
	}

	private void feature(String name, String status, String interval) {
		NodeList features = phone.server.catalogue().getElementsByTagName("Feature");
		for (int i = 0; i < features.getLength(); ++i) {
			Element f = (Element) features.item(i);
			if (f.getAttribute("name").equals(name)) {
				f.getElementsByTagName("Status").item(0).setTextContent(status);
				f.getElementsByTagName("Interval").item(0).setTextContent(interval);
			}
		}
	}

	private long count(String start) {
		return phone.server.requests().stream().filter(r -> r.startsWith(start)).count();
	}

	@Test
	public void reportsAtMostOncePerInterval() {
		feature("Location", "1", "7000");
		feature("CellInfo", "1", "7000");
		register("where@example.com");
		String location = "ReportLocation LocationType=2 LocationLon=34250000 LocationLat=32500000";
		String cell = "ReportCellInfo CellInfo=DR_GPRS:CellId=1234;LAC=56;";
		// a report posted while the first answers are in flight may be dropped (low priority): the next
		// one then comes an interval later
		assertTrue(awaitRequest(location, 12000));
		assertTrue(awaitRequest(cell, 12000));
		assertTrue(phone.await(() -> Engine.theEngine().user().locationInterval() == 7000, 5000));
		long locations = count(location), cells = count(cell);
		// ticks every 3 s: with a 7 s interval a report comes every third tick, so 13 s hold one or
		// two of each; reporting on every tick would give four or five
		phone.pump(13000);
		assertTrue(count(location) - locations >= 1 && count(location) - locations <= 2);
		assertTrue(count(cell) - cells >= 1 && count(cell) - cells <= 2);
	}

	@Test
	public void noReportsWhenFeaturesAreOff() {
		feature("Location", "0", "7000");
		feature("CellInfo", "0", "7000");
		register("nowhere@example.com");
		assertTrue(phone.await(() -> Engine.theEngine().user().locationRequired() == 0, 5000));
		long reports = count("ReportLocation") + count("ReportCellInfo");
		phone.pump(7000);
		assertEquals(reports, count("ReportLocation") + count("ReportCellInfo"));
	}
}
