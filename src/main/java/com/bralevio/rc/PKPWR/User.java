/*
 * Keeps the client's identity, its ordered list of saved station IDs and the feature settings sent
 * by the server, and mirrors them to an app-private XML file. The constructor sets defaults and
 * then overlays whatever the file holds, so stored values win over defaults. Registration and
 * feature responses from the server are parsed from XML. The feature response also rewrites the
 * file and refreshes widget data, while other changes reach disk only when saveToPersistentStore
 * is called. Station IDs live in a growable array kept sorted by the number found in each
 * station's name, which addStationId looks up through the engine's database.
 */
package com.bralevio.rc.PKPWR;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import android.content.Context;

public class User 
{
	private String		_id;
	private String		_guid;
	private String		_email;
	private String		_message;
	private String		_aboutNote;
	private String		_lastRequestedLocaleID;
	/**
	 * Count of used slots in _stationIds; entries at or past it are stale.
	 */
	private int 		_nStationIds;
	/**
	 * Capacity of _stationIds; it starts at 16 and doubles when addStationId finds the array full.
	 */
	private int			_mStationIds;
	private int []		_stationIds;
	/**
	 * Index into _stationIds; setCurrentStation sets it to -1 when the list is empty.
	 */
	private int			_currentStationIndex;
	private boolean		_dontShowTCPStreamingWarning;
	private int			_streamingAllowed;
	private int			_streamingWiFiOnly;
	private String		_streamingMessage;
	private int			_lyricsAllowed;
	private String		_lyricsMessage;
	private int 		_socialAllowed;
	private String 		_socialMessage;
	private String 		_socialMenuItemText;
	private String 		_socialUrl;
	private int 		_socialUrlType;
	private int 		_locationRequired;
	private int			_locationInterval;
	private int			_cellInfoRequired;
	private int			_cellInfoInterval;
	private int			_clientAdImpressionStatus;
	private int			_clientAdImpressionTimer1;
	private int			_clientAdImpressionTimer2;
	private boolean		_dontShowLyricsSyncPrompt;
	private boolean 	_playAutomatically;
	private boolean		_firstTime;
	private int			_lastViewStationsType;

	/**
	 * Base name of the store file; both read and write append the server customization ID, so each
	 * customization keeps its own file.
	 */
	private static final String PERSISTENTSTORE_FILENAME = "com_bralevio_rc_user";

	Engine _engine;

	public User(Engine engine)
	{
		_engine = engine;

		_lastViewStationsType = 0;
		_id = null;
		_guid = null;
		_email = null;
		_aboutNote = null;
		_mStationIds = 16;
		_stationIds = new int[_mStationIds];
		_nStationIds = 0;
		_currentStationIndex = 0;
		_dontShowTCPStreamingWarning = false;
		_streamingAllowed = 1;
		_streamingWiFiOnly = 0;
		_streamingMessage = "";
		_lyricsAllowed = 1;
		_lyricsMessage = "";
		_socialAllowed = -1;
		_socialMessage = "";
		_socialMenuItemText = "";
		_socialUrl = "";
		_socialUrlType = 1;
		_locationRequired = 1;
		_locationInterval = 600;
		_cellInfoRequired = 1;
		_cellInfoInterval = 120;
		_clientAdImpressionStatus = 1;
		_clientAdImpressionTimer1 = 10;
		_clientAdImpressionTimer2 = 0;
		_dontShowLyricsSyncPrompt = false;
		_playAutomatically = true;
		_firstTime = true;

		// Must run last so values read from the file override the defaults above; if no readable
		// file exists, the defaults stay and _firstTime remains true.
		getFromPersistentStore();
	}

	public int lastViewStationsType()
	{
		return _lastViewStationsType;
	}

	public void setLastViewStationsType(int value)
	{
		_lastViewStationsType = value;
	}

	public String id()
	{
		return _id;
	}

	public String guid()
	{
		return _guid;
	}
	
	public String email()
	{
		return _email;
	}

	public String message()
	{
		return _message;
	}

	public String aboutNote()
	{
		return _aboutNote;
	}

	public String lastRequestedLocaleID()
	{
		return _lastRequestedLocaleID;
	}

	public void setEmail(String email)
	{
		_email = email;
	}

	/**
	 * Returns the backing array itself, which is usually longer than the list; only the first
	 * nStationIds() entries are valid.
	 */
	public int [] stationIds()
	{
		return _stationIds;
	}

	public int nStationIds() 
	{
		return _nStationIds;
	}

	public int currentStationIndex()
	{
		return _currentStationIndex;
	}

	public void setCurrentStationIndex(int value)
	{
		_currentStationIndex = value;
	}

	public boolean dontShowTCPStreamingWarning() 
	{
		return _dontShowTCPStreamingWarning;
	}

	public void setDontShowTCPStreamingWarning() 
	{
		_dontShowTCPStreamingWarning = true;
	}

	public int streamingAllowed()
	{
		return _streamingAllowed;
	}

	public int streamingWiFiOnly()
	{
		return _streamingWiFiOnly;
	}

	public String streamingMessage()
	{
		return _streamingMessage;
	}

	public int lyricsAllowed()
	{
		return _lyricsAllowed;
	}

	public String lyricsMessage()
	{
		return _lyricsMessage;
	}

	public int socialAllowed()
	{
		return _socialAllowed;
	}

	public String socialMessage()
	{
		return _socialMessage;
	}

	public String socialMenuItemText()
	{
		return _socialMenuItemText;
	}

	public String socialUrl()
	{
		return _socialUrl;
	}

	public int socialUrlType()
	{
		return _socialUrlType;
	}

	public int locationRequired()
	{
		return _locationRequired;
	}

	public int locationInterval()
	{
		return _locationInterval;
	}

	public int cellInfoRequired()
	{
		return _cellInfoRequired;
	}

	public int cellInfoInterval()
	{
		return _cellInfoInterval;
	}

	public int clientAdImpressionStatus()
	{
		return _clientAdImpressionStatus;
	}

	public int clientAdImpressionTimer1()
	{
		return _clientAdImpressionTimer1;
	}

	public int clientAdImpressionTimer2()
	{
		return _clientAdImpressionTimer2;
	}

	public boolean dontShowLyricsSyncPrompt()
	{
		return _dontShowLyricsSyncPrompt;
	}

	public void setDontShowLyricsSyncPrompt()
	{
		_dontShowLyricsSyncPrompt = true;
	}

	public boolean playAutomatically()
	{
		return _playAutomatically;
	}

	public void setPlayAutomatically(boolean value)
	{
		_playAutomatically = value;
	}

	public boolean firstTime()
	{
		return _firstTime;
	}

	public void firstTimeDone()
	{
		_firstTime = false;
	}

	/**
	 * Looks up the station's ID among the saved IDs and points the current index at it; a null or
	 * unsaved station falls back to the first entry, or to -1 when the list is empty.
	 */
	public void setCurrentStation(Database.Station station)
	{
		if (station != null)
		{
			for (int i = 0; i < _nStationIds; i++)
			{
				if (station.id() == _stationIds[i])
				{
					_currentStationIndex = i;
					return;
				}
			}
		}

		_currentStationIndex = (_nStationIds > 0 ? 0 : -1);
	}

	public void addStationId(int id)
	{
		// Grow before inserting so the shift below always has a free slot at _nStationIds; for
		// example, a 17th ID doubles capacity from 16 to 32 and copies the 16 used entries.
		if (_nStationIds >= _mStationIds)
		{
			_mStationIds = _mStationIds * 2;
			int temp[] = new int[_mStationIds];

			for (int i = 0; i < _nStationIds; i++)
				temp[i] = _stationIds[i];

			_stationIds = temp;
		}

		// place the station at the right place, sorted by number: get the station's number
		String name = _engine.database().station(id).name();
		// Sort key: all digits of the name are joined into one number, and a '.' only sets a flag;
		// names without a decimal point are scaled by 10000. For example, "101.5" gives 1015 while
		// "98" gives 980000, and a name with no digits gives 0.
		int value = 0;
		boolean hasDecimal = false;

		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);

			if (c >= '0' && c <= '9')
			{
				value *= 10;
				value += c - '0';
			}
			else if (c == '.')
				hasDecimal = true;
		}

		if (!hasDecimal)
			value *= 10000;

		// find the right place to put the number
		int index = _nStationIds;

		// Finds the first saved station whose key is strictly greater. Equal keys place the new ID
		// after the existing ones, and if no key is greater the ID is appended at the end. Setting
		// i to _nStationIds ends the loop early.
		for (int i = 0; i < _nStationIds; i++)
		{
			String currentName = _engine.database().station(_stationIds[i]).name();
			int currentValue = 0;
			hasDecimal = false;

			for (int j = 0; j < currentName.length(); j++)
			{
				char c = currentName.charAt(j);

				if (c >= '0' && c <= '9')
				{
					currentValue *= 10;
					currentValue += c - '0';
				}
				else if (c == '.')
					hasDecimal = true;
			}

			// Same key rule as for the new name, so both sides are compared on the same scale.
			if (!hasDecimal)
				currentValue *= 10000;

			if (currentValue > value)
			{
				index = i;
				i = _nStationIds;
			}
		}

		// shift over all subsequent elements
		for (int i = _nStationIds - 1; i >= index; i--)
			_stationIds[i + 1] = _stationIds[i];

		// insert it
		_stationIds[index] = id;
		_nStationIds++;

		// set the index to this new one
		_currentStationIndex = index;
	}

	/**
	 * Ignores out-of-range indices; otherwise closes the gap by shifting later IDs left, and
	 * resets the current index to 0 whatever was selected before.
	 */
	public void removeStation(int index)
	{
		if (index < 0 || index >= _nStationIds)
			return;

		for (int i = index; i < _nStationIds - 1; i ++)
			_stationIds[i] = _stationIds[i + 1];

		_nStationIds--;
		_currentStationIndex = 0;
	}

	public boolean processClientRegistration(XML xml)
	{
		// Message and AboutNote are stored before validation, so they change even when
		// registration is rejected.
		_message        = xml.getText(xml.getNode("Response/Message"));
		_aboutNote      = xml.getText(xml.getNode("Response/AboutNote"));
		String id       = xml.getText(xml.getNode("Response/ClientID"      ));

		if (id       == null || id      .length() == 0)
			return false;

		try
		{
			// The ID must parse as a positive integer: "0", "-5" or "abc" all fail and leave the
			// stored ID and GUID untouched.
			if (Integer.parseInt(id) <= 0)
				return false;
		}
		catch (Exception e)
		{
			return false;
		}

		String guid     = xml.getText(xml.getNode("Response/ClientGUID"    ));

		if (guid     == null || guid    .length() == 0)
			return false;

		// ID and GUID are committed together, and only after both checks pass.
		_id = id;
		_guid = guid;

		return true;
	}

	/**
	 * Walks each Feature node and copies its values into the fields matching its name attribute.
	 * Names not listed are ignored, and features absent from the response keep their earlier
	 * values. Always returns true.
	 */
	public boolean processClientFeatures(XML xml)
	{
		int nFeatures = xml.countNodes("Response/Features/Feature");

		for (int i = 0; i < nFeatures; i++)
		{
			int node = xml.getNode("Response/Features/Feature", i);

			String name = xml.getAttributeText(node, "name");

			if (name.equals("Streaming"))
			{
				_streamingAllowed  = xml.getInt(xml.getNode(node, "Status"));
				_streamingWiFiOnly = xml.getInt(xml.getNode(node, "WiFiOnly"));
				_streamingMessage  = xml.getText(xml.getNode(node, "MessageOnUse"));
			}
			else if (name.equals("Lyrics"))
			{
				_lyricsAllowed  = xml.getInt(xml.getNode(node, "Status"));
				_lyricsMessage  = xml.getText(xml.getNode(node, "MessageOnUse"));
			}
			else if (name.equals("Social"))
			{
				_socialAllowed  = xml.getInt(xml.getNode(node, "Status"));
				_socialMessage  = xml.getText(xml.getNode(node, "MessageOnUse"));
				_socialMenuItemText  = xml.getText(xml.getNode(node, "MenuItemText"));
				_socialUrl  = xml.getText(xml.getNode(node, "URL"));
				_socialUrlType  = xml.getInt(xml.getNode(node, "URLType"));
			}
			else if (name.equals("Location"))
			{
				_locationRequired  = xml.getInt(xml.getNode(node, "Status"));
				_locationInterval  = xml.getInt(xml.getNode(node, "Interval"));
			}
			else if (name.equals("CellInfo"))
			{
				_cellInfoRequired  = xml.getInt(xml.getNode(node, "Status"));
				_cellInfoInterval  = xml.getInt(xml.getNode(node, "Interval"));
			}
			else if (name.equals("ClientAdImpressions"))
			{
				_clientAdImpressionStatus = xml.getInt(xml.getNode(node, "Status"));
				_clientAdImpressionTimer1 = xml.getInt(xml.getNode(node, "Timer1"));
				_clientAdImpressionTimer2 = xml.getInt(xml.getNode(node, "Timer2"));
			}
		}

		// Persists right away so the new feature values survive a restart. It then passes the
		// widget store the current station, which is null when the index is out of range (for
		// example -1), and whether streaming is not -1.
		saveToPersistentStore();
		Database.Station station = null;
		if (_currentStationIndex >= 0 && _currentStationIndex < _nStationIds)
			station = Engine.theEngine().database().station(_stationIds[_currentStationIndex]);
		Utils.saveDataForWidgetToPersistentStore(station, _streamingAllowed != -1);

		return true;
	}

	public boolean processLocalization(XML xml, String requestedLocaleID, byte[] localizationData, int localizationDataOffset)
	{
		return true;
	}

	/**
	 * Forgets the identity only; stations and features stay, and nothing reaches disk until
	 * saveToPersistentStore runs.
	 */
	public void clear()
	{
		_id = null;
		_guid = null;
		_email = null;
	}

	/**
	 * Any failure opening or parsing the file falls back to an empty document, which counts as
	 * invalid and leaves every default in place.
	 */
	private void getFromPersistentStore()
	{
		_nStationIds = 0;

  		XML xml;

		try 
		{
			FileInputStream fileInputStream = Utils.context().openFileInput(PERSISTENTSTORE_FILENAME + Utils.serverCustomizationIdIfNotGeneric());
			xml = new XML(fileInputStream);
			fileInputStream.close();
		} 
		catch (Exception e) 
		{
			// Nothing to do,
			xml = new XML("");
		}

		if (!xml.isValid())
			return;

		// A readable store means the app has run before.
		_firstTime = false;	

		int root = xml.getNode("User");
		int node;

		_lastViewStationsType = xml.getInt(xml.getNode(root, "LastViewStationsType"));
		_id                = xml.getText(xml.getNode(root, "ID"));
		_guid              = xml.getText(xml.getNode(root, "GUID"));
		_email             = xml.getText(xml.getNode(root, "Email"));
		_aboutNote         = xml.getText(xml.getNode(root, "AboutNote"));

		int n = xml.countNodes(root, "StationIDs/StationID");

		// With no stored station IDs the method returns here, so the current index, the prompt
		// flags, the play setting and the client features keep their defaults.
		if (n <= 0)
			return;

		_nStationIds = n;

		// The existing array is reused when it already fits; otherwise a new one of twice the
		// stored count is made, so 20 stored IDs get 40 slots.
		if (_nStationIds > _mStationIds)
		{
			_mStationIds = _nStationIds * 2;
			_stationIds = new int[_mStationIds];
		}

		for (int i = 0; i < _nStationIds; i++)
		{
			node = xml.getNode(root, "StationIDs/StationID", i);

			_stationIds[i] = xml.getInt(node);
		}

		_currentStationIndex                        = xml.getInt(xml.getNode(root, "CurrentStationIndex"));
		_dontShowTCPStreamingWarning                = xml.getBoolean(xml.getNode(root, "DontShowTCPStreamingWarning"));
		_dontShowLyricsSyncPrompt                   = xml.getBoolean(xml.getNode(root, "DontShowLyricsSyncPrompt"));

		// Only PlayAutomatically and the feature groups are checked for presence, with node > 0
		// meaning found, so a file lacking them keeps the constructor values.
		node = xml.getNode(root, "PlayAutomatically");
		if (node > 0)
			_playAutomatically = xml.getBoolean(node);

		int clientFeatures                          = xml.getNode(root, "ClientFeatures");

		node = xml.getNode(clientFeatures, "Streaming");
		if (node > 0)
		{
			_streamingAllowed  = xml.getInt(xml.getNode(node, "Status"));
			_streamingWiFiOnly = xml.getInt(xml.getNode(node, "WiFiOnly"));
			_streamingMessage  = xml.getText(xml.getNode(node, "MessageOnUse"));
		}

		node = xml.getNode(clientFeatures, "Lyrics");
		if (node > 0)
		{
			_lyricsAllowed = xml.getInt(xml.getNode(node, "Status"));
			_lyricsMessage = xml.getText(xml.getNode(node, "MessageOnUse"));
		}

		node = xml.getNode(clientFeatures, "Social");
		if (node > 0)
		{
			_socialAllowed       = xml.getInt(xml.getNode(node, "Status"));
			_socialMessage       = xml.getText(xml.getNode(node, "MessageOnUse"));
			_socialMenuItemText  = xml.getText(xml.getNode(node, "MenuItemText"));
			_socialUrl           = xml.getText(xml.getNode(node, "URL"));
			_socialUrlType       = xml.getInt(xml.getNode(node, "URLType"));
		}

		node = xml.getNode(clientFeatures, "Location");
		if (node > 0)
		{
			_locationRequired  = xml.getInt(xml.getNode(node, "Status"));
			_locationInterval  = xml.getInt(xml.getNode(node, "Interval"));
		}

		node = xml.getNode(clientFeatures, "CellInfo");
		if (node > 0)
		{
			_cellInfoRequired  = xml.getInt(xml.getNode(node, "Status"));
			_cellInfoInterval  = xml.getInt(xml.getNode(node, "Interval"));
		}

		node = xml.getNode(clientFeatures, "ClientAdImpressions");
		if (node > 0)
		{
			_clientAdImpressionStatus = xml.getInt(xml.getNode(node, "Status"));
			_clientAdImpressionTimer1 = xml.getInt(xml.getNode(node, "Timer1"));
			_clientAdImpressionTimer2 = xml.getInt(xml.getNode(node, "Timer2"));
		}
	}

	/**
	 * Builds the same element layout that getFromPersistentStore reads and overwrites the store
	 * file in private mode. Optional text elements are written only when non-null, and booleans
	 * are written as Yes or No. Write errors are swallowed, so callers get no sign that the save
	 * failed.
	 */
	public void saveToPersistentStore()
	{
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		sb.append("<User>");

		sb.append("<LastViewStationsType>");
		sb.append(_lastViewStationsType);
		sb.append("</LastViewStationsType>");

		if (_id != null)
		{
			sb.append("<ID>");
			sb.append(_id);
			sb.append("</ID>");
		}

		if (_guid != null)
		{
			sb.append("<GUID>");
			sb.append(_guid);
			sb.append("</GUID>");
		}

		if (_email != null)
		{
			sb.append("<Email>");
			// Texts are escaped before being written into their elements.
			sb.append(XML.formatAsXML(_email));
			sb.append("</Email>");
		}

		if (_aboutNote != null)
		{
			sb.append("<AboutNote>");
			sb.append(XML.formatAsXML(_aboutNote));
			sb.append("</AboutNote>");
		}

		if (_lastRequestedLocaleID != null)
		{
			sb.append("<LastRequestedLocaleID>");
			sb.append(_lastRequestedLocaleID);
			sb.append("</LastRequestedLocaleID>");
		}

		sb.append("<StationIDs>");

		for (int i = 0; i < _nStationIds; i++)
		{
			sb.append("<StationID>");
			sb.append(_stationIds[i]);
			sb.append("</StationID>");
		}

		// Only the first _nStationIds entries are written, in their sorted order, so a reload
		// restores the same order.
		sb.append("</StationIDs><CurrentStationIndex>");
		sb.append(_currentStationIndex);

		sb.append("</CurrentStationIndex><DontShowTCPStreamingWarning>");
		sb.append(_dontShowTCPStreamingWarning ? "Yes" : "No");

		sb.append("</DontShowTCPStreamingWarning><DontShowLyricsSyncPrompt>");
		sb.append(_dontShowLyricsSyncPrompt ? "Yes" : "No");

		sb.append("</DontShowLyricsSyncPrompt><PlayAutomatically>");
		sb.append(_playAutomatically ? "Yes" : "No");

		sb.append("</PlayAutomatically>");

		sb.append("<ClientFeatures>");

		sb.append("<Streaming><Status>");
		sb.append(_streamingAllowed);

		sb.append("</Status><WiFiOnly>");
		sb.append(_streamingWiFiOnly);

		sb.append("</WiFiOnly><MessageOnUse>");
		sb.append(XML.formatAsXML(_streamingMessage));

		sb.append("</MessageOnUse></Streaming>");

		sb.append("<Lyrics><Status>");
		sb.append(_lyricsAllowed);

		sb.append("</Status><MessageOnUse>");
		sb.append(XML.formatAsXML(_lyricsMessage));
		
		sb.append("</MessageOnUse></Lyrics>");

		sb.append("<Social><Status>");
		sb.append(_socialAllowed);

		sb.append("</Status><MessageOnUse>");
		sb.append(XML.formatAsXML(_socialMessage));

		sb.append("</MessageOnUse><MenuItemText>");
		sb.append(XML.formatAsXML(_socialMenuItemText));

		sb.append("</MenuItemText><URL>");
		sb.append(XML.formatAsXML(_socialUrl));

		sb.append("</URL><URLType>");
		sb.append(_socialUrlType);

		sb.append("</URLType></Social>");

		sb.append("<Location><Status>");
		sb.append(_locationRequired);

		sb.append("</Status><Interval>");
		sb.append(_locationInterval);

		sb.append("</Interval></Location>");

		sb.append("<CellInfo><Status>");
		sb.append(_cellInfoRequired);

		sb.append("</Status><Interval>");
		sb.append(_cellInfoInterval);

		sb.append("</Interval></CellInfo>");

		sb.append("<ClientAdImpressions><Status>");
		sb.append(_clientAdImpressionStatus);

		sb.append("</Status><Timer1>");
		sb.append(_clientAdImpressionTimer1);

		sb.append("</Timer1><Timer2>");
		sb.append(_clientAdImpressionTimer2);

		sb.append("</Timer2></ClientAdImpressions>");

		sb.append("</ClientFeatures>");

		sb.append("</User>");

		try 
		{
			// Same file name as the read path, including the customization suffix.
			FileOutputStream fileOutputStream = Utils.context().openFileOutput(PERSISTENTSTORE_FILENAME + Utils.serverCustomizationIdIfNotGeneric(), Context.MODE_PRIVATE);
			fileOutputStream.write(sb.toString().getBytes());
			fileOutputStream.flush();
			fileOutputStream.close();
		} 
		catch (Exception e) 
		{
			// Nothing to do,
		}
	}
}
