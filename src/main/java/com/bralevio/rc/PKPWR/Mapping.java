/*
 * Gathers device position data for the engine: the last known location from the best enabled
 * provider and, on GSM phones, the serving cell id and location area code. The report methods
 * start a new thread per call, which reads the system service and posts the result through Engine.
 * lastKnownLocation and cellInfo return the same data directly on the caller's thread. Every
 * failure is swallowed and gives null, an empty string or no post.
 */
package com.bralevio.rc.PKPWR;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class Mapping {
	
	public static void askForUpdate(Context context) {
	}
	
	public static void stopAskingForUpdate(Context context) {
	}
	
	public static void reportLocation(Context context) {
		LocationThread thread = new LocationThread(context);
		thread.start();
	}

	public static void reportCellInfo(Context context) {
		CellInfoThread thread = new CellInfoThread(context);
		thread.start();
	}
	
	/**
	 * getBestProvider with an empty Criteria and enabledOnly true picks from the enabled
	 * providers; the result is null when nothing is cached or any step throws.
	 */
	public static Location lastKnownLocation(Context context) {
		Location ret = null;

		try {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			String provider = locationManager.getBestProvider(new Criteria(), true);
			ret = locationManager.getLastKnownLocation(provider);
		} catch(Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Returns "DR_GPRS:CellId=<cid>;LAC=<lac>;" on GSM phones, and an empty string on other phone
	 * types or on any exception.
	 */
	public static String cellInfo(Context context) {
		String ret = "";

		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) {
				GsmCellLocation gsmLocation = (GsmCellLocation)telephonyManager.getCellLocation();
				ret = "DR_GPRS:CellId="+gsmLocation.getCid()+";LAC="+gsmLocation.getLac()+";";
			}
		} catch(Exception e) {
		}
		
		return ret;
	}
	
	private static class CellInfoThread extends Thread {
		
		// ************************************************************
		// Our variables
		// ************************************************************
		
		private Context _context;

		// ************************************************************
		// Various overrides
		// ************************************************************
		
		public CellInfoThread(Context context) {
			_context = context;
		}

		@Override
		public void run() {
			try {
				TelephonyManager telephonyManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
				if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) {
					GsmCellLocation gsmLocation = (GsmCellLocation)telephonyManager.getCellLocation();
					String info = "DR_GPRS:CellId="+gsmLocation.getCid()+";LAC="+gsmLocation.getLac()+";";
					Engine.postToServerReportCellInfo(info);
				}
			} catch(Exception e) {
			}
		}

	}

	private static class LocationThread extends Thread {
		
		// ************************************************************
		// Our variables
		// ************************************************************
		
		private Context _context;

		// ************************************************************
		// Various overrides
		// ************************************************************
		
		public LocationThread(Context context) {
			_context = context;
		}

		@Override
		public void run() {
			try {
				LocationManager locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
				String provider = locationManager.getBestProvider(new Criteria(), true);
				Location location = locationManager.getLastKnownLocation(provider);
				// Degrees are scaled by 1e6 and truncated to int, so latitude 51.507351 becomes
				// 51507351; a null location throws here and the catch drops the report.
				Engine.postToServerReportLocation(2, (int)(location.getLongitude()*1e6), (int)(location.getLatitude()*1e6));
			} catch(Exception e) {
			}
		}

	}

}
