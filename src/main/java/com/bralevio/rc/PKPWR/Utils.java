package com.bralevio.rc.PKPWR;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileOutputStream;

class Utils {

	/** initialize --- should call before anything else */
	public static void init(Context context) {
		_context = context;
	}
	
	/** setContext --- call from GUI activities so that any code will know
	    the current context */
	public static void setContext(Context context) {
		_context = context;
	}
	
	/** context() --- return the current context*/
	public static Context context() {
		return _context;
	}
	
	/** reportBackgroundThread --- call with 'true' or 'false' when you start or end
	    a background thread that is working on behalf of this app */
	public static void reportBackgroundThread(boolean begins) {
		// Each true call must be matched later by a false call, or the count returned by
		// nBackgroundThreads stays off; nothing keeps it from going negative.
		if (begins)
			_nBackgroundThreads++;
		else
			_nBackgroundThreads--;
	}
	
	public static int nBackgroundThreads() {
		return _nBackgroundThreads;
	}
	
	/**
	 * Reads the hour from characters 11–12 and copies characters 13–15 as the minutes part, so
	 * input under 19 characters returns null. If those characters are "13" and ":05", US devices
	 * get "1:05 PM" and others "13:05"; an hour of "09" prints as "9" because the number loses its
	 * leading zero.
	 */
	public static String formatTime(String app_time) {
		String clock_time=null;
		if (app_time!=null && app_time.length()>=19) {
			// substring(3) compares the locale ID from its fourth character on, so only an ID
			// whose tail is exactly "US" selects the 12-hour branch.
			if (Localization.getCurrentDeviceLocaleID().substring(3).equals("US"))  { // US users want 12-hour clocks
				int hours=(app_time.charAt(11)-'0')*10+(app_time.charAt(12)-'0');
				// Hour 0 maps to 12 AM and hour 12 to 12 PM; hours 1–11 stay as they are and 13–23
				// drop by 12.
				if (hours==0)
					clock_time="12"+app_time.substring(13,16)+" AM";
				else if (hours==12)
					clock_time="12"+app_time.substring(13,16)+" PM";
				else if (hours<=11)
					clock_time=Integer.toString(hours)+app_time.substring(13,16)+" AM";
				else
					clock_time=Integer.toString(hours-12)+app_time.substring(13,16)+" PM";
			}
			else 
				clock_time=Integer.toString((app_time.charAt(11)-'0')*10+(app_time.charAt(12)-'0'))+app_time.substring(13,16);
		}
		return clock_time;
	}
	
	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	public static String getDeviceID() {
		
		// Looked up once and cached; an exception stores "0" for good, while a null from the
		// service leaves the cache empty, so the lookup repeats on the next call.
		if (_deviceId==null) {
			try {
				TelephonyManager tm=(TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
				_deviceId=tm.getDeviceId();
			}
			catch (Exception ex) {
				_deviceId="0";
			}
		}
		
		return _deviceId;
	}
	
	public static String getDeviceOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Both size getters reach the window service through _context with no guard, so they throw if
	 * init was never called.
	 */
	public static int getDeviceWidth() {		
		return ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}
	
	public static int getDeviceHeight() {		
		return ((WindowManager)_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
	}
	
	public static String getMyVersion() {
		
		String version;
		
		try {
			PackageInfo pi=_context.getPackageManager().getPackageInfo(_context.getPackageName(),0);
			version=pi.versionName;
			if (version.charAt(0)=='"')
				version=version.substring(1);
			if (version.charAt(version.length()-1)=='"')
				version=version.substring(0, version.length()-1);
		}
		catch (Exception ex) {
			version="0.0.0.0";
		}
		
		return version;
	}

	/**
	 * Percent-encodes the UTF-8 bytes of the input: bytes marked in m_unreservedChars (ASCII
	 * letters, digits and - _ . ~) are copied as is, and every other byte becomes % plus two
	 * uppercase hex digits, so a space gives %20 and "é" gives %C3%A9.
	 */
	public static String URLencode(String inputString) { // look out anybody tries to edit this
		StringBuffer encodedString=new StringBuffer();
		byte[] utf8array=null;
		try {
			utf8array=inputString.getBytes("UTF-8");
		} catch (Exception ex) {
			// Falls back to the platform default charset if UTF-8 encoding throws.
			utf8array=inputString.getBytes();
		}
		for (int i=0; i<utf8array.length; i++) {
			// Masking with 0xff turns negative Java bytes into 0–255, so they can index the
			// 256-entry table.
			int ch=utf8array[i]&0xff;
			if (ch<=0xfff && m_unreservedChars[ch])
				encodedString.append((char)ch);
			else {
				String h=Integer.toHexString(ch).toUpperCase();
				// Pads one-digit hex so byte 0x0A encodes as %0A rather than %A.
				if (h.length()<2)
					h="0"+h;
				encodedString.append("%").append(h);
			}
		}
		return encodedString.toString();
	}
	
	public static boolean areWeOnline() {		
		try {
			// The connectivity service is cached on first use; a null active network throws inside
			// the try and yields false, like any other failure.
			if (_connectivityManager==null)
				_connectivityManager=(ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (_connectivityManager!=null)
				return _connectivityManager.getActiveNetworkInfo().isConnected();
		} catch (Exception ex) { // return default false
		}
		return false;
	}
	
	public static boolean areWeWifi() {		
		
		boolean areWe=false;
		// areWeOnline runs first because it also fills _connectivityManager, which the next line
		// reads.
		if (areWeOnline()) {						
			try {
				areWe=_connectivityManager.getActiveNetworkInfo().getType()==ConnectivityManager.TYPE_WIFI;			
			} catch (Exception ex) {}
		}
		return areWe;
	}
	
	public static int networkSubtype() {
		// Stays unknown when offline or when the lookup fails.
		int subtype=TelephonyManager.NETWORK_TYPE_UNKNOWN;
		if (areWeOnline()) {
			try {
				subtype=_connectivityManager.getActiveNetworkInfo().getSubtype();
			} catch (Exception ex) {}
		}
		return subtype;
	}
	
	public static void displayOfflineMessage(Context context) {
		Toast.makeText(context, "Failed to connect. Please verify that you are online and try again.", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Adds the user's id and guid as query parameters, joining with "&" when the stem already has
	 * a "?" and with "?" otherwise; "a/b" becomes "a/b?clientid=<id>&clientguid=<guid>". Neither
	 * value is URL-encoded.
	 */
	public static String appendParmsToUrl(String stem) {
		
		if (stem.indexOf('?')>=0)
			stem+="&";
		else
			stem+="?";
		
		User user=Engine.theEngine().user();

		stem+="clientid="+user.id();
		stem+="&clientguid="+user.guid();
		
		return stem;
	}
	
	public static boolean isEmailValid(String emailString) {
		
		int at=emailString.indexOf('@');
		if (at>=0) {
			String local=emailString.substring(0, at);
			String domain=emailString.substring(at+1);
			if (isEmailFieldLocalPartValid(local) && isEmailFieldDomainPartValid(domain))
				return true;
		}
		return false;
	}
	
	private static boolean isEmailFieldLocalPartValid(String localPart) {
		int n=localPart.length();
		if (n==0)
			return false;
		// The local part may not start or end with a dot or hold two dots in a row.
		if (localPart.charAt(0)=='.' || localPart.charAt(n-1)=='.')
			return false;
		if (localPart.indexOf("..")>=0)
			return false;
		String legalChars="!#$%&'*+-/=?^_`{|}~.";
		for (int i=0; i<n; i++) {
			char c=localPart.charAt(i);
			// Character.isLowerCase and isUpperCase also accept non-ASCII letters, so those pass
			// along with digits and the listed symbols.
			if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c) && legalChars.indexOf(c)==-1)
				return false;
		}
		return true;
	}
	
	private static boolean isEmailFieldDomainPartValid(String domainPart) {
		// The domain needs at least one dot, and each dot-separated segment, including the last
		// one checked after the loop, must be non-empty, so "b..c" and "b.c." fail.
		int dot=domainPart.indexOf('.');
		if (dot>=0) {
			int start=0;
			do {
				if (!isEmailFieldDomainPartSegmentValid(domainPart.substring(start, dot)))
					return false;
				start=dot+1;
				dot=domainPart.indexOf('.',start);	
			} while (dot!=-1);
			return isEmailFieldDomainPartSegmentValid(domainPart.substring(start));
		}
		return false;
	}
	
	private static boolean isEmailFieldDomainPartSegmentValid(String segment) {
		int n=segment.length();
		if (n==0)
			return false;
		for (int i=0; i<n; i++) {
			char c=segment.charAt(i);
			// Segments allow only letters, digits, '-' and '_'.
			if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c) && c!='-' && c!='_')
				return false;
		}
		return true;
	}
	
	/**
	 * Writes the station's name and description into Station and 1 or 0 into Allowed, the two
	 * nodes that WidgetProvider.readData parses.
	 */
	public static void saveDataForWidgetToPersistentStore(Database.Station currentStation, boolean canPlay) {
		StringBuffer buffer=new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><WidgetData>");
		if (currentStation!=null) {
			buffer.append("<Station>");
			buffer.append(XML.formatAsXML(currentStation.name()+"\n"+currentStation.description()));
			buffer.append("</Station>");
			// Playback is reported as allowed only when there is a station and its streamable()
			// value is above zero.
			if (canPlay && currentStation.streamable()<=0)
				canPlay=false;
		}
		else
			canPlay=false;
		buffer.append("<Allowed>");
		buffer.append(canPlay?"1":"0");
		buffer.append("</Allowed></WidgetData>");
		// The file name adds the customization suffix, matching the name readData opens; write
		// failures are ignored and the widget is still notified.
		try (FileOutputStream fos=Utils.context().openFileOutput(PERSISTENTSTORE_WIDGETFILENAME+serverCustomizationIdIfNotGeneric(), Context.MODE_PRIVATE)) {
			fos.write(buffer.toString().getBytes());
			fos.flush();
		} catch (Exception ex) {
		}
		tellTheWidget();
	}

    public static void tellTheWidget() {
        try {
            // Explicit broadcast to WidgetProvider with the update action and no widget ids;
            // WidgetProvider.onReceive looks up the ids itself.
            Intent i=new Intent(_context, WidgetProvider.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            _context.sendBroadcast(i);
        }
        catch (Exception ex) {
        }
    }
	
	public static boolean isApplet() {
		try {
			String temp=_context.getResources().getString(R.string.applet);
			// Only the resource value "yes", in any case, counts; a missing resource gives false.
			if (temp!=null && temp.equalsIgnoreCase("yes"))
				return true;
		} catch (Exception ex) {}
		return false;
	}

	public static String serverCustomizationId() {
		try {
			// Reread from resources on every call; the field holds only the last result, and a
			// failure gives an empty string.
			_serverCustomizationId=_context.getResources().getString(R.string.custom_id);
		} catch (Exception ex) {
			_serverCustomizationId="";
		}
		return _serverCustomizationId;
	}

	public static String serverCustomizationIdIfNotGeneric() {
		String id=serverCustomizationId();
		// "generic" in any case, or an id starting with "DR_", gives no suffix, so those builds
		// share the plain widget file name.
		if (id.equalsIgnoreCase("generic") || id.startsWith("DR_"))
			id="";
		return id;
	}
	

	/**
	 * Set by init or setContext and read by the device, network, resource and widget methods; null
	 * until then.
	 */
	private static Context _context;
	private static ConnectivityManager _connectivityManager=null;
	private static String _deviceId=null;
	private static String _serverCustomizationId=null;
	private static int _nBackgroundThreads=0;
	/**
	 * Indexed by byte value 0–255; true marks the bytes URLencode copies literally, filled in by
	 * the static block below.
	 */
	private static boolean[] m_unreservedChars = new boolean[256];
	static {
		int ch;
		for (ch='A'; ch<='Z'; ch++) m_unreservedChars[ch]=true;
		for (ch='a'; ch<='z'; ch++) m_unreservedChars[ch]=true;
		for (ch='0'; ch<='9'; ch++) m_unreservedChars[ch]=true;
		m_unreservedChars['-']=true;
		m_unreservedChars['_']=true;
		m_unreservedChars['.']=true;
		m_unreservedChars['~']=true;
	}
	public static final String PERSISTENTSTORE_WIDGETFILENAME="com_bralevio_rc_widget";
}
