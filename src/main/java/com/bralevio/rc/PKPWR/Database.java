/*
 * Holds the app's client-side radio data: locations, genres, stations with their playing history,
 * detections, and the songs, ads or info items they point to, plus a tree of generic lists used to
 * add stations. The refresh methods post requests through Engine and mark the matching status
 * Waiting. The process methods later merge the XML responses into the arrays and mark them Ready.
 * Detections and Items share a cap-and-trim scheme: new detections are appended, old unshown ones
 * are evicted past MAX_DETECTIONS, and an Item is dropped with its stored image once no detection
 * refers to it. User stations and item metadata are written to an XML file and one image file per
 * item, and the constructor reads them back.
 */
package com.bralevio.rc.PKPWR;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * Keeps three growable arrays (_stations, _detections, _items), each with a count n and a capacity
 * m. A full array is replaced by one twice as large, starting at 16, before the next append.
 */
public class Database
{
    /**
     * Once this many detections are held, adding another new one first calls
     * removeOldestDetections.
     */
    public static final int MAX_DETECTIONS = 12;
    /**
     * A detection is only evicted from a station that holds at least this many playings; see
     * removeDetectionFromStations.
     */
    public static final int MAX_DETECTIONS_SHOWN_IN_STATION = 10;
    /**
     * Starting value of each Station's refresh time; processLastStationItems replaces it per
     * station with the server's RefreshTime, which is in seconds, times 1000.
     */
    public static final int STATION_PLAYING_REFRESH_TIME = 10*1000; // Default refresh time in milliseconds
    
    /**
     * Set from the Note of the first stations response that has any stations, then kept, because
     * processStationsUpdate only fills it while it is null.
     */
    private String _welcomePopupText;
    public String welcomePopupText()
    {
        return _welcomePopupText;
    }
    /**
     * Overwritten by each processLyrics call, even when no Item exists for the song.
     */
    private String _lyricsMessage;
    public String lyricsMessage()
    {
        return _lyricsMessage;
    }
    /**
     * Overwritten by each processSongInfo call before the Item lookup, so it changes even when
     * that call returns false.
     */
    private String _infoMessage;
    public String infoMessage()
    {
        return _infoMessage;
    }
    
    private Engine _engine;
    
    /**
     * Top of the add-station tree; its id and localized title are fixed in the constructor, and
     * its items arrive through processGenericListUpdate.
     */
    private GenericList _addStationGenericListRoot;
    public GenericList addStationGenericListRoot()
    {
        return _addStationGenericListRoot;
    }
    
    /**
     * The list most recently opened through GenericList.onAction. genericList checks it before
     * walking the tree, so a list that cannot be reached from the root, such as a search result,
     * can still be found by id.
     */
    private GenericList _addStationGenericListLatestSearch;
    public void setAddStationGenericListLatestSearch(GenericList list)
    {
        _addStationGenericListLatestSearch = list;
    }

    /**
     * A null id gives null. An id equal to the latest search list's id returns that list without
     * recursion; otherwise the result is the first depth-first match under the root, or null.
     */
    public GenericList genericList(String id)
    {
        if (id == null)
            return null;
        if (_addStationGenericListLatestSearch != null && id.equals(_addStationGenericListLatestSearch.id()))
            return _addStationGenericListLatestSearch;
        return recurseGenericLists(_addStationGenericListRoot, id);
    }
    
    /**
     * Depth-first search: the node itself, then each child list in item order, returning the first
     * hit. Non-list items, null slots and a null items array are skipped. node and id must be
     * non-null.
     */
    public GenericList recurseGenericLists(GenericList node, String id)
    {
        GenericList found;
        
        if (id.equals(node.id()))
        {
            return node;
        }
        else
        {
            if (node.items() != null)
            {
                for (int i=0; i<node.items().length; i++)
                {
                    GenericItem item = node.items()[i];
                    if (item instanceof GenericList)
                    {
                        found = recurseGenericLists((GenericList)item, id);
                        if (found != null)
                            return found;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Builds an unfetched list whose id encodes the search text. It is neither find-enabled nor
     * filterable, and its items stay null until processGenericListUpdate fills them.
     */
    public GenericList getSearchResultList(String text)
    {
        String id = getSearchId(text);
        return new GenericList(id, text, false, false);
    }
    
    /**
     * Each '$' in the text is doubled so the final single '$' still marks the end. Example: text
     * a$b gives $FreeTextSearch$Text=a$$b$.
     */
    private String getSearchId(String text)
    {
        StringBuffer id = new StringBuffer();
        id.append("$FreeTextSearch$Text=");
        for (int i=0; i<text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '$')
                id.append("$$");
            else
                id.append(c);
        }
        id.append("$");
        return id.toString();
    }
    
    /**
     * One of the DatedNode status values; it becomes Ready once a non-empty location list has been
     * processed.
     */
    private int _locationsStatus;		
    /**
     * Filled once by processLocationsUpdate and then kept. _playableLocations holds the same
     * objects filtered to the playable ones, in the same order.
     */
    private Location[] _locations;
    private int _nLocations;
    private Location[] _playableLocations;
    private int _nPlayableLocations;
    
    /**
     * Same status scheme as _locationsStatus, driven by refreshGenres and processGenresUpdate.
     */
    private int _genresStatus;		
    private Genre[] _genres;
    private int _nGenres;
	
    /**
     * Every Station known to the app, whether it came from the persistent store, a station list or
     * a generic list. Lookups are linear scans by id, and server updates replace a known entry in
     * place instead of appending a second one.
     */
    private Station[] _stations;
    private int _nStations;
    private int _mStations;
    
    /**
     * Held in arrival order, since new detections are appended and removals shift later entries
     * down; removeOldestDetections relies on this by trying the lowest indices.
     */
    private Detection[] _detections;
    private int _nDetections;
    private int _mDetections;
    
    /**
     * May contain null holes left by removeItem. Lookups skip them, and a new Item fills the first
     * hole before the array is grown.
     */
    private Item[] _items;
    private int _nItems;
    private int _mItems;
	   
    /**
     * Starts with empty collections and the fixed add-station root, then reloads saved stations
     * and items, so stations from an earlier session are known before any server response.
     */
    public Database(Engine engine)
    {
        _engine = engine;
        _welcomePopupText = null;
        _lyricsMessage = null;
        _infoMessage = null;
        _addStationGenericListRoot = new GenericList("$AddStationRoot$", Localization.getString("MENU_ADD_STATION"), false, false);
        _addStationGenericListLatestSearch = null;
        // OutOfDate makes the first refreshLocations or refreshGenres call send a request.
        _locationsStatus = DatedNode.OutOfDate;
        _locations = null;
        _nLocations = 0;
        _playableLocations = null;
        _nPlayableLocations = 0;
        _genresStatus = DatedNode.OutOfDate;
        _genres = null;
        _nGenres = 0;
        _stations = null;
        _nStations = 0;
        _mStations = 0;
        _detections = null;
        _nDetections = 0;
        _mDetections = 0;
        _items = null;
        _nItems = 0;
        _mItems = 0;
        getFromPersistentStore();
    }
	
    /**
     * Base for objects that carry a millisecond timestamp. The negative constants serve as status
     * codes for lists, groups and images, and also as dummy Playing ids that record a station's
     * request state; a positive Playing id is a detection id.
     */
    static class DatedNode
    {
        public static final int OutOfDate = -1;
        public static final int Waiting = -2;
        public static final int RequestSent = -3;
        public static final int Processing = -4;
        public static final int Error = -5;
        public static final int Ready = 0;
		
        /**
         * Milliseconds since the epoch from Date.getTime; it is 0 when the no-argument constructor
         * is used, as Item(XML, int) does.
         */
        protected long _asOf;
		
        protected DatedNode()
        {
            _asOf = 0;
        }
        protected DatedNode(long asOf)
        {
            _asOf = asOf;
        }
		
        public void updateAsOf()
        {
            // Stamps the current time; Station.updateMostRecentDetectionTime uses this to restart
            // a station's refresh period.
            _asOf = (new Date()).getTime();
        }
		
        public long asOf()
        {
            return _asOf;
        }
    }
    
    /**
     * Linear scan of the first _nLocations entries; returns null before locations are processed or
     * when no id matches.
     */
    public Location location(int id)
    {
        if (_locations != null)
        {
            for (int i=0; i<_nLocations; i++)
            {
                if (_locations[i].id() == id)
                    return _locations[i];
            }
        }
        return null;
    }
	
    /**
     * Returns the backing array itself, which is null until processLocationsUpdate succeeds; use
     * nLocations for the count.
     */
    public Location[] locations(boolean playableOnly)
    {
        if (!playableOnly)
        {
            return _locations;
        }
        else
        {
            return _playableLocations;
        }
    }
	
    public int nLocations(boolean playableOnly)
    {
        if (!playableOnly)
        {
            return _nLocations;
        }
        else
        {
            return _nPlayableLocations;
        }
    }
	
    public Genre[] genres()
    {
        return _genres;
    }
	
    public int nGenres()
    {
        return _nGenres;
    }
	
    public Station[] stations()
    {
        return _stations;
    }
	
    public int nStations()
    {
        return _nStations;
    }
	
    /**
     * Sends at most one request while the status is OutOfDate, because requestLocationsUpdate
     * switches it to Waiting. Later calls just return the status until a response is processed.
     * The status is read after any request, so the first call returns Waiting.
     */
    public int refreshLocations()
    {
        if (_locationsStatus == DatedNode.OutOfDate)
        {
            requestLocationsUpdate();
        }
        return _locationsStatus;
    }
    /**
     * A list that is being parsed is left alone; otherwise the next refreshLocations call sends a
     * new request. processLocationsUpdate keeps the first list it got, so a later response only
     * marks that list Ready.
     */
    public void forceRefreshLocations()
    {
        if (_locationsStatus != DatedNode.Processing)
            _locationsStatus = DatedNode.OutOfDate;
    }
	
    /**
     * Works like refreshLocations, for genres.
     */
    public int refreshGenres()
    {
        if (_genresStatus == DatedNode.OutOfDate)
        {
            requestGenresUpdate();
        }
        return _genresStatus;
    }
    public void forceRefreshGenres()
    {
        if (_genresStatus != DatedNode.Processing)
            _genresStatus = DatedNode.OutOfDate;
    }
	
    /**
     * Linear scan over every known station; returns null when none has this id.
     */
    public Station station(int id)
    {
        for (int i=0; i<_nStations; i++)
        {
            if (_stations[i].id() == id)
            {
                return _stations[i];
            }
        }
        return null;
    }
	
    /**
     * Returns null for an id that is not held, including one already evicted by
     * removeOldestDetections.
     */
    public Detection detection(int id)
    {
        for (int i=0; i<_nDetections; i++)
        {
            if (_detections[i].id() == id)
            {
                return _detections[i];
            }
        }
        return null;
    }
	
    /**
     * Matches on both type and id and skips null holes, because a song and an ad may share an id.
     */
    public Item item(int type, int id)
    {
        for (int i=0; i<_nItems; i++)
        {
            if (_items[i] != null && _items[i].type() == type && _items[i].id() == id)
            {
                return _items[i];
            }
        }
        return null;
    }
	
    /**
     * Reads the saved XML file, whose name carries the server customization id. Any open or parse
     * failure leaves an empty XML, so nothing is loaded and nothing is thrown.
     */
    private void getFromPersistentStore()
    {
        XML xml;
        try
        {
            FileInputStream inStream = Utils.context().openFileInput(PERSISTENTSTORE_XMLFILENAME + Utils.serverCustomizationIdIfNotGeneric());
            xml = new XML(inStream);
            inStream.close();
        }
        catch (Exception e)
        {
            xml = new XML("");
        }
        
        int temp;
        // An empty or unreadable file gives an invalid XML, and every field keeps its constructor
        // value.
        if (xml.isValid())
        {
            // Stations nested under saved locations are added to _stations only; no Location
            // objects are rebuilt here.
            int root = xml.getNode("Database/Locations");
            int n = xml.countNodes(root, "Location");
            for (int i=0; i<n; i++)
            {
                int locationNode = xml.getNode(root, "Location", i);
                int stationsRoot = xml.getNode(locationNode, "Stations");
                int ns = xml.countNodes(stationsRoot, "Station");
                for (int j=0; j<ns; j++)
                {
                    Station station = new Station(xml, xml.getNode(stationsRoot, "Station", j));
                    // Grow before appending: 16 slots the first time, then double.
                    if (_nStations == _mStations)
                    {
                        _mStations = _mStations > 0 ? _mStations*2 : 16;
                        Station[] temp2 = new Station[_mStations];
                        for (int k=0; k<_nStations; k++)
                            temp2[k] = _stations[k];
                        _stations = temp2;
                    }
                    _stations[_nStations++] = station;
                }
            }
            
            // Each saved user station becomes a Station whose last playing is either its saved
            // detection or an OutOfDate dummy, so refreshPlaying will ask about it.
            root = xml.getNode("Database/UserStations");
            n = xml.countNodes(root, "UserStation");
            for (int i=0; i<n; i++)
            {
                Station station = new Station(xml, xml.getNode(root, "UserStation", i));
                
                if (_nStations == _mStations)
                {
                    _mStations = _mStations > 0 ? _mStations*2 : 16;
                    Station[] temp2 = new Station[_mStations];
                    for (int j=0; j<_nStations; j++)
                        temp2[j] = _stations[j];
                    _stations = temp2;
                }
                _stations[_nStations++] = station;
            }
            
            root = xml.getNode("Database/Items");
            n = xml.countNodes(root, "Item");
            // _items is sized exactly to the saved count, so the first new Item added later
            // doubles it.
            if (n > 0)
            {
                _items = new Item[n];
                _nItems = n;
                _mItems = n;
                int nImages = 0;
                // Runs from the last saved item down, so the images of the last entries in the
                // file are loaded first while the count limit still allows it.
                for (int i=n-1; i>=0; i--)
                {
                    int itemNode = xml.getNode(root, "Item", i);
                    _items[i] = new Item(xml, itemNode);
                    // Status 1 means an image was saved; each image is read from its own file,
                    // named by type and id.
                    if (_items[i].imageStatus() == 1)
                    {
                        // Checked before each load, so loading stops once nImages exceeds
                        // MAX_DETECTIONS; the remaining items are reset to no image.
                        if (nImages <= MAX_DETECTIONS)
                        {
                            try
                            {
                                FileInputStream inStream = Utils.context().openFileInput(PERSISTENTSTORE_IMAGEPREFIXFILENAME + Utils.serverCustomizationIdIfNotGeneric() + _items[i].type() + "_" + _items[i].id());
                                // available() is taken as the file size, and the loop keeps
                                // reading until that many bytes arrive or the stream ends early.
                                int length = inStream.available();
                                byte[] b = new byte[length];
                                int bytesread = 0;
                                while (bytesread < length)
                                {
                                    temp = inStream.read(b, bytesread, length-bytesread);
                                    if (temp == -1)
                                        break;
                                    else
                                        bytesread += temp;
                                }
                                
                                inStream.close();
                                // setImage decodes the bytes; a failed decode resets the status to
                                // OutOfDate.
                                _items[i].setImage(b);
                                nImages++;
                            }
                            catch (Exception e)
                            {
                                // A missing or unreadable file resets the item to no image instead
                                // of failing the whole load.
                                _items[i].setImage(null);
                            }
                        }
                        else
                        {
                            _items[i].setImage(null);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Both names get the customization id appended, so each server customization keeps its own
     * store. Image files then add the type, an underscore and the id.
     */
    private static final String PERSISTENTSTORE_XMLFILENAME = "com_bralevio_rc_database";
    private static final String PERSISTENTSTORE_IMAGEPREFIXFILENAME = "com_bralevio_rc_image_";
    
    /**
     * Writes only the user's stations and item metadata; image bytes live in separate files. Every
     * id in user.stationIds() must have a Station here. MODE_PRIVATE overwrites the file, and write
     * errors are ignored.
     */
    public void saveXmlToPersistentStore(User user)
    {
        // Text fields are escaped with XML.formatAsXML; numbers are written as they are.
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?><Database>");
        
        sb.append("<UserStations>");
        for (int i=0; i<user.nStationIds(); i++)
        {
            Station s = station(user.stationIds()[i]);
            sb.append("<UserStation id=\"").append(s.id()).append("\">");
            sb.append("<Name>").append(XML.formatAsXML(s.name())).append("</Name>");
            sb.append("<DisplayName>").append(XML.formatAsXML(s.displayName())).append("</DisplayName>");
            sb.append("<Description>").append(XML.formatAsXML(s.description())).append("</Description>");
            sb.append("<Streamable>").append(s.streamable()).append("</Streamable>");
            sb.append("</UserStation>");
        }
        sb.append("</UserStations>");
        
        sb.append("<Items>");
        for (int i=0; i<_nItems; i++)
        {
            Item item = _items[i];
            // Null holes in _items are skipped, so the file holds only live items.
            if (item != null)
            {
                sb.append("<Item type=\"").append(item.type()).append("\" id=\"").append(item.id()).append("\">");
                sb.append("<ImageStatus>").append(item.imageStatus()).append("</ImageStatus>");
                sb.append("<ImageLength>").append(item.imageLength()).append("</ImageLength>");
                sb.append("</Item>");
            }
        }
        sb.append("</Items>");
        
        sb.append("</Database>");
        
        try
        {
            FileOutputStream outStream = Utils.context().openFileOutput(PERSISTENTSTORE_XMLFILENAME + Utils.serverCustomizationIdIfNotGeneric(), Context.MODE_PRIVATE);
            outStream.write(sb.toString().getBytes());
            outStream.flush();
            outStream.close();
        }
        catch (Exception e)
        {
            // Do nothing
        }
    }
	
    /**
     * Posts the request and moves the status to Waiting; the response is later handled by
     * processLocationsUpdate.
     */
    private void requestLocationsUpdate()
    {
        Engine.postToServerGetLocations();
        _locationsStatus = DatedNode.Waiting;
    }
    private void requestGenresUpdate()
    {
        Engine.postToServerGetGenres();
        _genresStatus = DatedNode.Waiting;
    }
    /**
     * Marks the list Waiting so refreshList does not post again until processGenericListUpdate
     * sets it Ready.
     */
    private void requestGenericListUpdate(GenericList genericList, boolean immediate)
    {
        Engine.postToServerGetGenericList(genericList);
        genericList.setRefreshStatus(DatedNode.Waiting);
    }
    /**
     * A Location's stations are requested by location id and any other group's by genre id. The
     * group stays Waiting until processStationsUpdate marks it Ready.
     */
    private void requestStationsUpdate(StationGroup stationGroup)
    {
        if (stationGroup instanceof Location)
            Engine.postToServerGetLocationStations(stationGroup.id());
        else
            Engine.postToServerGetGenreStations(stationGroup.id());
        stationGroup.setStationsStatus(DatedNode.Waiting);
    }
    /**
     * Decides for each station whether to ask for its latest items, based on its last Playing,
     * which is either a real detection or a dummy status. A station with no playings, or one whose
     * real detection is older than its refresh time, goes into a partial request. An OutOfDate
     * dummy, or a Waiting or RequestSent dummy older than a minute, makes the whole batch a
     * from-scratch request. Error dummies are left alone. forceMajorUpdate skips these checks and
     * asks from scratch for all the given stations.
     */
    public void refreshPlaying(int[] stationids, int nStationIds, boolean forceMajorUpdate)
    {
        // Any exception, for instance from a station id that has no Station, ends the whole pass
        // silently, so no request may be sent.
        try
        {
            if (!forceMajorUpdate)
            {
                int nStationIdsNeedingUpdate = 0;
                // Sized for the worst case where every station needs an update; only the first
                // nStationIdsNeedingUpdate entries are sent.
                int[] stationIdsNeedingUpdate = new int[nStationIds];
                boolean majorPlayingUpdate = false;
                for (int i=0; i<nStationIds; i++)
                {
                    Station s = station(stationids[i]);
                    if (s.nPlayings() > 0)
                    {
                        Station.Playing p = s.playing(s.nPlayings()-1);
                        if (p != null)
                        {
                            switch (p.id())
                            {
                                case DatedNode.Error:
                                    break;
                                    
                                case DatedNode.OutOfDate:
                                    majorPlayingUpdate = true;
                                    stationIdsNeedingUpdate[nStationIdsNeedingUpdate++] = stationids[i];
                                    break;
                                    
                                case DatedNode.Waiting:
                                case DatedNode.RequestSent:
                                    if (((new Date()).getTime() - p.asOf()) > 60000) // Retry a pending request only after a minute
                                    {
                                        majorPlayingUpdate = true;
                                        stationIdsNeedingUpdate[nStationIdsNeedingUpdate++] = stationids[i];
                                    }
                                    break;
                                default:
                                    // A Playing's asOf is its creation time, or the time
                                    // updateMostRecentDetectionTime last touched it. Example: with
                                    // a refresh time of 10000 ms, an entry 12 seconds old
                                    // qualifies and one 8 seconds old does not.
                                    int refreshTime = s.refreshTime();
                                    if (((new Date()).getTime() - p.asOf()) > refreshTime)
                                    {
                                        // Station stale, so get an update.
                                        stationIdsNeedingUpdate[nStationIdsNeedingUpdate++] = stationids[i];
                                    }
                                    break;
                            }
                        }
                    }
                    else
                    {
                        stationIdsNeedingUpdate[nStationIdsNeedingUpdate++] = stationids[i];
                    }
                }
                // One request covers every selected station, so a single OutOfDate or long-pending
                // station makes the request from scratch for all of them.
                if (nStationIdsNeedingUpdate > 0)
                    requestPlayingUpdate(stationIdsNeedingUpdate, nStationIdsNeedingUpdate, majorPlayingUpdate);
            }
            else
            {
                if (nStationIds > 0)
                    requestPlayingUpdate(stationids, nStationIds, true);
            }
        }
        catch (Exception e)
        {
            // do nothing
        }
    }
    /**
     * A from-scratch request asks for the last 10 items per station, a partial one for 2. Each
     * station then gets a Waiting or RequestSent dummy playing, which replaces any trailing dummy,
     * so refreshPlaying can tell a fresh request from one that has been pending over a minute.
     */
    private void requestPlayingUpdate(int[] stationids, int nStationIds, boolean fromScratch)
    {
        int n = fromScratch ? 10 : 2;
        Engine.postToServerGetLastStationItems(stationids, nStationIds, n, fromScratch);
        if (fromScratch)
        {
            for (int i=0; i<nStationIds; i++)
                station(stationids[i]).updatePlaying(DatedNode.Waiting);
        }
        else
        {
            for (int i=0; i<nStationIds; i++)
                station(stationids[i]).updatePlaying(DatedNode.RequestSent);
        }
    }
	
    public boolean processLocationsUpdate(XML xml)
    {
        // Only the first non-empty result is kept. Later responses return true and only mark it Ready.
        if (_locations != null)
        {
            _locationsStatus = DatedNode.Ready;
            return true; // We've already processed a resultset for locations
        }
        
        // Processing stops forceRefreshLocations from resetting the status while this runs.
        _locationsStatus = DatedNode.Processing;
        
        int root = xml.getNode("Response/Locations");
        int n = xml.countNodes(root, "Location");
        if (n > 0)
        {
            int playableCount = 0;
            _locations = new Location[n];
            // getNodes fills records with the handles of the n Location nodes in one call.
            int[] records = new int[n];
            xml.getNodes(root, "Location", n, records);
            for (int j=0; j<n; j++)
            {
                // Any non-zero playable attribute counts as playable.
                boolean playable = (xml.getAttributeInt(records[j], "playable") != 0);
                if (playable)
                    playableCount++;
                _locations[j] = new Location(xml.getAttributeInt(records[j], "id"), xml.getText(records[j]), playable);
            }
            _nLocations = n;
            _locationsStatus = DatedNode.Ready;
				
            // The second pass copies the playable locations in their original order; playableCount
            // from the first pass gives the exact size.
            _playableLocations = new Location[playableCount];
            int i=0;
            for (int j=0; j<_nLocations; j++)
            {
                Location location = _locations[j];
                if (location.playable())
                    _playableLocations[i++] = location;
            }
            _nPlayableLocations = playableCount;
        }
        else
        {
            _locationsStatus = DatedNode.OutOfDate;
            return false;
        }
        
        return true;
    }
	
    /**
     * Same scheme as processLocationsUpdate: the first non-empty genre list is kept and later
     * responses only mark it Ready. An empty one sets OutOfDate, so the next refreshGenres asks
     * again, and returns false.
     */
    public boolean processGenresUpdate(XML xml)
    {
        if (_genres != null)
        {
            _genresStatus = DatedNode.Ready;
            return true; // We've already processed a resultset for genres
        }
        
        _genresStatus = DatedNode.Processing;
			
        int root = xml.getNode("Response/Genres");
        int n = xml.countNodes(root, "Genre");
        if (n > 0)
        {
            _genres = new Genre[n];
				
            for (int j=0; j<n; j++)
            {
                // Genres are read node by node instead of through getNodes.
                int record = xml.getNode(root, "Genre", j);
                _genres[j] = new Genre(xml.getAttributeInt(record, "id"), xml.getText(record));
            }
            _nGenres = n;
            _genresStatus = DatedNode.Ready;
        }
        else
        {
            _genresStatus = DatedNode.OutOfDate;
            return false;
        }
        return true;
    }
    
    /**
     * Replaces the list's items with the response's Item nodes, in order, marks it Ready and
     * returns true. Items of type list become new unfetched GenericLists. Items of type station
     * become StationItems backed by the Station held in _stations, which is created or refreshed
     * here. Any other type leaves a null slot.
     */
    public boolean processGenericListUpdate(XML xml, GenericList genericList)
    {
        int itemsNode = xml.getNode("Response/GenericList/Items");
        
        int nItems = xml.countNodes(itemsNode, "Item");
        // A negative count from countNodes is treated as no items, giving an empty array instead
        // of null.
        if (nItems < 0)
            nItems = 0;
        GenericItem[] items = new GenericItem[nItems];
        for (int iItem=0; iItem<nItems; iItem++)
        {
            int itemNode = xml.getNode(itemsNode, "Item", iItem);
            String type = xml.getAttributeText(itemNode, "type");
            if (type.equals("list"))
            {
                // A child list only gets its id, text and flags here; its own items come from a
                // separate request once refreshList is called on it.
                GenericList list = new GenericList(
                    xml.getText(xml.getNode(itemNode, "ID")),
                    xml.getText(xml.getNode(itemNode, "Text")),
                    xml.getInt(xml.getNode(itemNode, "FindEnabled")) != 0,
                    xml.getInt(xml.getNode(itemNode, "Filterable")) != 0
                    );
                items[iItem] = list;
            }
            else if (type.equals("station"))
            {
                int stationId = xml.getInt(xml.getNode(itemNode, "ID"));
                Station station = null;
                int stationIndex = -1;
                // Setting i to _nStations ends the scan at the first match.
                for (int i=0; i<_nStations; i++)
                {
                    if (_stations[i].id() == stationId)
                    {
                        station = _stations[i];
                        stationIndex = i;
                        i = _nStations;
                    }
                }
                if (station == null)
                {
                    // The name is stored as Frequency, a space, then Name; frequency() and
                    // firstLine() split it again at the first space. Example: Frequency 98.5 and
                    // Name Rock give 98.5 Rock.
                    station = new Station(stationId,
                        xml.getText(xml.getNode(itemNode, "Frequency")) + " " + xml.getText(xml.getNode(itemNode, "Name")),
                        xml.getText(xml.getNode(itemNode, "DisplayName")),
                        xml.getText(xml.getNode(itemNode, "Description")),
                        xml.getInt(xml.getNode(itemNode, "Streamable")));
                    if (_nStations == _mStations)
                    {
                        _mStations = _mStations > 0 ? _mStations*2 : 16;
                        Station[] temp2 = new Station[_mStations];
                        for (int i=0; i<_nStations; i++)
                            temp2[i] = _stations[i];
                        _stations = temp2;
                    }
                    _stations[_nStations++] = station;
                }
                else
                {
                    // The replacement is built with the copy constructor, so it keeps the old
                    // Station's playings and location ids and the playing history survives a
                    // metadata update.
                    _stations[stationIndex] = new Station(station, stationId,
                        xml.getText(xml.getNode(itemNode, "Frequency")) + " " + xml.getText(xml.getNode(itemNode, "Name")),
                        xml.getText(xml.getNode(itemNode, "DisplayName")),
                        xml.getText(xml.getNode(itemNode, "Description")),
                        xml.getInt(xml.getNode(itemNode, "Streamable")));
                    station = _stations[stationIndex];
                }
                items[iItem] = new StationItem(station);
            }
        }
        genericList.setItems(items);
        genericList.setRefreshStatus(DatedNode.Ready);
        return true;
    }
	
    public boolean processStationsUpdate(XML xml, int stationGroupId)
        // Given a positive stationgroupid, split the stations among the locations.
        // Given a negative stationgroupid, split the stations into the genre in which they belong.
        // Given a stationgroupid of zero, do not associate stations with locations or genres.
    {
        // A response with no stations changes nothing and still counts as success.
        int root = xml.getNode("Response/Stations");
        int n = xml.countNodes(root, "Station");
        if (n <= 0)
            return true;
        // Only the first stations response that has stations sets the welcome text; later Notes
        // are ignored.
        if (_welcomePopupText == null)
            _welcomePopupText = xml.getText(xml.getNode("Response/Note"));
        Location location = null;
        Genre genre = null;
        // The group must already be loaded: an unknown location or genre id returns false before
        // any station is touched.
        if (stationGroupId > 0)
        {
            for (int i=0; i<_nLocations; i++)
            {
                if (_locations[i].id() == stationGroupId)
                {
                    location = _locations[i];
                    i = _nLocations;
                }
            }
            if (location == null)
                return false;
        }
        else if (stationGroupId < 0)
        {
            for (int i=0; i<_nGenres; i++)
            {
                // Genre ids are stored as positive numbers, so genre 7 is requested here as -7.
                if (_genres[i].id() == -stationGroupId)
                {
                    genre = _genres[i];
                    i = _nGenres;
                }
            }
            if (genre == null)
                return false;
        }
			
        // Compute a sort value for each station from its frequency
			
        int[] values = new int[n];
			
        int[] records = new int[n];
        xml.getNodes(root, "Station", n, records);
        // Unless the response says its order is sorted, each station gets a numeric key from its
        // frequency text. Digits are read as one number with the dot ignored, and a frequency
        // without a dot is scaled by 10000. So 101.1 becomes 1011, while 880 becomes 8800000 and
        // sorts after it.
        String order = xml.getAttributeText(root, "order");
        if (order == null || !order.toLowerCase().equals("sorted"))
        {
            for (int i=0; i<n; i++)
            {
                String temp = xml.getText(xml.getNode(records[i], "Frequency"));
                int value = 0;
                int avalue = 0;
                boolean fm = false;
                for (int j=0; j<temp.length(); j++)
                {
                    char c = temp.charAt(j);
                    if (c >= '0' && c <= '9')
                    {
                        value *= 10;
                        value += c - '0';
                    }
                    else if (c == '.')
                    {
                        fm = true;
                    }
                    else if (c >= 'a' && c <= 'z')
                    {
                        avalue *= 26;
                        avalue += c - 'a';
                    }
                    else if (c >= 'A' && c <= 'Z')
                    {
                        avalue *= 26;
                        avalue += c - 'A';
                    }
                }
                if (!fm)
                    value *= 10000;
                // A frequency with no digits is keyed by its letters in base 26, with a or A as 0,
                // then scaled and offset by 1, because 0 marks a taken slot in the selection loop
                // below. Example: AB gives 1, so the key is 10001. A negative letter value, which
                // int wraparound on a long run of letters can produce, is made positive first.
                if (value == 0)
                {
                    if (avalue < 0)
                        avalue = -avalue;
                    value = avalue*10000 + 1; // Keep it nonzero
                }
                values[i] = value;
            }
        }
        else
        {
            // A sorted response keeps its own order, with keys 1, 2, 3 and so on.
            for (int i=0; i<n; i++)
            {
                values[i] = i+1;
            }
        }
			
        // allocStations replaces the group's previous station list and fixes its length at n.
        if (location != null)
        {
            location.allocStations(n);
        }
        else if (genre != null)
        {
            genre.allocStations(n);
        }
        int playableCount = 0;
        // Selection sort over the keys: each pass takes the smallest non-zero key, the lowest
        // index on ties, and sets it to zero. Example: keys 1011, 8800000, 975 are taken at
        // indices 2, 0, 1, so slot i of the group gets the i-th smallest.
        for (int i=0; i<n; i++)
        {
            // Find the next lowest value
            int index = 0;
            for (int j=0; j<n; j++)
            {
                // index starts at 0 and moves off any slot already taken, so it ends on the
                // smallest remaining key.
                if (values[index] == 0 || (values[j] != 0 && values[index] > values[j]))
                    index = j;
            }
            values[index] = 0;
				
            int record = records[index];
            int stationId = xml.getAttributeInt(record, "id");
            Station station = null;
            int stationIndex = -1;
            for (int j=0; j<_nStations; j++)
            {
                if (_stations[j].id() == stationId)
                {
                    station = _stations[j];
                    stationIndex = j;
                    j = _nStations;
                }
            }
            // A new station is appended to _stations; a known one is replaced by a copy that keeps
            // its playings and location ids.
            if (station == null)
            {
                station = new Station(xml.getAttributeInt(record, "id"),
                    xml.getText(xml.getNode(record, "Frequency")) + " " + xml.getText(xml.getNode(record, "Name")),
                    xml.getText(xml.getNode(record, "DisplayName")),
                    xml.getText(xml.getNode(record, "Description")),
                    xml.getInt(xml.getNode(record, "Streamable")));
                if (_nStations == _mStations)
                {
                    _mStations = _mStations > 0 ? _mStations*2 : 16;
                    Station[] temp = new Station[_mStations];
                    for (int j=0; j<_nStations; j++)
                        temp[j] = _stations[j];
                    _stations = temp;
                }
                _stations[_nStations++] = station;
            }
            else
            {
                _stations[stationIndex] = new Station(station, xml.getAttributeInt(record, "id"),
                    xml.getText(xml.getNode(record, "Frequency")) + " " + xml.getText(xml.getNode(record, "Name")),
                    xml.getText(xml.getNode(record, "DisplayName")),
                    xml.getText(xml.getNode(record, "Description")),
                    xml.getInt(xml.getNode(record, "Streamable")));
                station = _stations[stationIndex];
            }
				
            // A positive streamable value counts as playable here; Station(XML) uses -2 when the
            // element is missing.
            if (station.streamable() > 0)
                playableCount++;
            if (location != null)
            {
                location.setStation(i, station);
            }
            else if (genre != null)
            {
                // Stations listed under a genre also get the ids of their locations, which
                // firstLine uses to show the first location's name.
                genre.setStation(i, station);
            	int nl = xml.countNodes(record, "Locations/LocationID");
            	if (nl > 0)
            	{
            		int[] ids = new int[nl];
            		for (int j=0; j<nl; j++)
            			ids[j] = xml.getInt(xml.getNode(record, "Locations/LocationID", j));
            		station.setLocationIds(ids);
            	}
            }
        }
        // The status becomes Ready before the playable list is rebuilt; that list holds the
        // group's stations with a positive streamable value, in sorted order.
        if (location != null)
        {
            location.setStationsStatus(DatedNode.Ready);
            location.allocPlayableStations(playableCount);
            int i=0;
            for (int j=0; j<n; j++)
            {
                Station station = location.getStation(j);
                if (station.streamable() > 0)
                    location.setPlayableStation(i++, station);
            }
        }
        else if (genre != null)
        {
            genre.setStationsStatus(DatedNode.Ready);
            genre.allocPlayableStations(playableCount);
            int i=0;
            for (int j=0; j<n; j++)
            {
                Station station = genre.getStation(j);
                if (station.streamable() > 0)
                    genre.setPlayableStation(i++, station);
            }
        }
			
        return true;
    }
	
    /**
     * For each station in the response that is held locally, this takes the server's refresh time,
     * drops the trailing dummy playing, then walks the station's items oldest first. An unknown
     * detection id creates a Detection, an Item for its aux id if none exists, and a Playing
     * placed by whenPlayed. A newest item that is already known only refreshes the station's
     * latest timestamp. Stations not held locally are skipped.
     */
    public int processLastStationItems(XML xml)
    {
    	boolean needFull = false;
    	
        int nStations = xml.countNodes("Response/Stations/Station");
        if (nStations <= 0)
            return Engine.RESPONSE_IS_ERROR;
        
        for (int i=0; i<nStations; i++)
        {
            int stationNode = xml.getNode("Response/Stations/Station", i);
            int stationId = xml.getAttributeInt(stationNode, "id");
            Station station = station(stationId);
            if (station != null)
            {
                int refreshTime = xml.getInt(xml.getNode(stationNode, "RefreshTime"));
                // RefreshTime arrives in seconds and refreshPlaying compares milliseconds.
                // Example: 30 becomes 30000.
                station.setRefreshTime(refreshTime*1000);
                // Removing the Waiting or RequestSent marker here means refreshPlaying next sees a
                // real detection, or no playing at all if the reply has no items.
                station.removeDummyPlaying();
                int nRecords = xml.countNodes(stationNode, "Items/Item");
                // Must go from the oldest to the newest.
                for (int j=nRecords-1; j>=0; j--)
                {
                    int record = xml.getNode(stationNode, "Items/Item", j);
                    int id = xml.getInt(xml.getNode(record, "DetectionID"));
                    Detection found = null;
                    // A DetectionID of 0 is never looked up, so such an item is always treated as
                    // new.
                    if (id != 0)
                        found = detection(id);
                    // A partial update asks for only two items (see requestPlayingUpdate). If the
                    // older of the two is unknown, detections between it and those already held
                    // may have been skipped. Returning DETECTIONS_WITH_HOLES then asks the caller
                    // for a full reload.
                    if (found == null && j == nRecords-1 && nRecords == 2)
                    	needFull = true; // We may have missed detections if we're getting the most recent and the oldest
                    if (found == null)
                    { // It's a new detection.
                        // The array may grow here even when the eviction below then frees slots.
                        if (_nDetections == _mDetections)
                        {
                            _mDetections = _mDetections > 0 ? _mDetections*2 : 16;
                            Detection[] temp2 = new Detection[_mDetections];
                            for (int k=0; k<_nDetections; k++)
                                temp2[k] = _detections[k];
                            _detections = temp2;
                        }
                        
                        // Once MAX_DETECTIONS are held, unshown old detections are evicted first;
                        // if none qualifies, the new one is still added.
                        if (_nDetections >= MAX_DETECTIONS)
                        {
                            _nDetections -= removeOldestDetections();
                        }
                        
                        // Type text Song or Advertisement maps to SONG or AD; anything else maps
                        // to INFO.
                        int type = itemTypeFromString(xml.getText(xml.getNode(record, "Type")));
                        int auxId = xml.getInt(xml.getNode(record, "AuxID"));
                        
                        // The web-it arrays get one slot per WebIts/WebIt child, plus one more
                        // when a top-level WebItMenuItemText exists, and that entry takes slot 0.
                        // Example: that element plus two WebIt children gives three slots, filled
                        // as 0, 1, 2.
                        int nWebIts = xml.countNodes(record, "WebIts/WebIt");
                        if (nWebIts < 0)
                            nWebIts = 0;
                        
                        int wiNode = xml.getNode(record, "WebItMenuItemText");
                        
                        if (wiNode > 0) 
            				++nWebIts;

                        String[] webItMenuItemTexts = new String[nWebIts];
                        String[] webItMenuItemIcons = new String[nWebIts];
                        String[] webItUrls = new String[nWebIts];
                        String[] webItUrlTypes = new String[nWebIts];
                        
                        int nw = 0;
                        if (wiNode > 0)
            			{
                        	webItMenuItemTexts[nw] = xml.getText(wiNode);
            				webItMenuItemIcons[nw] = xml.getText(xml.getNode(record, "WebItIcon"));
            				webItUrls[nw] = xml.getText(xml.getNode(record, "WebItURL"));
            				webItUrlTypes[nw] = xml.getText(xml.getNode(record, "WebItURLType"));
            				nw++;
            			}
            					
                        // n counts only the WebIt children, since nw already covers the top-level
                        // entry.
                        int n = nWebIts-nw;

            			for (int wi=0; wi<n; wi++)
            			{
            				int wiNode1 = xml.getNode(record, "WebIts/WebIt", wi);
                            webItMenuItemTexts[nw] = xml.getText(xml.getNode(wiNode1, "MenuItemText"));
                            webItMenuItemIcons[nw] = xml.getText(xml.getNode(wiNode1, "Icon"));
                            webItUrls[nw] = xml.getText(xml.getNode(wiNode1, "URL"));
                            webItUrlTypes[nw] = xml.getText(xml.getNode(wiNode1, "URLType"));
            				nw++;
            			}

                        int hearItNode = xml.getNode(record, "HearItURL");
                        
                        int hearItUrlType = 0;
            			// hearItUrlType is 0 when there is no HearItURL element. Otherwise it is
            			// MP3 when the type attribute contains "mpeg", else AAC.
            			if (hearItNode > 0)
            			{
            				String temp = xml.getAttributeText(hearItNode, "type").toLowerCase();
            				if (temp.indexOf("mpeg") >= 0)
            					hearItUrlType = Engine.STREAMTYPE_MP3;
            				else
            					hearItUrlType = Engine.STREAMTYPE_AAC;
            			}

                        int hearItUrlProtocol = 0;
            			// hearItUrlProtocol is 0 when there is no HearItURL element. Otherwise it
            			// is HTTP when the protocol attribute contains "http", else WMSP plus the
            			// "sn" attribute.
            			if (hearItNode > 0)
            			{
            				String temp = xml.getAttributeText(hearItNode, "protocol").toLowerCase();
            				if (temp.indexOf("http") >= 0)
            					hearItUrlProtocol = Engine.STREAMPROTOCOL_HTTP;
            				else
            				{
            					hearItUrlProtocol = Engine.STREAMPROTOCOL_WMSP;
            					int sn = xml.getAttributeInt(hearItNode, "sn");
            					hearItUrlProtocol += sn;
            				}
            			}
                        
                        // The detection's asOf is its creation time, and auxId becomes its itemId,
                        // which links it to an Item of the same type.
                        _detections[_nDetections++] =
                            new Detection(
                            id,
                            type,
                            auxId,
                            xml.getText(xml.getNode(record, "Title")),
                            xml.getText(xml.getNode(record, "Subtitle")),
                            xml.getText(xml.getNode(record, "WhenPlayed")),
                            xml.getText(xml.getNode(record, "GetItMenuItemText")),
                            webItMenuItemTexts,
                            webItMenuItemIcons,
                            webItUrls,
                            webItUrlTypes,
                            xml.getText(xml.getNode(record, "CallItMenuItemText")),
                            xml.getText(xml.getNode(record, "CallItPhoneNum")),
                            xml.getText(xml.getNode(record, "HearItMenuItemText")),
                            xml.getText(hearItNode),
                            xml.getInt(xml.getNode(record, "HearItPlayMode")),
                            xml.getInt(xml.getNode(record, "HearItWAP2Mode")),
                            hearItUrlType,
                            hearItUrlProtocol
                        );
                        // Only a positive aux id links to an Item, and one Item is shared by every
                        // detection with the same type and aux id.
                        if (auxId > 0)
                        {
                            // First check to see if there's already a record with this id in _items[].
                            boolean foundInItems = false;
                            for (int k=0; k<_nItems; k++)
                                if (_items[k] != null && _items[k].type() == type && _items[k].id() == auxId)
                                {
                                    foundInItems = true;
                                    k = _nItems;
                                }
                            if (!foundInItems)
                            {
                                // A null slot left by removeItem is reused before the array is
                                // grown.
                                int hole = -1;
                                for (int k=0; k<_nItems; k++)
                                {
                                    if (_items[k] == null)
                                    {
                                        hole = k;
                                        k = _nItems;
                                    }
                                }
                                if (hole == -1)
                                {
                                    if (_nItems == _mItems)
                                    {
                                        _mItems = _mItems > 0 ? _mItems*2 : 16;
                                        Item[] temp2 = new Item[_mItems];
                                        for (int k=0; k<_nItems; k++)
                                            temp2[k] = _items[k];
                                        _items = temp2;
                                    }
                                    _items[_nItems++] = new Item(type, auxId);
                                }
                                else
                                {
                                    _items[hole] = new Item(type, auxId);
                                }
                            }
                        }
                        // Inserted among the station's playings by whenPlayed; the Detection is
                        // already stored, so updatePlaying can read its time.
                        station.updatePlaying(id);
                    }
                    // When the newest item is already known, the station's last Playing gets a
                    // fresh timestamp, so refreshPlaying waits another refresh period before
                    // asking again.
                    if (found != null && j == 0)
                    {
                        station.updateMostRecentDetectionTime();
                    }
                }
            }
        }
        // ERROR means the response held no stations, DETECTIONS_WITH_HOLES asks for a full reload,
        // and DETECTIONS means done.
        return (needFull ? Engine.RESPONSE_IS_DETECTIONS_WITH_HOLES : Engine.RESPONSE_IS_DETECTIONS);
    }
    
    private int removeOldestDetections()
    {
        // Remove the oldest detections that aren't currently shown from the database and from their
        // stations; returns how many were removed.
        int n = 0;
        // Only slots 4 down to 0, which hold the earliest stored detections, are tried. Going
        // downward keeps lower indices valid while higher ones shift. Example: with 12 held,
        // removing index 3 moves entries 4 to 11 down one, nulls slot 11 and makes n 1; the caller
        // then subtracts n from _nDetections.
        for (int i=4; i>=0; i--)
        {
            // A detection marked shown through reportShown is never evicted.
            if (!(_detections[i].shown()))
            {
                // Nothing is removed unless some station drops the detection from its playings.
                if (removeDetectionFromStations(i))
                {
                    removeItemOfDetection(i);
                    n++;
                    // Remove detection[i] from the list of _detections
                    for (int j=i; j<_nDetections-n; j++)
                        _detections[j] = _detections[j+1];
                    _detections[_nDetections-n] = null;
                }
            }
        }
        return n;
    }
    
    /**
     * Looks only at stations holding at least MAX_DETECTIONS_SHOWN_IN_STATION playings, and
     * removes the detection from the first one found to list it. Returns false when none does, so
     * the detection stays.
     */
    private boolean removeDetectionFromStations(int detectionIndex)
    {
        if (_detections[detectionIndex] == null)
            return false;
        int id = _detections[detectionIndex].id();
        for (int i=0; i<_nStations; i++)
        {
            Station station = _stations[i];
            if (station != null && station.nPlayings() >= MAX_DETECTIONS_SHOWN_IN_STATION)
            {
                for (int j=0; j<station.nPlayings(); j++)
                {
                    if (station.playing(j).id() == id)
                    {
                        station.removeOldDetection(j);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Uses the detection's type and itemId to find its Item. The detection index is passed on so
     * that this detection is not counted as a remaining reference.
     */
    private void removeItemOfDetection(int detectionIndex)
    {
        if (_detections[detectionIndex] == null)
            return;
        removeItem(_detections[detectionIndex].type(), _detections[detectionIndex].itemId(), detectionIndex);
    }
    
    /**
     * Frees the first Item matching type and id by deleting its image file, dropping its bitmap
     * and leaving a null hole, unless another detection still points at it. When nothing matches,
     * nothing happens.
     */
    private void removeItem(int type, int id, int promptedByDetectionIndex)
    {
        for (int i=0; i<_nItems; i++)
        {
            if (_items[i] != null && _items[i].type() == type && _items[i].id() == id)
            {
                // Remove the item _items[] corresponding to the detection that has just been removed, but only if there is
                // no other detection that links to it.
                for (int j=0; j<_nDetections; j++)
                {
                    if (j != promptedByDetectionIndex && _detections[j] != null && _detections[j].type() == type && _detections[j].itemId() == id)
                        return;
                }
                clearItemImageFromPersistentStore(type, id);
                _items[i].freeBitmap();
                _items[i] = null;
                return;
            }
        }
    }

    /**
     * The lines are parsed before the Item lookup; when no Item exists for songId, the lyrics are
     * dropped and false is returned. Each Line keeps its time attribute, which lyricsSyncable
     * checks.
     */
    public boolean processLyrics(XML xml, int songId)
    {
        _lyricsMessage = xml.getText(xml.getNode("Response/Message"));
        int nLines = xml.countNodes("Response/Lines/Line");
        // A negative count from countNodes is treated as no lines.
        if (nLines < 0)
            nLines = 0;
        String[] texts = new String[nLines];
        int[] times = new int[nLines];
        for (int i=0; i<nLines; i++)
        {
            int node = xml.getNode("Response/Lines/Line", i);
            texts[i] = xml.getText(node);
            times[i] = xml.getAttributeInt(node, "time");
        }
        Item item = item(Item.SONG, songId);
        if (item == null)
            return false;
        item.setLyrics(texts, times);
        String note = xml.getText(xml.getNode("Response/Note"));
        item.setLyricsNote(note);
        String adUrl = xml.getText(xml.getNode("Response/AdURL"));
        item.setLyricsAdUrl(adUrl);
        return true;
    }

    /**
     * Song info and artist info are each stored as text plus the type attribute of their node.
     */
    public boolean processSongInfo(XML xml, int songId)
    {
        _infoMessage = xml.getText(xml.getNode("Response/Message"));
        Item item = item(Item.SONG, songId);
        if (item == null)
            return false;
        int node = xml.getNode("Response/SongInfo");
        int artistNode = xml.getNode("Response/ArtistInfo");
        item.setInfo(xml.getText(node), xml.getAttributeInt(node, "type"), xml.getText(artistNode), xml.getAttributeInt(artistNode, "type"));
        return true;
    }

    /**
     * Applies the first Item node of an image response to an Item already held: status and length
     * come from the XML, and the bytes from b starting at offset. Returns false when the response
     * has no item, the aux id is not positive, or no Item of that type and id is held.
     */
    public boolean processImage(XML xml, byte[] b, int offset)
    {
        int nItems = xml.countNodes("Response/Items/Item");
        if (nItems <= 0)
            return false;
        int record = xml.getNode("Response/Items/Item");
        int type = itemTypeFromString(xml.getText(xml.getNode(record, "Type")));
        int id = xml.getInt(xml.getNode(record, "AuxID"));
        if (id <= 0)
            return false;
        Item item = item(type, id);
        if (item == null)
            return false;
        item.setImage(xml.getInt(xml.getNode(record, "ImageStatus")), xml.getInt(xml.getNode(record, "ImageLength")), b, offset);
        // Writes to disk only when the status is 1; otherwise only the in-memory state changes.
        item.saveImageToPersistentStore(b, offset);
        return true;
    }

	/**
	 * Deletes the image file for this type and id; a missing file and any error are ignored.
	 */
	public static void clearItemImageFromPersistentStore(int type, int itemId)
	{
    	try
    	{
    		Utils.context().deleteFile(Database.PERSISTENTSTORE_IMAGEPREFIXFILENAME + Utils.serverCustomizationIdIfNotGeneric() + type + "_" + itemId);
    	}
    	catch (Exception e)
    	{
    		// do nothing
    	}
    }

    /**
     * Compares against itemTypeToString, so the two mappings stay in step.
     */
    private static int itemTypeFromString(String typeString)
    {
        return (
            typeString.equals(Database.itemTypeToString(Database.Item.SONG)) ? Database.Item.SONG :
            typeString.equals(Database.itemTypeToString(Database.Item.AD)) ? Database.Item.AD :
            Database.Item.INFO);
    }
    
    /**
     * The type names used in responses; any value other than SONG or AD maps to Info.
     */
    public static String itemTypeToString(int type)
    {
        return (
            type == Database.Item.SONG ? "Song" :
            type == Database.Item.AD ? "Advertisement" :
            "Info");
    }
    
    /**
     * Data for one detected play, fixed at construction apart from the shown flag. The four web-it
     * arrays are parallel: index k of each describes the same entry.
     */
    static class Detection extends DatedNode
    {
        int _id;
        int _type;
        int _itemId;
        String _title;
        String _subtitle;
        String _whenPlayed;
        String _getItMenuItemText;
        String[] _webItMenuItemTexts;
        String[] _webItMenuItemIcons;
        String[] _webItUrls;
        String[] _webItUrlTypes;
        String _callItMenuItemText;
        String _callItPhoneNum;
        String _hearItMenuItemText;
        String _hearItUrl;
        int _hearItPlayMode;
        int _hearItWAP2Mode;
        int _hearItUrlType;
        int _hearItUrlProtocol;
        
        /**
         * Set through reportShown; while it is true, removeOldestDetections skips this detection.
         */
        boolean _shown;
        
        public Detection(int id, int type, int itemId, String title, String subtitle, String whenPlayed, String getItMenuItemText, 
        		String[] webItMenuItemTexts, String[] webItMenuItemIcons, String[] webItUrls, String[] webItUrlTypes,
        		String callItMenuItemText, String callItPhoneNum, String hearItMenuItemText, 
        		String hearItUrl, int hearItPlayMode, int hearItWAP2Mode, int hearItUrlType, int hearItUrlProtocol)
        {
            super(new Date().getTime());
            _id = id;
            _type = type;
            _itemId = itemId;
            _title = title;
            _subtitle = subtitle;
            _whenPlayed = whenPlayed;
            _getItMenuItemText = getItMenuItemText;
            
            _webItMenuItemTexts = webItMenuItemTexts;
            _webItMenuItemIcons = webItMenuItemIcons;
            _webItUrls = webItUrls;
            _webItUrlTypes = webItUrlTypes;
            
            _callItMenuItemText = callItMenuItemText;
            _callItPhoneNum = callItPhoneNum;
            _hearItMenuItemText = hearItMenuItemText;
            _hearItUrl = hearItUrl;
            _hearItPlayMode = hearItPlayMode;
            _hearItWAP2Mode = hearItWAP2Mode;
            _hearItUrlType = hearItUrlType;
            _hearItUrlProtocol = hearItUrlProtocol;
            _shown = false;
        }
        
        public int id()
        {
            return _id;
        }
        
        public int type()
        {
            return _type;
        }
        
        public int itemId()
        {
            return _itemId;
        }
        
        public String title()
        {
            return _title;
        }
        
        public String subtitle()
        {
            return _subtitle;
        }
        
        public String whenPlayed()
        {
            return _whenPlayed;
        }
        
        public String getItMenuItemText()
        {
            return _getItMenuItemText;
        }
        
        public String[] webItMenuItemTexts()
        {
            return _webItMenuItemTexts;
        }
        
        public String[] webItMenuItemIcons()
        {
            return _webItMenuItemIcons;
        }
        
        public String[] webItUrls()
        {
            return _webItUrls;
        }
        
        public String[] webItUrlTypes()
        {
            return _webItUrlTypes;
        }
        
        public String callItMenuItemText()
        {
            return _callItMenuItemText;
        }
        
        public String callItPhoneNum()
        {
            return _callItPhoneNum;
        }
        
        public String hearItMenuItemText()
        {
            return _hearItMenuItemText;
        }
        
        public String hearItUrl()
        {
            return _hearItUrl;
        }
        
        public int hearItPlayMode()
        {
            return _hearItPlayMode;
        }
        
        public int hearItWAP2Mode()
        {
            return _hearItWAP2Mode;
        }
        
        public int hearItUrlType()
        {
            return _hearItUrlType;
        }
        
        public int hearItUrlProtocol()
        {
            return _hearItUrlProtocol;
        }
        
        public boolean shown()
        {
            return _shown;
        }
        
        public void reportShown(boolean value)
        {
            _shown = value;
        }
    }
    
    /**
     * Row contract for GenericListActivity: match filters by prefix, listrowresource picks the row
     * layout, draw fills the row and onAction handles a tap.
     */
    public interface GenericItem
    {
        boolean match(String prefix);
        int listrowresource();
        void draw(View view, ViewGroup parent);
        void onAction(GenericListActivity parentActivity);
    }
    
    /**
     * Non-static, because onAction records the list in the enclosing Database. _refreshStatus
     * starts OutOfDate, so the first refreshList call posts a request.
     */
    public class GenericList extends DatedNode implements GenericItem
    {
        private String _id;
        private String _text;
        private boolean _findEnabled;
        private boolean _filterable;
        /**
         * Null until processGenericListUpdate sets it, and it may contain null slots for unknown
         * item types.
         */
        private GenericItem[] _items;
        private int _refreshStatus;
        
        public GenericList(String id, String text, boolean findEnabled, boolean filterable)
        {
            super(new Date().getTime());
            _id = id;
            _text = text;
            _findEnabled = findEnabled;
            _filterable = filterable;
            _refreshStatus = DatedNode.OutOfDate;
        }
        
        public String id()
        {
            return _id;
        }
        
        public String text()
        {
            return _text;
        }
        
        public boolean findEnabled()
        {
            return _findEnabled;
        }
        
        public GenericItem[] items()
        {
            return _items;
        }
        
        public void setRefreshStatus(int value)
        {
            _refreshStatus = value;
        }
        
        public void setItems(GenericItem[] items)
        {
            _items = items;
        }
        
        public void forceRefreshList()
        {
            setRefreshStatus(DatedNode.OutOfDate);
        }
        
        /**
         * The first call posts and then returns Waiting; later calls return that until
         * processGenericListUpdate sets Ready.
         */
        public int refreshList(boolean immediate)
        {
            if (_refreshStatus == DatedNode.OutOfDate)
            {
                requestGenericListUpdate(this, immediate);
            }
            return _refreshStatus;
        }

        public String retreivingMessage()
        {
            return Localization.getString("LABEL_RETREIVING_STATIONS"); 
        }

        public String waitingMessage()
        {
            return Localization.getString("LABEL_WAITING_STATIONS"); 
        }

        public String errorMessage()
        {
            return Localization.getString("LABEL_ERROR_STATIONS"); 
        }
        
        // Returns true if any word in the text starts with the specified prefix.
        public boolean match(String prefix)
        {
            // A list not marked filterable always matches, and so does a null prefix.
            if (!_filterable)
                return true;
            if (prefix == null)
                return true;
            if (_text != null)
            {
                for (int i=0; i<_text.length(); i++)
                {
                    // Only positions at the start of the text or right after a space are tried.
                    // Text characters are lowercased but prefix characters are not, so only a
                    // lowercase prefix can match letters. Example: prefix ro matches Classic Rock
                    // at the R of Rock.
                    if (i==0 || _text.charAt(i-1) == ' ')
                    {
                        boolean matches = true;
                        for (int j=0; j<prefix.length(); j++)
                        {
                            // Running past the end means this word and every later one are too
                            // short, so the method returns false at once.
                            if ((i+j) >= _text.length())
                            {
                                return false;
                            }
                            char c = Character.toLowerCase(_text.charAt(i+j));
                            if (c != prefix.charAt(j))
                            {
                                matches = false;
                                j = prefix.length();
                            }
                        }
                        if (matches)
                            return true;
                    }
                }
                return false;
            }
            else
            {
                return false;
            }
        }
        
        public int listrowresource()
        {
            return R.layout.genericlistlistrow;
        }

        public void draw(View view, ViewGroup parent)
        {
            TextView line = (TextView)view.findViewById(R.id.line);
            // The line is limited to the parent's width minus 100 pixels, kept to one line, and
            // ended with an ellipsis when too long.
            line.setMaxWidth(parent.getWidth() - 100);
    		line.setSingleLine();
    		line.setHorizontallyScrolling(false);
            line.setEllipsize(TextUtils.TruncateAt.END);
            line.setText(_text);
        }

        /**
         * Stores this list as the latest search before starting the child activity with its id, so
         * genericList(id()) returns this list even when it cannot be reached from the root.
         */
        public void onAction(GenericListActivity parentActivity)
        {
            Database.this.setAddStationGenericListLatestSearch(this);
            Intent intent = new Intent(parentActivity, GenericListActivity.class);
            intent.putExtra("Id", id());
            parentActivity.startActivityForResult(intent, GenericListActivity.SUBACTIVITY);
        }
    }
    
    /**
     * A song, ad or info entry identified by type and id and shared by every detection with that
     * type and aux id. It holds the decoded image and, for songs, lyrics and info. _imageStatus 1
     * means a bitmap is held; OutOfDate means none is.
     */
    class Item extends DatedNode
    {
        public static final int SONG = 1;
        public static final int AD = 2;
        public static final int INFO = 3;
        
        int _type;
        int _id;
        int _imageStatus;
        int _imageLength;
        Bitmap _bitmap;
        Line[] _lyrics;
        String _lyricsNote;
        String _lyricsAdUrl;
        Info _info;
		Info _artistInfo;
        
        public Item(int type, int id)
        {
            super((new Date()).getTime());
            _type = type;
            _id = id;
            _imageStatus = DatedNode.OutOfDate;
            _imageLength = 0;
            _bitmap = null;
            _lyrics = null;
            _lyricsNote = null;
            _lyricsAdUrl = null;
            _info = null;
            _artistInfo = null;
        }
        
        /**
         * Restores the saved metadata only. getFromPersistentStore loads the image bytes
         * separately, and asOf stays 0.
         */
        public Item(XML xml, int node)
        {
            _type = xml.getAttributeInt(node, "type");
            _id = xml.getAttributeInt(node, "id");
            _imageStatus = xml.getInt(xml.getNode(node, "ImageStatus"));
            _imageLength = xml.getInt(xml.getNode(node, "ImageLength"));
            _bitmap = null;
            _lyrics = null;
            _lyricsNote = null;
            _lyricsAdUrl = null;
            _info = null;
            _artistInfo = null;
        }
        
        /**
         * A null array, or bytes that BitmapFactory cannot decode, leave no image: status
         * OutOfDate and length 0.
         */
        public void setImage(byte[] b)
        {
            if (b != null)
            {
                _imageStatus = 1;
                _imageLength = b.length;
                _bitmap = BitmapFactory.decodeByteArray(b, 0, _imageLength);
                if (_bitmap == null)
                {
                    _imageStatus = DatedNode.OutOfDate;
                    _imageLength = 0;
                }
            }
            else
            {
                _imageStatus = DatedNode.OutOfDate;
                _imageLength = 0;
            }
        }
        
        /**
         * Status and length come from the server. A positive length decodes that many bytes from
         * offset, and a failed decode falls back to OutOfDate. A length of 0 or less clears the
         * bitmap but keeps the given status.
         */
        public void setImage(int imageStatus, int length, byte[] b, int offset)
        {
            _imageStatus = imageStatus;
            _imageLength = length;
            
            if (_imageLength > 0)
            {
                _bitmap = BitmapFactory.decodeByteArray(b, offset, length);
                if (_bitmap == null)
                {
                    _imageStatus = DatedNode.OutOfDate;
                    _imageLength = 0;
                }
            }
            else
            {
                _bitmap = null;
            }
        }
        
        /**
         * Only acts when a bitmap is held, and resets status and length along with it.
         */
        public void freeBitmap()
        {
            if (_bitmap != null)
            {
                _imageStatus = DatedNode.OutOfDate;
                _imageLength = 0;
                _bitmap = null;
            }
        }
        
        public int type()
        {
            return _type;
        }
        
        public int id()
        {
            return _id;
        }
        
        public int imageStatus()
        {
            return _imageStatus;
        }
        
        public int imageLength()
        {
            return _imageLength;
        }
        
        public Bitmap bitmap()
        {
            return _bitmap;
        }
        
        /**
         * The same file name that getFromPersistentStore reads and
         * clearItemImageFromPersistentStore deletes.
         */
        public String imagePath()
        {
            return PERSISTENTSTORE_IMAGEPREFIXFILENAME + Utils.serverCustomizationIdIfNotGeneric() + _type + "_" + _id;
        }
        
        /**
         * times must be at least as long as texts; line i pairs text i with time i.
         */
        public void setLyrics(String[] texts, int[] times)
        {
            _lyrics = new Line[texts.length];
            for (int i=0; i<texts.length; i++)
                _lyrics[i] = new Line(texts[i], times[i]);
        }
        
        public void setLyricsNote(String note)
        {
            _lyricsNote = note;
        }
        
        public void setLyricsAdUrl(String adUrl)
        {
            _lyricsAdUrl = adUrl;
        }
        
        public Line[] lyrics()
        {
            return _lyrics;
        }
        
        public String lyricsNote()
        {
            return _lyricsNote;
        }
        
        public String lyricsAdUrl()
        {
            return _lyricsAdUrl;
        }
        
        public void setInfo(String text, int type, String artistText, int artistType)
        {
            _info = new Info(text, type);
            _artistInfo = new Info(artistText, artistType);
        }
    	
        public Info info()
        {
            return _info;
        }
        
        public Info artistInfo()
        {
            return _artistInfo;
        }
        
        /**
         * True when at least one line has a non-zero time; lyrics whose times are all zero are
         * plain text.
         */
        public boolean lyricsSyncable()
        {
            if (_lyrics == null || _lyrics.length == 0)
                return false;
            for (int i=0; i<_lyrics.length; i++)
                if (_lyrics[i].time() != 0)
                    return true;
            return false;
        }
    	
        class Line
        {
            String _text;
            int _time;
            
            public Line(String text, int time)
            {
                _text = text;
                _time = time;
            }
            
            public String text()
            {
                return _text;
            }
            
            public int time()
            {
                return _time;
            }
        }
    	
        class Info
        {
            String _text;
            int _type;
            
            public Info(String text, int type)
            {
                _text = text;
                _type = type;
            }
            
            public String text()
            {
                return _text;
            }
            
            public int type()
            {
                return _type;
            }
        }
    	
        /**
         * Only when the status is 1, writes the bytes of b from offset to its end into the file
         * named by imagePath; write errors are ignored.
         */
        public void saveImageToPersistentStore(byte[] b, int offset)
        {
            if (_imageStatus == 1)
            {
                try
                {
                    FileOutputStream outStream = Utils.context().openFileOutput(imagePath(), Context.MODE_PRIVATE);
                    outStream.write(b, offset, b.length-offset);
                    outStream.flush();
                    outStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
    /**
     * A radio station plus its playing history. _playings is ordered by whenPlayed, oldest first,
     * and may end with one dummy entry whose negative id records the request state.
     */
    class Station extends DatedNode
    {
        /**
         * One history entry: a detection id or a negative DatedNode status, timestamped at
         * creation or by updateAsOf.
         */
        class Playing extends DatedNode
        {
            int _id;
            
            public Playing(int id)
            {
                super(new Date().getTime());
                _id = id;
            }
            
            public int id()
            {
                return _id;
            }
        }
        
        int _id;
        String _name;
        String _displayName;
        String _description;
        int _streamable;
        int[] _locationIds;
        Playing[] _playings;
        int _mPlayings;
        int _nPlayings;
        /**
         * Replaced by the server's value in processLastStationItems.
         */
        int _refreshTime = STATION_PLAYING_REFRESH_TIME;
        
        /**
         * Starts with an OutOfDate dummy playing, so refreshPlaying asks for this station from
         * scratch.
         */
        public Station(int id, String name, String displayName, String description, int streamable)
        {
            _id = id;
            _name = name;
            _displayName = displayName;
            _description = description;
            _streamable = streamable;
            _locationIds = null;
            _playings = null;
            _mPlayings = 0;
            _nPlayings = 0;
            updatePlaying(DatedNode.OutOfDate);
        }
        
        /**
         * Takes the other station's location ids and its playings array reference with both
         * counts, so the new object carries the same history.
         */
        public Station(Station basedOn, int id, String name, String displayName, String description, int streamable)
        {
            _id = id;
            _name = name;
            _displayName = displayName;
            _description = description;
            _streamable = streamable;

            _locationIds = basedOn._locationIds;
            _playings = basedOn._playings;
            _mPlayings = basedOn._mPlayings;
            _nPlayings = basedOn._nPlayings;
        }

        /**
         * Missing text elements become empty strings, and a missing Streamable element becomes -2.
         * A saved DetectionID starts the history with that id; otherwise it starts with an
         * OutOfDate dummy.
         */
        public Station(XML xml, int stationNode)
        {
            _id = xml.getAttributeInt(stationNode, "id");
            _name = xml.getText(xml.getNode(stationNode, "Name"));
            if (_name == null)
                _name = "";
            _displayName = xml.getText(xml.getNode(stationNode, "DisplayName"));
            if (_displayName == null)
                _displayName = "";
            _description = xml.getText(xml.getNode(stationNode, "Description"));
            if (_description == null)
                _description = "";
            int node = xml.getNode(stationNode, "Streamable");
            if (node <= 0)
                _streamable = -2;
            else
                _streamable = xml.getInt(node);
            _locationIds = null;
            _playings = null;
            _mPlayings = 0;
            _nPlayings = 0;
            int playingId = xml.getInt(xml.getNode(stationNode, "Playing/DetectionID"));
            if (playingId != 0)
                updatePlaying(playingId);
            else
                updatePlaying(DatedNode.OutOfDate);
        }
        
        public int id()
        {
            return _id;
        }
        
        public String name()
        {
            return _name;
        }
        
        /**
         * Falls back to the name when the display name is null or empty.
         */
        public String displayName()
        {
        	return (_displayName != null && _displayName.length() > 0 ? _displayName : _name);
        }
        
        public String description()
        {
            return _description;
        }
        
        public int streamable()
        {
            return _streamable;
        }

        public int[] locationIds()
        {
            return _locationIds;
        }
        
        public Playing playing(int i)
        {
            return _playings[i];
        }
        
        public int nPlayings()
        {
            return _nPlayings;
        }
        
        public int refreshTime()
        {
            return _refreshTime;
        }
        
        public void setLocationIds(int[] locationIds)
        {
        	_locationIds = locationIds;
        }

        public void setRefreshTime(int refreshTime)
        {
            _refreshTime = refreshTime;
        }
        
    	/**
    	 * Counts only real entries by leaving out a trailing dummy with a negative id.
    	 */
    	public int nTruePlayings()
    	{
    		if (_nPlayings > 0 && _playings[_nPlayings-1].id() < 0)
    			return _nPlayings-1;
    		else
    			return _nPlayings;
    	}
        
    	/**
    	 * Drops a trailing OutOfDate, Waiting, RequestSent or Error marker, so updatePlaying never
    	 * stacks two dummies at the end.
    	 */
    	public void removeDummyPlaying()
    	{
    		if (_nPlayings > 0)
    		{
    			switch (_playings[_nPlayings-1].id())
    			{
    				case DatedNode.OutOfDate:
    				case DatedNode.Waiting:
    				case DatedNode.RequestSent:
    				case DatedNode.Error:
    					_nPlayings--;
    					break;
    			}
    		}
    	}

    	/**
    	 * Removes any trailing dummy, grows the array when full (1, 2, 4 and so on), then inserts.
    	 * An id of 0 or less goes at the end. A positive id goes after the newest entry whose
    	 * detection has an earlier whenPlayed string, compared lexically; with no such entry, or
    	 * an unknown detection, it goes first. Example: entries played at 10:01 and 10:05 and a
    	 * new one at 10:03 give index 1.
    	 */
    	public void updatePlaying(int id)
    	{
    		removeDummyPlaying();
    		
            if (_nPlayings == _mPlayings)
            {
                _mPlayings = _mPlayings > 0 ? _mPlayings*2 : 1;
                Playing[] temp = new Playing[_mPlayings];
                for (int i=0; i<_nPlayings; i++)
                    temp[i] = _playings[i];
                _playings = temp;
            }
            int index = 0;
    		if (id > 0)
    		{
    			Detection detection = detection(id);
    			if (detection != null)
    			{
    				String whenPlayed = detection.whenPlayed();
    				for (int i=_nPlayings-1; i>=0; i--)
    				{
    					detection = detection(_playings[i].id());
    					if (detection != null)
    					{
    						String temp = detection.whenPlayed();
    						if (whenPlayed.compareTo(temp) > 0)
    						{
    							index = i+1;
    							i = -1;
    						}
    					}
    				}
    			}
    		}
    		else
    		{
    			index = _nPlayings;
    		}
    		
    		// Shifts from the top down; the growth step above guarantees a free slot at
    		// _nPlayings.
    		for (int i=_nPlayings-1; i>=index; i--)
    		{
    			_playings[i+1] = _playings[i];
    		}
            _playings[index] = new Playing(id);
            _nPlayings++;
        }
        
        public void updateMostRecentDetectionTime()
        {
            if (_nPlayings > 0)
                _playings[_nPlayings-1].updateAsOf();
        }
    	
        /**
         * Shifts later entries down one and clears the last slot; index must be below nPlayings.
         */
        public void removeOldDetection(int index)
        {
    		for (int i=index; i<_nPlayings-1; i++)
    		{
    			_playings[i] = _playings[i+1];
    		}
    		_playings[_nPlayings-1] = null;
    		_nPlayings--;
    	}
    	
        /**
         * Builds the name without its frequency prefix. A non-playable label is added when the
         * user's streaming setting is -1 or streamable is neither 1 nor 2. The first location name
         * is added when location ids are set and that location is known. Example: name 98.5 Rock,
         * streamable 1, streaming allowed and no locations gives Rock.
         */
        public String firstLine()
        {
            String line = name();
            int idx = _name.indexOf(' ');
            if (idx >= 0)
                line = line.substring(idx + 1).trim();
            if (Engine.theEngine().user().streamingAllowed() == -1
                || (streamable() != 1 && streamable() != 2))
            {
                line = line + " " + Localization.getString("LABEL_NON_PLAYABLE");
            }
            
            int[] locationIds = locationIds();
            if (locationIds != null)
            {
                StringBuffer sb = new StringBuffer();
            	if (locationIds.length > 0)
            	{
            	    Location location = Engine.theEngine().database().location(locationIds[0]);
            	    if (location != null)
            	    {
            	        sb.append(", ");
            			sb.append(location.name());
            			line = line + sb.toString();
            	    }
            	}
            }
            
            return line;
        }
        
        /**
         * The trimmed description, or empty when it equals the full name, ignoring case and outer
         * spaces.
         */
        public String secondLine()
        {
            return formattedDescription(description(), name());
        }
        
        private String formattedDescription(String description, String name) {
			return description.trim().equalsIgnoreCase(name.trim()) ? "" : description.trim();
		}

		/**
		 * The text before the first space of the name, which the process methods build as
		 * Frequency, a space, then Name; empty when there is no space.
		 */
		public String frequency()
        {
            String name = name();
            int idx = name.indexOf(' ');
            return idx >= 0 ? name.substring(0, idx).trim() : "";
        }
    }
    
    /**
     * A genre is always created as playable.
     */
    public class Genre extends StationGroup
    {
        public Genre(int id, String name)
        {
            super(id, name, true);
        }
    }
    
    /**
     * Playability comes from the location's playable attribute in the locations response.
     */
    public class Location extends StationGroup
    {
        public Location(int id, String name, boolean playable)
        {
            super(id, name, playable);
        }
    }
    
    /**
     * Common base for locations and genres: an ordered station list, a playable subset of it, and
     * a status that drives refreshStations.
     */
    public class StationGroup extends DatedNode
    {
        int _id;
        String _name;
        boolean _playable;
        /**
         * OutOfDate at first; refreshStations moves it to Waiting and processStationsUpdate to
         * Ready.
         */
        int _stationsStatus;
        Station[] _stations;
        int _nStations;
        Station[] _playableStations;
        int _nPlayableStations;
        
        public StationGroup(int id, String name, boolean playable)
        {
            super(new Date().getTime());
            _id = id;
            _name = name;
            _playable = playable;
            _stationsStatus = DatedNode.OutOfDate;
            _stations = null;
            _nStations = 0;
        }
        
        public int id()
        {
            return _id;
        }
        
        public String name()
        {
            return _name;
        }
        
        public boolean playable()
        {
            return _playable;
        }
        
        public void setStationsStatus(int value)
        {
            _stationsStatus = value;
        }

        public int nStations(boolean playableOnly)
        {
            if (!playableOnly)
                return _nStations;
            else
                return _nPlayableStations;
        }
        
        public Station[] stations(boolean playableOnly)
        {
            if (!playableOnly)
            {
                return _stations;
            }
            else
            {
                return _playableStations;
            }
        }
        
        /**
         * Replaces any earlier list and sets the count to n at once, so slots read as null until
         * setStation fills them.
         */
        public void allocStations(int n)
        {
            _stations = new Station[n];
            _nStations = n;
        }
        
        public void setStation(int i, Station station)
        {
            _stations[i] = station;
        }

        public Station getStation(int i)
        {
            return _stations[i];
        }
        
        public void allocPlayableStations(int n)
        {
            _playableStations = new Station[n];
            _nPlayableStations = n;
        }
        
        public void setPlayableStation(int i, Station station)
        {
            _playableStations[i] = station;
        }

        public Station getPlayableStation(int i)
        {
            return _playableStations[i];
        }
        
        /**
         * Leaves a group that is Processing alone; otherwise the next refreshStations sends a new
         * request.
         */
        public void forceRefreshStations()
        {
            if (_stationsStatus != DatedNode.Processing)
                setStationsStatus(DatedNode.OutOfDate);
        }
        
        public int refreshStations()
        {
            if (_stationsStatus == DatedNode.OutOfDate)
            {
                requestStationsUpdate(this);
            }
            return _stationsStatus;
        }
    }
    
    /**
     * List row for one station, holding the Station object it was built with.
     */
    public class StationItem implements GenericItem
    {
        private Station _station;
        
        public StationItem (Station station)
        {
            _station = station;
        }
        
        /**
         * Same word-prefix test as GenericList.match, applied to the first line, second line and
         * frequency joined by spaces, and without a filterable flag.
         */
        public boolean match(String prefix)
        {
            if (prefix == null)
                return true;
            if (_station != null)
            {
                String text = _station.firstLine() + " " + _station.secondLine()+ " " + _station.frequency();
                for (int i=0; i<text.length(); i++)
                {
                    if (i==0 || text.charAt(i-1) == ' ')
                    {
                        boolean matches = true;
                        for (int j=0; j<prefix.length(); j++)
                        {
                            if ((i+j) >= text.length())
                            {
                                return false;
                            }
                            char c = Character.toLowerCase(text.charAt(i+j));
                            if (c != prefix.charAt(j))
                            {
                                matches = false;
                                j = prefix.length();
                            }
                        }
                        if (matches)
                            return true;
                    }
                }
                return false;
            }
            else
            {
                return false;
            }
        }
        
        public int listrowresource()
        {
            return R.layout.stationlistrow;
        }

        /**
         * Fills line1, line2 and right from firstLine, secondLine and frequency; nothing is drawn
         * for a null station.
         */
        public void draw(View view, ViewGroup parent)
        {
            if (_station != null)
            {
                TextView line1 = (TextView)view.findViewById(R.id.line1);
                line1.setMaxWidth(parent.getWidth() - 100);
				line1.setSingleLine();
				line1.setHorizontallyScrolling(false);
	            line1.setEllipsize(TextUtils.TruncateAt.END);

                TextView line2 = (TextView)view.findViewById(R.id.line2);
                line2.setMaxWidth(parent.getWidth() - 100);
				line2.setSingleLine();
				line2.setHorizontallyScrolling(false);
	            line2.setEllipsize(TextUtils.TruncateAt.END);

                TextView right = (TextView)view.findViewById(R.id.right);
                line1.setText(_station.firstLine());
                line2.setText(_station.secondLine());
                right.setText(_station.frequency());
            }
        }

        /**
         * A tap asks for confirmation before adding a station that is not yet held.
         */
        public void onAction(GenericListActivity parentActivity)
        {
    		tryToAddToMyStations(parentActivity, true);
        }

        /**
         * With confirmFirst, the dialog's Yes button calls back with false, which performs the
         * add, and No just closes it. A station that cannot be selected only shows a short toast.
         */
        private void tryToAddToMyStations(final GenericListActivity fParentActivity, boolean confirmFirst)
        {
    		if (canSelect())
    		{
    			if (confirmFirst)
    			{
    				// Confirm before adding the station
    				new AlertDialog.Builder(fParentActivity)
    		        .setTitle(_station.name())
    		        .setMessage(_station.name() + " - " + Localization.getString("MENU_ADD_TO_STATIONS") + "?")
    		        .setPositiveButton(Localization.getString("BUTTON_YES"), new DialogInterface.OnClickListener()
    	    	    {
    					public void onClick(DialogInterface dialog, int id)
    					{
    						tryToAddToMyStations(fParentActivity, false);
    					}
    					})
    			    .setNegativeButton(Localization.getString("BUTTON_NO"), null)
    		        .show();
    			}
    			else
    			{
            		User user = Engine.theEngine().user();
                    // The id is added before saveXmlToPersistentStore, which writes UserStations
                    // from the user's ids. RESULT_STATIONADDED is set only on this path.
                    user.addStationId(_station.id());
                    user.setCurrentStation(_station);
                    user.saveToPersistentStore();
        			Engine.theEngine().database().saveXmlToPersistentStore(user);
                    fParentActivity.setResult(GenericListActivity.RESULT_STATIONADDED);
        	        // The list closes only after an add; the confirmation and toast paths keep it
        	        // open.
        	        fParentActivity.finish();
    			}
    	    }
    	    else
    	    {
    	    	Toast.makeText(fParentActivity, Localization.getString("LABEL_ALREADY_IN_LIST"), Toast.LENGTH_SHORT).show();
    	    }
        }

    	/**
    	 * False for a null station or for one whose id is already among the user's station ids.
    	 */
    	private boolean canSelect()
    	{
    		if (_station != null)
    		{
    			int id = _station.id();
    	    	User user = Engine.theEngine().user();
    	    	for (int i=0; i<user.nStationIds(); i++)
    	    	{
    	    		if (id == user.stationIds()[i])
    	    			return false;
    	    	}
    	    	return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    }
}
