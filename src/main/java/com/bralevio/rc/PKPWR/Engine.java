/*
 * Builds XML request bodies for a remote station server, sends them through OurHttpClient, and
 * turns the replies into parsed state and integer result codes for MainActivity. Each postToServer
 * helper encodes a request, scrambles it in place with an XOR keystream and posts it with an
 * additionalInfo string that comes back alongside the reply. ResponseHandler reads the reply body
 * and passes it through an Android Handler to a BackgroundWorker, which runs SyncedProcessor off
 * the UI thread to unscramble, parse and dispatch on the Response type attribute. Results land in
 * Engine fields, Database or User, and the chosen RESPONSE_IS_ code reaches
 * MainActivity.responseArrived on the UI thread. The static methods rely on the single instance
 * that the constructor registers.
 */
package com.bralevio.rc.PKPWR;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Acts as a process-wide singleton: the static request helpers reach user data and the response
 * handler through theEngine(), so an Engine must be constructed before any postToServer call.
 */
public class Engine {
	/**
	 * Values written into _streamTypes and Preroll._audioUrlType; the processor chooses one by
	 * searching the lower-cased type attribute for "mpeg", then "aac", and falls back to WMA for
	 * anything else.
	 */
	public static final int STREAMTYPE_MP3 = 101;
	public static final int STREAMTYPE_AAC = 102;
	public static final int STREAMTYPE_WMA = 103;
	
	/**
	 * HTTP is stored as is, while any other protocol is stored as STREAMPROTOCOL_WMSP plus the sn
	 * attribute, so a stored value of 205 means WMSP with sn 3.
	 */
	public static final int STREAMPROTOCOL_HTTP = 201;
	public static final int STREAMPROTOCOL_WMSP = 202;
	
	public static final int TIMEOUT=60000;
	
	/**
	 * Set by the constructor; a later Engine replaces it, and the static helpers then use the
	 * newer instance.
	 */
	private static Engine _theEngine = null;
	public static Engine theEngine(){ return _theEngine; }

	/**
	 * Holds the one SyncedProcessor whose synchronized process method serialises response parsing
	 * across background workers.
	 */
	private static SyncedProcessor _theSyncedProcessor = null;
	private static SyncedProcessor theSyncedProcessor(){ return _theSyncedProcessor; }
	
	/**
	 * Codes from -995 to -999 mark replies that are unimportant or failed; the -1xx codes below
	 * name the kind of successful result, and all of them are what SyncedProcessor.process returns
	 * to the worker.
	 */
	public static final int RESPONSE_IS_UNIMPORTANT = -995;
	public static final int RESPONSE_IS_ERROR = -996;
	public static final int RESPONSE_IS_FORMAT_ERROR = -997;
	public static final int RESPONSE_IS_COMM_ERROR = -998;
	public static final int RESPONSE_IS_EXCEPTION = -999;
	
	/**
	 * Chosen by processStatus: OK also covers a missing status or an unknown non-OK one, while
	 * INFO and STOP map to their own codes.
	 */
	public static final int RESPONSE_IS_STATUS_OK = -101;
	public static final int RESPONSE_IS_STATUS_INFO = -102;
	public static final int RESPONSE_IS_STATUS_STOP = -103;
	public static final int RESPONSE_IS_CLIENTID = -104;
	public static final int RESPONSE_IS_CLIENTFEATURES = -105;
	public static final int RESPONSE_IS_LOCATIONS = -106;
	public static final int RESPONSE_IS_GENRES = -107;
	public static final int RESPONSE_IS_STATION = -108;
	public static final int RESPONSE_IS_STATIONS = -109;
	public static final int RESPONSE_IS_DETECTIONS = -110;
	public static final int RESPONSE_IS_DETECTIONS_WITH_HOLES = -111;
	public static final int RESPONSE_IS_IMAGE = -112;
	public static final int RESPONSE_IS_GOTIT = -113;
	public static final int RESPONSE_IS_STREAMS = -114;
	public static final int RESPONSE_IS_NOSTREAMS = -115;
	public static final int RESPONSE_IS_LYRICS = -116;
	public static final int RESPONSE_IS_SONGINFO = -117;
	public static final int RESPONSE_IS_GENERICLIST = -118;
	public static final int RESPONSE_IS_LOCALIZATION = -119;
	public static final int RESPONSE_IS_NO_REGISTRATION = -120;

	/**
	 * These three status fields are cleared at the start of each GetStatus reply and only filled
	 * when the status is present and not OK.
	 */
	private String _statusMessage = null;
	public String statusMessage(){ return _statusMessage; }
	
	private String _statusCommandCaption = null;
	public String statusCommandCaption(){ return _statusCommandCaption; }
	
	private String _statusCommandAction = null;
	public String statusCommandAction(){ return _statusCommandAction; }
	
	/**
	 * _streams, _streamTypes and _streamProtocols are parallel arrays of equal length built from
	 * the same Streams/URL nodes; all three stay null when the reply lists no stream.
	 */
	private String[] _streams = null;
	public String[] streams(){ return _streams; }
	
	private String _streamsMessage = null;
	public String streamsMessage(){ return _streamsMessage; }
	
	/**
	 * _playMode and _wap2Mode are read as integers from the GetStreams reply and reset to 0 before
	 * each parse.
	 */
	private int _playMode = 0;
	public int playMode(){ return _playMode; }
	
	private int _wap2Mode = 0;
	public int wap2Mode(){ return _wap2Mode; }
	
	/**
	 * One advertised pre-roll from a GetStreams reply, with its audio type and protocol coded the
	 * same way as the main streams.
	 */
	public static class Preroll {
		public int _id;
		public int _audioUrlType;
		public int _audioUrlProtocol;
		public String _audioUrl;
		public String _visualUrl;
		
		public static class MenuItem {
			public String _text;
			public String _url;
			public String _urlType;
			public String _what;
		}
		
		/**
		 * Never null once parsed: a pre-roll without MenuItem nodes gets a zero-length array.
		 */
		public MenuItem[] _menuItems;
	}
	private Preroll[] _prerolls = null;
	public Preroll[] prerolls(){ return _prerolls; }
	
	/**
	 * Indexed in step with _streams; each entry is one of the STREAMTYPE constants.
	 */
	private int[] _streamTypes;
	public int[] streamTypes(){ return _streamTypes; }
	
	private int[] _streamProtocols;
	public int[] streamProtocols(){ return _streamProtocols; }
	
	private String _aboutNote = null;
	public String aboutNote(){ return _aboutNote; }
	
	private String _version;
	public String getVersion(){ return _version; }

	private MainActivity _mainActivity;
	public MainActivity mainActivity(){ return _mainActivity; }
	
	private Database _database;
	public Database database(){ return _database; }
	
	private User _user;
	public User user(){ return _user; }
	
	/**
	 * Passed to every OurHttpClient.post call, so all replies come back through this one handler.
	 */
	private ResponseHandler _responseHandler;
	
	/**
	 * The static fields are assigned first so that Database and User, which receive this Engine,
	 * can already reach it through theEngine(); the response handler is created here, which binds
	 * its inner Handler to the thread running this constructor.
	 */
	public Engine(MainActivity mainActivity) {
		_theEngine = this;
		_theSyncedProcessor = new SyncedProcessor();
		_mainActivity = mainActivity;
		_version = Utils.getMyVersion();
		_database = new Database(this);
		_user = new User(this);
		_responseHandler = new ResponseHandler(); 
	}
	
	// -------------------------------------------------------------------------------------------

	static public void postToServerGetStatus(boolean checkUpgrade, boolean highPriority) {
		// With checkUpgrade set, the request carries an UpgradeCheckType parameter; additionalInfo
		// is null because the GetStatus reply needs no context.
		postToServer(xmlEncodeGetStatus(theEngine().user().id(), theEngine().user().guid(), checkUpgrade),
				null,
				highPriority
			);
	}
	
	static public void postToServerGetClientFeatures(boolean highPriority) {
		postToServer(xmlEncodeGetClientFeatures(theEngine().user().id(), theEngine().user().guid()),
				null,
				highPriority
			);
	}
	
	static public void postToServerReportLocation(int type, int lon, int lat) {
		// Skipped while the user id is empty, so no location report is sent until an id exists.
		if( theEngine().user().id().length() > 0 )
			postToServer(xmlEncodeReportLocation(theEngine().user().id(), theEngine().user().guid(), type, lon, lat),
					null,
					false
				);
	}
	
	static public void postToServerReportCellInfo(String cellInfo) {
		if( theEngine().user().id().length() > 0 )
			postToServer(xmlEncodeReportCellInfo(theEngine().user().id(), theEngine().user().guid(), cellInfo),
					null,
					false
				);
	}
	
	static public void postToServerReportClientAdImpression(int clientAdID) {
		postToServer(xmlEncodeReportClientAdImpression(theEngine().user().id(), theEngine().user().guid(), clientAdID),
				null,
				false
			);
	}
	
	static public void postToServerGetLocations() {
		postToServer(xmlEncodeGetLocations(theEngine().user().id(), theEngine().user().guid()),
				null,
				true
			);
	}
	
	static public void postToServerGetGenres() {
		postToServer(xmlEncodeGetGenres(theEngine().user().id(), theEngine().user().guid()),
				null,
				true
			);
	}
	
	static public void postToServerGetPresetStations() {
		postToServer(xmlEncodeGetPresetStations(theEngine().user().id(), theEngine().user().guid()),
				null,
				true
			);
	}
	
	static public void postToServerGetGenericList(Database.GenericList genericList) {
		byte[] request = xmlEncodeGetGenericList(theEngine().user().id(), theEngine().user().guid(), genericList);
		// The list id travels as additionalInfo so the reply can be matched to the same
		// Database.GenericList through _database.genericList.
		postToServer(request,
				genericList.id(),
				true
			);
	}
	
	static public void postToServerGetLocationStations(int locationId) {
		byte[] request = xmlEncodeGetLocationStations(theEngine().user().id(), theEngine().user().guid(), locationId);
		// additionalInfo carries the location id, and a nonzero value makes the GetStations reply
		// report RESPONSE_IS_STATIONS.
		postToServer(request,
				Integer.toString(locationId),
				true
			);
	}
	
	static public void postToServerGetGenreStations(int genreId) {
		byte[] request = xmlEncodeGetGenreStations(theEngine().user().id(), theEngine().user().guid(), genreId);
		// The genre id is sent negated as additionalInfo, so genre 7 yields "-7"; the sign lets
		// processStationsUpdate tell genre lists from location lists while both arrive as
		// GetStations replies.
		postToServer(request,
				Integer.toString(-genreId),
				true
			);
	}
	
	static public void postToServerGetStation(int stationId) {
		// additionalInfo is null here; SyncedProcessor fails to parse it, falls back to 0 and
		// reports RESPONSE_IS_STATION instead of RESPONSE_IS_STATIONS.
		postToServer(xmlEncodeGetStation(theEngine().user().id(), theEngine().user().guid(), stationId),
				null,
				true
			);
	}
	
	static public void postToServerGetLastStationItems(int[] stationIds, int nStationIds, int nDetections, boolean highPriority) {
		// Only the first nStationIds entries of stationIds are encoded, so the count must not
		// exceed the array length.
		postToServer(xmlEncodeGetLastStationItems(theEngine().user().id(), theEngine().user().guid(), stationIds, nStationIds, nDetections),
				null,
				highPriority
			);
	}

	static public void postToServerBuyRequest(String stationId, int itemId, boolean isSong) {
		postToServer(xmlEncodeBuyRequest(theEngine().user().id(), theEngine().user().guid(), stationId, itemId, isSong),
				null,
				true
			);
	}
	
	static public void postToServerUserRegistration(String deviceModel, String deviceId, String deviceOSVersion, int deviceWidth, int deviceHeight, String emailAddress) {
		// Registration sends no client id or guid, since it uses its own header builder instead of
		// beginRequest.
		postToServer(xmlEncodeUserRegistration(deviceModel, deviceId, deviceOSVersion, deviceWidth, deviceHeight, emailAddress),
				null,
				true
			);
	}
	
	static public void postToServerGetItemImage(boolean largeScreen, int type, int itemId) {
		postToServer(xmlEncodeGetItemImage(theEngine().user().id(), theEngine().user().guid(), largeScreen, type, itemId),
				null,
				false
			);
	}
	
	static public void postToServerGetStreams(String stationId, String via) {
		postToServer(xmlEncodeGetStreams(theEngine().user().id(), theEngine().user().guid(), stationId, via),
				null,
				true
			);
	}
	
	static public void postToServerGetLyrics(int songId) {
		byte[] request = xmlEncodeGetLyrics(theEngine().user().id(), theEngine().user().guid(), songId);
		// The song id is sent as additionalInfo because the processor parses it back with
		// Integer.parseInt to store the lyrics under that song; GetSongInfo below works the same
		// way.
		postToServer(request,
				Integer.toString(songId),
				true
			);
	}
	
	static public void postToServerGetSongInfo(int songId) {
		byte[] request = xmlEncodeGetSongInfo(theEngine().user().id(), theEngine().user().guid(), songId);
		postToServer(request,
				Integer.toString(songId),
				true
			);
	}
	
	static public void postToServerReportClientPreRollEvent(int prerollId, String what) {
		postToServer(xmlEncodeReportClientPreRollEvent(theEngine().user().id(), theEngine().user().guid(), prerollId, what),
				null,
				false
			);
	}
	
	static public void postToServer(byte[] request, String additionalInfo, boolean highPriority) {
		// A null body means the encoder failed to produce UTF-8 bytes, and the request is then
		// dropped without any callback.
		if( request != null ) {
			// Scrambles the caller's array in place, so the request bytes are no longer plain XML
			// after this call.
			scramble(request);
			// The server address comes from the system property rc.server.url, falling back to a
			// built-in default when the property is unset.
			OurHttpClient.post(_theEngine._responseHandler, System.getProperty("rc.server.url", "http://rc1.radio.example/Server.ashx"), "POST", request, additionalInfo, highPriority);
		}
	}
	
	// -------------------------------------------------------------------------------------------
	
	static private StringBuffer beginRequest(String id, String guid)
	{
		// Builds the shared request header with version, client id, guid, optional customid and
		// locale, and ends inside an open type attribute.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><Request clientversion=\"DR:");
		sb.append(Engine.theEngine().getVersion());
		sb.append("\" clientid=\"");
		sb.append(id);
		sb.append("\" clientguid=\"");
		sb.append(guid);
		if( Utils.serverCustomizationId() != null ) {
			sb.append("\" customid=\"");
			sb.append(Utils.serverCustomizationId());
		}
		sb.append("\" localeid=\"");
		sb.append(Localization.getCurrentLocaleID());
		// Callers must append the request type name followed by the closing quote and ">" to
		// finish the Request tag, for example GetGenres".
		sb.append("\" type=\"");

		return sb;
	}

	static private byte[] xmlEncodeGetStatus(String id, String guid, boolean checkUpgrade)
	{
		StringBuffer sb = beginRequest(id, guid);
		
		sb.append("GetStatus\">");
		// Without the flag the Request element stays empty apart from its attributes.
		if( checkUpgrade )
			sb.append("<Params><UpgradeCheckType>1</UpgradeCheckType></Params>");
		sb.append("</Request>");

		byte[] b = null;
		try {
			// Any encoding exception is swallowed and null is returned, which postToServer treats
			// as nothing to send.
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetClientFeatures(String id, String guid) {
		int deviceVendorID = -1;
		String networkName = "Unknown";
		int networkMCC = -1;
		int networkMNC = -1;
		
		try {
			// Any failure while querying telephony, such as a short operator string, leaves the
			// defaults of "Unknown" and -1 in place instead of aborting the request.
			TelephonyManager telephonyManager = (TelephonyManager)Engine.theEngine()._mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			networkName = telephonyManager.getNetworkOperatorName();
			// MCC and MNC are read only for GSM phones; other phone types send -1 for both.
			if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) {
				String networkOperator = telephonyManager.getNetworkOperator();
				if( networkOperator != null ) {
					// The operator string is split after three digits, so "12345" gives MCC 123
					// and MNC 45.
					networkMCC = Integer.parseInt(networkOperator.substring(0, 3));
					networkMNC = Integer.parseInt(networkOperator.substring(3));
				}
			}
		} catch( Exception e ) {}

		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetClientFeatures\"><Params>");
		sb.append("<DeviceVendorID>").append(deviceVendorID).append("</DeviceVendorID>");
		// Free-text values go through XML.formatAsXML before insertion, while the numeric fields
		// are appended directly.
		sb.append("<NetworkName>").append(XML.formatAsXML(networkName)).append("</NetworkName>");
		sb.append("<NetworkMCC>").append(networkMCC).append("</NetworkMCC>");
		sb.append("<NetworkMNC>").append(networkMNC).append("</NetworkMNC>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeReportLocation(String id, String guid, int type, int lon, int lat) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("ReportLocation\"><Params>");
		sb.append("<LocationType>").append(type).append("</LocationType>");
		sb.append("<LocationLon>").append(lon).append("</LocationLon>");
		sb.append("<LocationLat>").append(lat).append("</LocationLat>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeReportCellInfo(String id, String guid, String cellInfo) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("ReportCellInfo\"><Params>");
		sb.append("<CellInfo>").append(cellInfo).append("</CellInfo>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}

	static private byte[] xmlEncodeReportClientAdImpression(String id, String guid, int clientAdID) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("ReportClientAdImpression\"><Params>");
		sb.append("<ClientAdID>").append(clientAdID).append("</ClientAdID>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}

	@SuppressWarnings("unused")
	static private byte[] xmlEncodeGetLocalization(String id, String guid, String requestedLocaleID) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetLocalization\"><Params>");
		sb.append("<RequestedLocaleID>").append(requestedLocaleID).append("</RequestedLocaleID>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetLocations(String id, String guid) {
		StringBuffer sb = beginRequest(id, guid);
		sb.append("GetLocations\"></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetGenres(String id, String guid) {
		StringBuffer sb = beginRequest(id, guid);
		sb.append("GetGenres\"></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}

	static private byte[] xmlEncodeGetPresetStations(String id, String guid) {
		StringBuffer sb = beginRequest(id, guid);
		// Mode 1 is the only parameter sent for the preset list, and its GetStations reply is
		// dispatched like the single-station case because additionalInfo is null.
		sb.append("GetStations\"><Params><Mode>1</Mode></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetGenericList(String id, String guid, Database.GenericList genericList) {
		StringBuffer sb = beginRequest(id, guid);
		sb.append("GetGenericList\"><Params><ListID>");
		sb.append(XML.formatAsXML(genericList.id()));
		sb.append("</ListID></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetLocationStations(String id, String guid, int locationId) {
		StringBuffer sb = beginRequest(id, guid);
		sb.append("GetStations\"><Params><LocationID>");
		sb.append(locationId);
		sb.append("</LocationID></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetGenreStations(String id, String guid, int genreId) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetStations\"><Params><GenreID>");
		sb.append(genreId);
		sb.append("</GenreID>");
		// Genre lists add Streamable 1, which the location and single-station GetStations requests
		// do not send.
		sb.append("<Streamable>1</Streamable>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetStation(String id, String guid, int stationId) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetStations\"><Params><StationID>");
		sb.append(stationId);
		sb.append("</StationID></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetLastStationItems(String id, String guid, int[] stationIds, int nStationIds, int nDetections) {
		StringBuffer sb = beginRequest(id, guid);
		
		sb.append("GetLastStationItems\"><Params><Stations>");
		// Emits one StationID element per requested station inside Stations, followed by MaxCount
		// taken from nDetections.
		for(int i = 0; i < nStationIds; ++i ) {
			sb.append("<StationID>");
			sb.append(stationIds[i]);
			sb.append("</StationID>");
		}
		sb.append("</Stations><MaxCount>");
		sb.append(nDetections);
		sb.append("</MaxCount></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}

	static private byte[] xmlEncodeBuyRequest(String id, String guid, String stationId, int itemId, boolean isSong) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("AddItemFulfillmentTask\"><Params><StationID>");
		sb.append(stationId);
		sb.append("</StationID><AuxID type=\"");
		// The AuxID type attribute is "Song" when isSong is true and "Advertisement" otherwise.
		sb.append(isSong ? "Song" : "Advertisement");
		sb.append("\">");
		sb.append(itemId);
		sb.append("</AuxID><FormattedLocalTime>");
		// The local time is the Date.toString text reformatted by Utils.formatTime at the moment
		// the request is built.
		sb.append(Utils.formatTime((new Date()).toString()));
		sb.append("</FormattedLocalTime></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeUserRegistration(String deviceModel, String deviceId, String deviceOSVersion, int deviceWidth, int deviceHeight, String emailAddress) {
		// Builds its own header because there is no client id or guid yet; the rest of the prefix
		// matches beginRequest.
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><Request clientversion=\"DR:");
		sb.append(Engine.theEngine().getVersion());
		if( Utils.serverCustomizationId() != null ) {
			sb.append("\" customid=\"");
			sb.append(Utils.serverCustomizationId());
		}
        sb.append("\" localeid=\"");
        sb.append(Localization.getCurrentLocaleID());
		sb.append("\" type=\"RegisterClient\"><Params>");
		sb.append("<DeviceType>DR</DeviceType>");
		sb.append("<DeviceModel>");
		sb.append(XML.formatAsXML(deviceModel));
		sb.append("</DeviceModel>");
		sb.append("<DeviceID>");
		sb.append(XML.formatAsXML(deviceId));
		sb.append("</DeviceID>");
		sb.append("<DeviceOSVersion>");
		sb.append(XML.formatAsXML(deviceOSVersion));
		sb.append("</DeviceOSVersion>");
		sb.append("<DeviceWidth>");
		sb.append(deviceWidth);
		sb.append("</DeviceWidth>");
		sb.append("<DeviceHeight>");
		sb.append(deviceHeight);
		sb.append("</DeviceHeight>");
		sb.append("<EmailAddress>");
		sb.append(XML.formatAsXML(emailAddress));
		sb.append("</EmailAddress>");
		
		// The vendor id is never filled in and is always sent as -1.
		int deviceVendorID = -1;
		String networkName = "Unknown";
		int networkMCC = -1;
		int networkMNC = -1;
		
		try {
			TelephonyManager telephonyManager = (TelephonyManager)Engine.theEngine()._mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			networkName = telephonyManager.getNetworkOperatorName();
			if( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ) {
				String networkOperator = telephonyManager.getNetworkOperator();
				if( networkOperator != null ) {
					networkMCC = Integer.parseInt(networkOperator.substring(0, 3));
					networkMNC = Integer.parseInt(networkOperator.substring(3));
				}
			}
		} catch( Exception e ) {}
		
		sb.append("<DeviceVendorID>").append(deviceVendorID).append("</DeviceVendorID>");
		sb.append("<NetworkName>").append(XML.formatAsXML(networkName)).append("</NetworkName>");
		sb.append("<NetworkMCC>").append(networkMCC).append("</NetworkMCC>");
		sb.append("<NetworkMNC>").append(networkMNC).append("</NetworkMNC>");
		
		// When a last known location exists, it is sent with LocationType 2; otherwise type and
		// coordinates are all sent as 0.
		Location location = Mapping.lastKnownLocation(Engine.theEngine()._mainActivity);
		if( location != null ) {
			sb.append("<LocationType>").append("2").append("</LocationType>");
			// Degrees are scaled by one million and truncated toward zero, so a longitude of
			// 12.3456789 becomes 12345678.
			sb.append("<LocationLon>").append((int)(location.getLongitude()*1e6)).append("</LocationLon>");
			sb.append("<LocationLat>").append((int)(location.getLatitude()*1e6)).append("</LocationLat>");
		} else {
			sb.append("<LocationType>0</LocationType>");
			sb.append("<LocationLon>0</LocationLon>");
			sb.append("<LocationLat>0</LocationLat>");
		}
		
		// Cell info from Mapping is inserted as returned, without formatAsXML.
		sb.append("<CellInfo>").append(Mapping.cellInfo(Engine.theEngine()._mainActivity)).append("</CellInfo>");
		
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetItemImage(String id, String guid, boolean largeScreen, int type, int itemId) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetItemImages\"><Params>");
		// Requests 300 by 300 pixel images for large screens and 170 by 170 otherwise.
		if( largeScreen )
			sb.append("<Width>300</Width><Height>300</Height>");
		else
			sb.append("<Width>170</Width><Height>170</Height>");
		sb.append("<Items><AuxID type=\"");
		// The item kind is sent as the string form produced by Database.itemTypeToString.
		sb.append(Database.itemTypeToString(type));
		sb.append("\">");
		sb.append(Integer.toString(itemId));
		sb.append("</AuxID></Items></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetStreams(String id, String guid, String stationId, String via) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetStreams\"><Params><StationID>");
		sb.append(stationId);
		sb.append("</StationID><Via>");
		sb.append(via);
		sb.append("</Via></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetLyrics(String id, String guid, int songId) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetLyrics\"><Params><SongID>");
		sb.append(Integer.toString(songId));
		sb.append("</SongID></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeGetSongInfo(String id, String guid, int songId) {
		StringBuffer sb = beginRequest(id, guid);

		sb.append("GetSongInfo\"><Params><SongID>");
		sb.append(Integer.toString(songId));
		sb.append("</SongID></Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	static private byte[] xmlEncodeReportClientPreRollEvent(String id, String guid, int prerollId, String what) {
		StringBuffer sb = beginRequest(id, guid);
		
		sb.append("ReportClientPreRollEvent\"><Params>");
		sb.append("<ClientPreRollID>").append(prerollId).append("</ClientPreRollID>");
		sb.append("<What>").append(what).append("</What>");
		sb.append("</Params></Request>");

		byte[] b = null;
		try {
			b = sb.toString().getBytes("UTF-8");
		} catch( Exception e ) {}
		return b;
	}
	
	// -------------------------------------------------------------------------------------------
	
	private void processResponseInBackground(Bundle data) {
		// Called on the Handler thread; each reply gets its own AsyncTask, since an AsyncTask
		// instance can run only once.
		new BackgroundWorker().execute(data);
	}

	/**
	 * Runs SyncedProcessor off the UI thread and hands the resulting code back to MainActivity on
	 * the UI thread.
	 */
	private class BackgroundWorker extends AsyncTask<Bundle, Object, Integer> {
		@Override
		protected Integer doInBackground(Bundle... data) {
			byte[] response = data[0].getByteArray("body");
			String additionalInfo = data[0].getString("additionalInfo");
			// Brackets the parsing with true and false calls to Utils.reportBackgroundThread.
			Utils.reportBackgroundThread(true);
			// Any exception escaping process leaves this default, so MainActivity receives
			// RESPONSE_IS_EXCEPTION.
			int what = RESPONSE_IS_EXCEPTION;
			try {
				what = process(response, additionalInfo);
			} catch( Exception e ) { }
			Utils.reportBackgroundThread(false);
			return new Integer(what);
		}
		
	    private int process(byte[] response, String additionalInfo) {
	        return Engine.theSyncedProcessor().process(response, additionalInfo);
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
			// AsyncTask runs onPostExecute on the UI thread, so responseArrived may touch views.
			_mainActivity.responseArrived(result.intValue());
	    }
	}
	
	/**
	 * Reads Response/Status and returns OK, INFO or STOP, keeping the message and first command
	 * only for non-OK replies.
	 */
	private int processStatus(XML xml) {
		int what = RESPONSE_IS_STATUS_OK;
		
		_statusMessage = null;
		_statusCommandCaption = null;
		_statusCommandAction = null;
		
		int response = xml.getNode("Response");

		String status = xml.getText(xml.getNode(response, "Status"));
		// A missing Status element counts as OK, the same as an explicit "OK".
		if( status != null && !status.equals("OK") ) {
			_statusMessage = xml.getText(xml.getNode(response, "Message"));
			
			_statusCommandCaption = xml.getText(xml.getNode(response, "Commands/Command/Caption"));
			_statusCommandAction = xml.getText(xml.getNode(response, "Commands/Command/Action"));
			
			// Any other non-OK status, such as "WARN", still returns RESPONSE_IS_STATUS_OK but
			// with the message fields set.
			if( status.equals("INFO") )
				what = RESPONSE_IS_STATUS_INFO;
			else if( status.equals("STOP") )
				what = RESPONSE_IS_STATUS_STOP;
		}
		
		return what;
	}

	/**
	 * Parses a GetStreams reply into pre-rolls and parallel stream arrays, returning STREAMS when
	 * at least one Streams/URL exists and NOSTREAMS otherwise.
	 */
	private int processStreams(XML xml) {
		// Clears all stream state first so values from an earlier reply never survive a reply that
		// omits them.
		_streams = null;
		_playMode = 0;
		_wap2Mode = 0;
		_prerolls = null;
		_streamTypes = null;
		_streamProtocols = null;
		
		int response = xml.getNode("Response");
		_streamsMessage = xml.getText(xml.getNode(response, "Message"));
		_playMode = xml.getInt(xml.getNode(response, "PlayMode"));
		_wap2Mode = xml.getInt(xml.getNode(response, "WAP2Mode"));
		
		// _prerolls stays null when the reply has no PreRolls/PreRoll nodes.
		int n = xml.countNodes(response, "PreRolls/PreRoll");
		if( n > 0 ) {
			_prerolls = new Preroll[n];
			for( int i = 0; i < n; ++i ) {
				int prerollNode = xml.getNode(response, "PreRolls/PreRoll", i);
				_prerolls[i] = new Preroll();
				_prerolls[i]._id = xml.getAttributeInt(prerollNode, "id");
				int audioUrlNode = xml.getNode(prerollNode, "AudioURL");
				_prerolls[i]._audioUrl = xml.getText(audioUrlNode);
				_prerolls[i]._visualUrl = xml.getText(xml.getNode(prerollNode, "VisualURL"));
				
				// If the type attribute were returned as null, toLowerCase would throw, and
				// SyncedProcessor.process would turn that into RESPONSE_IS_FORMAT_ERROR.
				String audioUrlType = xml.getAttributeText(audioUrlNode, "type").toLowerCase();
				if( audioUrlType.indexOf("mpeg") >= 0 )
					_prerolls[i]._audioUrlType = STREAMTYPE_MP3;
				else if( audioUrlType.indexOf("aac") >= 0 )
					_prerolls[i]._audioUrlType = STREAMTYPE_AAC;
				else
					_prerolls[i]._audioUrlType = STREAMTYPE_WMA;
				
				// Protocol matching searches the lower-cased text for "http"; anything without
				// that substring is treated as WMSP.
				String audioUrlProtocol = xml.getAttributeText(audioUrlNode, "protocol").toLowerCase();
				if( audioUrlProtocol.indexOf("http") >= 0 )
					_prerolls[i]._audioUrlProtocol = STREAMPROTOCOL_HTTP;
				else {
					_prerolls[i]._audioUrlProtocol = STREAMPROTOCOL_WMSP;
					// The sn attribute is added to the base value, so sn 2 stores 204.
					int sn = xml.getAttributeInt(audioUrlNode, "sn");
					_prerolls[i]._audioUrlProtocol += sn;
				}
				
				// A count of zero yields an empty menu array, and the loop body is skipped.
				int m = xml.countNodes(prerollNode, "MenuItem");
				_prerolls[i]._menuItems = new Preroll.MenuItem[m];
				for( int j = 0; j < m; ++j ) {
					int menuItemNode = xml.getNode(prerollNode, "MenuItem", j);
					_prerolls[i]._menuItems[j] = new Preroll.MenuItem();
					_prerolls[i]._menuItems[j]._text = xml.getText(xml.getNode(menuItemNode, "Text"));
					_prerolls[i]._menuItems[j]._url = xml.getText(xml.getNode(menuItemNode, "URL"));
					_prerolls[i]._menuItems[j]._urlType = xml.getText(xml.getNode(menuItemNode, "URLType"));
					_prerolls[i]._menuItems[j]._what = xml.getText(xml.getNode(menuItemNode, "What"));
				}
			}
		}

		// The same type and protocol rules as for pre-rolls are applied to each stream URL.
		n = xml.countNodes(response, "Streams/URL");
		if( n > 0 ) {
			_streams = new String[n];
			_streamTypes = new int[n];
			_streamProtocols = new int[n];
			for( int i = 0; i < n; ++i ) {
				int streamUrlNode = xml.getNode(response, "Streams/URL", i);
				_streams[i] = xml.getText(streamUrlNode);
				String streamType = xml.getAttributeText(streamUrlNode, "type").toLowerCase();
				if( streamType.indexOf("mpeg") >= 0 )
					_streamTypes[i] = STREAMTYPE_MP3;
				else if( streamType.indexOf("aac") >= 0 )
					_streamTypes[i] = STREAMTYPE_AAC;
				else
					_streamTypes[i] = STREAMTYPE_WMA;
				
				String streamProtocol = xml.getAttributeText(streamUrlNode, "protocol").toLowerCase();
				if( streamProtocol.indexOf("http") >= 0 )
					_streamProtocols[i] = STREAMPROTOCOL_HTTP;
				else {
					_streamProtocols[i] = STREAMPROTOCOL_WMSP;
					int sn = xml.getAttributeInt(streamUrlNode, "sn");
					_streamProtocols[i] += sn;
				}
			}
			// Returned only when at least one stream URL was parsed, even if pre-rolls were also
			// found.
			return RESPONSE_IS_STREAMS;
		}
		
		// Pre-rolls may still have been filled in when no stream exists.
		return RESPONSE_IS_NOSTREAMS;
	}

	
	/**
	 * Turns a raw reply buffer into a result code by unscrambling, decoding, parsing and
	 * dispatching on the Response type attribute.
	 */
	private class SyncedProcessor {
		public SyncedProcessor() {
		}
		/**
		 * Synchronized so that only one worker at a time writes the Engine, Database and User
		 * state that the dispatch targets change.
		 */
		synchronized public int process(byte[] response, String additionalInfo) {
			// The keystream depends only on byte position, so applying scramble again restores the
			// bytes the server produced.
			scramble(response);

			// cut the response at its first null character
	        int n = response.length;
			// Everything from the first zero byte on is excluded from the text; without a zero
			// byte the whole buffer is decoded.
			for( int i = 0; i < response.length; ++i ) {
				if( response[i] == 0 ) {
					n = i;
					break;
				}
			}

			String responseString;
			try {
				// Decoding failure and the XML parse failure below both return RESPONSE_IS_ERROR
				// rather than FORMAT_ERROR.
				responseString = new String(response, 0, n, "UTF-8");
			} catch( Exception e ) {
				return RESPONSE_IS_ERROR;
			}
			
			XML xml;
			try {
				xml = new XML(responseString);
			} catch( Exception e ) {
				return RESPONSE_IS_ERROR;
			}

			// A negative node index means no Response element was found.
			int responseNode = xml.getNode("Response");
			if( responseNode < 0 )
				return RESPONSE_IS_ERROR;

			try {
				// A missing type attribute, or any exception thrown by a handler below, falls
				// through to RESPONSE_IS_FORMAT_ERROR.
				String requestType = xml.getAttributeText(responseNode, "type");
				if( requestType != null ) {
					if( requestType.equals("GetStatus") )
						return processStatus(xml);
					else if( requestType.equals("GetClientFeatures") ) {
						if( _user.processClientFeatures(xml) )
							return RESPONSE_IS_CLIENTFEATURES;
					}
					else if( requestType.equals("GetLocalization") )
						return RESPONSE_IS_LOCALIZATION;
					else if( requestType.equals("GetGenericList") ) {
						if( _database.processGenericListUpdate(xml, _database.genericList(additionalInfo)) )
							return RESPONSE_IS_GENERICLIST;
					}
					else if( requestType.equals("GetLocations") ) {
						if( _database.processLocationsUpdate(xml) )
							return RESPONSE_IS_LOCATIONS;
					}
					else if( requestType.equals("GetGenres") ) {
						if( _database.processGenresUpdate(xml) )
							return RESPONSE_IS_GENRES;
					}
					else if( requestType.equals("GetStations") ) {
						// Unparsable or empty additionalInfo leaves 0, which selects
						// RESPONSE_IS_STATION; any nonzero id, positive for locations or negative
						// for genres, selects RESPONSE_IS_STATIONS.
						int additionalInfoAsInt = 0;
						try {
							additionalInfoAsInt = Integer.parseInt(additionalInfo);
						} catch(Exception e) {}
						if( _database.processStationsUpdate(xml, additionalInfoAsInt) )
							return additionalInfoAsInt == 0 ? RESPONSE_IS_STATION : RESPONSE_IS_STATIONS;
					}
					else if( requestType.equals("GetLastStationItems") ) {
						return _database.processLastStationItems(xml);
					}
					else if( requestType.equals("GetItemImages") ) {
						// Passes the whole buffer and the index just past the first zero byte, so
						// bytes after the XML text are available to the image step.
						if( _database.processImage(xml, response, n+1) )
							return RESPONSE_IS_IMAGE;
					}
					else if( requestType.equals("RegisterClient") ) {
						// The only branch that reports a failed update with its own code,
						// RESPONSE_IS_NO_REGISTRATION.
						if( _user.processClientRegistration(xml) )
							return RESPONSE_IS_CLIENTID;
						else
							return RESPONSE_IS_NO_REGISTRATION;
					}
					else if( requestType.equals("AddItemFulfillmentTask") ) {
						// Only a Results text of exactly "OK" counts as accepted.
						String results = xml.getText(xml.getNode(responseNode, "Results"));
						if( results != null && results.equals("OK") )
							return RESPONSE_IS_GOTIT;
					}
					else if( requestType.equals("GetStreams") )
						return processStreams(xml);
					else if( requestType.equals("GetLyrics") ) {
						// additionalInfo is the song id string sent with the request; if it cannot
						// be parsed, the exception is caught below and FORMAT_ERROR is returned.
						if( _database.processLyrics(xml, Integer.parseInt(additionalInfo)) )
							return RESPONSE_IS_LYRICS;
					}
					else if( requestType.equals("GetSongInfo") ) {
						if( _database.processSongInfo(xml, Integer.parseInt(additionalInfo)) )
							return RESPONSE_IS_SONGINFO;
					}
					else if( requestType.equals("ReportClientEvent") ) {
						return RESPONSE_IS_UNIMPORTANT;
					}
					else if( requestType.equals("ReportClientAdImpression") ) {
						return RESPONSE_IS_UNIMPORTANT;
					}
					else if( requestType.equals("Error") ) {
						return RESPONSE_IS_ERROR;
					}
				}
			} catch(Exception e) {}
			
			// Reached when the type is unknown or a handler returned false or threw.
			return RESPONSE_IS_FORMAT_ERROR;
		}
	}

	/**
	 * Receives transport callbacks from OurHttpClient and forwards each outcome as a Message to
	 * _handler.
	 */
	class ResponseHandler implements OurHttpClient.Handler {
		public ResponseHandler() {
		}

		@Override
		public boolean process(String uri, String additionalInfo, InputStream inputStream, int contentLength) {
			// Allocates exactly contentLength bytes, so the body is read only up to the length the
			// client reports.
			byte[] responseBody = new byte[contentLength];
			int read = 0;
	        int readThis = 0;
	        // Loops because a single read may return fewer bytes than asked; it stops when the
	        // buffer is full or read returns -1.
	        while( read < contentLength && readThis != -1 ) {
	        	int needToRead = contentLength - read;
				try {
					readThis = inputStream.read(responseBody, read, needToRead);
					read += readThis;
				} catch( IOException e ) {
					// A read failure is reported as a silent error with the exception text, and
					// false tells the caller the body was not consumed.
					ResponseProcessor rp = new ResponseProcessor(_handler, e.toString(), false);
					rp.processOnEventThread();
					return false;
				}
	        }
			// The body posted here carries an empty error string, which handleMessage treats as
			// success.
			ResponseProcessor rp = new ResponseProcessor(_handler, responseBody, additionalInfo);
			rp.processOnEventThread();
			return true;
		}
		@Override
		public void onCommLoudError(String errorText) {
			// Loud and silent errors differ only in the loud flag that reaches
			// commErrorResponseArrived.
			ResponseProcessor rp = new ResponseProcessor(_handler, errorText, true);
			rp.processOnEventThread();
		}
		@Override
		public void onCommSilentError(String errorText) {
			ResponseProcessor rp = new ResponseProcessor(_handler, errorText, false);
			rp.processOnEventThread();
		}
		
		/**
		 * Created while ResponseHandler is constructed, so messages run on the thread that built
		 * the Engine.
		 */
		private Handler _handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle data = msg.getData();
				String error = data.getString("error");
				// An empty error string marks a successful body, which goes to background parsing;
				// any other text is a communication error shown to MainActivity.
				if( error.length() == 0 )
					processResponseInBackground(data);
				else {
					boolean loud = data.getBoolean("loud");
					_mainActivity.commErrorResponseArrived(error, loud);
				}
			}
		};
	}
	
	/**
	 * Packs either a reply body with its additionalInfo or an error text and loud flag into a
	 * Message for the handler.
	 */
	class ResponseProcessor {
		private byte[] _body = null;
		private String _additionalInfo = null;
		
		/**
		 * Defaults to the empty string so a body-carrying processor reads as success in
		 * handleMessage.
		 */
		private String _error = "";
		private boolean _loud = false;
		
		private Handler _handler;
		
		ResponseProcessor(Handler handler, Exception exception) {
			_handler = handler;
			_error = exception.toString();
		}
		ResponseProcessor(Handler handler, String error, boolean loud) {
			_handler = handler;
			_error = error;
			_loud = loud;
		}
		ResponseProcessor(Handler handler, byte[] body, String additionalInfo) {
			_handler = handler;
			_body = body;
			_additionalInfo = additionalInfo;
		}
			
		/**
		 * Sending through the Handler moves processing onto the Handler's thread, away from the
		 * network callback thread.
		 */
		public void processOnEventThread() {
			Bundle data = new Bundle();
			data.putByteArray("body", _body);
			// A null additionalInfo becomes the empty string, which later fails Integer.parseInt
			// and counts as 0 for GetStations.
			data.putString("additionalInfo", _additionalInfo != null ? _additionalInfo : "");
			data.putString("error", _error);
			data.putBoolean("loud", _loud);
			Message message = new Message();
			message.setData(data);
			_handler.sendMessage(message);
		}
	};

	/**
	 * XORs each byte in place with an 8-bit keystream and returns the same array; because the
	 * keystream depends only on position, calling it twice restores the input.
	 */
	static public byte[] scramble(byte[] buffer) {
        // Every call starts from the same key, so sender and receiver produce identical
        // keystreams.
        int k = 52;
        for(int i = 0; i < buffer.length; ++i) {
            int temp = buffer[i];
            buffer[i] = (byte)(temp ^ k);
            // The new top bit is bit 7 XOR bit 2 XOR bit 1 XOR bit 0 of k; starting from 52 (bits
            // 5, 4 and 2 set) it is 1, so k becomes 26 OR 128, which is 154.
            int l = k & 0x80;
            l ^= (k & 4) << 5;
            l ^= (k & 2) << 6;
            l ^= (k & 1) << 7;
            // The key shifts right by one and takes the computed bit as its new bit 7; from 154
            // the new bit is 1 XOR 1, which is 0, so the next key is 77.
            k = k >>> 1 | l;
            // Keeps k within one byte before it is XORed into the next buffer byte.
            k &= 0xff;
        }

        return buffer;
    }
}
