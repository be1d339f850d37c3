/*
 * Runs the main screen of a radio app: a gallery of recent detections for the user's current
 * station, a play/stop button and a "more" menu. It also turns server responses and
 * streaming-service callbacks into screen updates. onCreate either launches the wizard or calls
 * wizardDone and asks the server for station data. onResume rebuilds the gallery and starts a
 * fixed-rate timer; each tick is relayed through a Handler onto the main thread, polls for new
 * detections and reports cell and location info when due. Several responseArrived cases refill the
 * gallery through setDetections, and the nested adapter keeps one prepared ImageView per
 * detection, reusing the views of unchanged ones. Playback goes through static StreamingService
 * calls, with prerolls shown one by one before the streams are handed back, while a selected ad
 * detection starts a two-phase impression timer that onPause cancels.
 */
package com.bralevio.rc.PKPWR;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for gallery selection and clicks, streaming-service callbacks, button
 * clicks and location updates; the four LocationListener methods at the end are empty.
 */
public class MainActivity extends OurActivity 
implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener,
           StreamingService.Listener, Button.OnClickListener, LocationListener
{
    // Members used in this app:
    private Engine         _engine;
    private Button         _play;
    private Button         _stations;
    private Button         _more;
    /**
     * Id of the station whose detections fill the gallery, or -1 when there is none; sent with the
     * preroll client events and passed to PrerollActivity.
     */
    private int            _currentStationId;
    /**
     * Station id captured just before My Stations opens, or -1 if the current index was out of
     * range; onActivityResult compares it with the id current on return to decide whether the
     * station changed.
     */
    private int            _stationIdBeforeMyStations;
    /**
     * Starts as an empty array in onCreate, and setDetections turns a null argument into an empty
     * array, so the array itself is not null afterwards. Slots can be null when a playing has no
     * detection in the database.
     */
    private Database.Detection[]
                           _detections;
    private DetectionsGallery
                           _detectionsGallery;
    private DetectionsImageAdapter
                           _detectionsImageAdapter;
    private TextView       _title;
    private TextView       _subtitle;
    private TextView       _playedAt;
    /**
     * Rebuilt on each long press of a gallery item and shown as a dialog whose id is _icmCounter.
     */
    private IconContextMenu
                           _icm;
    /**
     * Grows by one per gallery menu. Because Activity caches dialogs by id, a fresh id makes
     * showDialog call onCreateDialog again, so the newly built menu is shown and not a stale one.
     */
    private int            _icmCounter = 0;
    /**
     * Null while the activity is paused; onResume creates it and onPause cancels it.
     */
    private Timer          _timer;
    /**
     * Timer tasks run on the timer's own thread, so they only post a message here; the Handler,
     * created in onCreate on the main thread, runs timerTicked there, where views may be touched.
     */
    private Handler        _timerHandler;
    /**
     * Counts refresh ticks since the last onResume, which resets it to 0.
     */
    private int            _timerCount;
    /**
     * The detection whose gallery menu was built last. It is read later by the menu click listener
     * and by the hear-it TCP-warning result, so it must stay valid until one of those runs.
     */
    private Database.Detection
                           _contextualDetection;
    /**
     * Placeholder cover used for the adapter's empty view and for detections whose item has no
     * bitmap.
     */
    private Bitmap         _emptyBitmap;
    /**
     * False while setDetections swaps the list. The gallery menu, onContextItemSelected and
     * onItemClick all do nothing until it is true again.
     */
    private boolean        _galleryReady = false;

    /**
     * Static link to the most recently active instance, set again in onCreate, onStart, onResume,
     * onConfigurationChanged and onNewIntent; largeScreen reads through it.
     */
    private static MainActivity
                           _theMainActivity = null;

    /**
     * Most-recently-used station ids passed to refreshPlaying. Only the first _nMruStationIds
     * entries are valid, and the capacity is MAX_MRU_STATIONIDS.
     */
    private int            _mruStationIds[];
    private int            _nMruStationIds;

    /**
     * Chosen by updatePlayButton and read by onClick to decide whether a press of the button means
     * play or stop.
     */
    private boolean        _playIsPlay;

    /**
     * The streams, types, protocols, message and play mode are held here between showPrerolls and
     * the moment the last preroll ends, then handed back to the service by
     * showNextPrerollOrStartStreaming.
     */
    private String[]       _streams = null;
    private int[]          _streamTypes = null;
    private int[]          _streamProtocols = null;
    private Engine.Preroll[]
                           _prerolls = null;
    /**
     * Index of the next preroll to show. It is reset to 0 by showPrerolls and moved forward by
     * reportPlayCompleted.
     */
    private int            _prerollNo = 0;
    private String         _streamsMessage;
    private int            _playMode;

    /**
     * The failure info and session start time come from the last streaming alert; onMenuitemHelp
     * adds both to the support page request.
     */
    private String         _lastStreamingFailureInfo;
    private long           _streamingSessionStartTime;
    /**
     * Limits streaming alerts to one dialog per start; each StreamingService.start call site
     * clears it first.
     */
    private boolean        _announcedAlready;

    /**
     * Id of the ad detection whose impression timers are running, or 0 when none is being timed.
     */
    private int            _currentAdId;
    /**
     * True until the first impression of the current ad has been reported; adTimerTicked switches
     * it to the repeating phase.
     */
    private boolean        _adPhase0;
    /**
     * _adTimer1 fires once after the first-phase delay, and _adTimer2 repeats during the second
     * phase. Both post to _adHandler so that adTimerTicked runs on the main thread.
     */
    private Timer          _adTimer1;
    private Timer          _adTimer2;
    private Handler        _adHandler;
    
    /**
     * Milliseconds since the epoch of the last cell-info and location reports. Starting at 0 makes
     * the first eligible tick report at once, because the difference then far exceeds any
     * interval.
     */
    private long           _lastCellInfoReport;
    private long           _lastLocationReport;

    /**
     * Ids of the "more" menu and of the gallery icon menu. Web items take CONTEXTMENUITEM_WEBIT
     * plus their index, and the click listener accepts only the 100 ids starting there.
     */
    private  final static int
                           CONTEXTMENUITEM_STATIONS = 1,
                           CONTEXTMENUITEM_DETAILS = 2,
                           CONTEXTMENUITEM_SOCIAL = 3,
                           CONTEXTMENUITEM_HELP = 4,
                           CONTEXTMENUITEM_ABOUT = 5,
                           CONTEXTMENUITEM_UPGRADE = 6,
                           CONTEXTMENUITEM_LYRICS = 7,
                           CONTEXTMENUITEM_HEARIT = 9,
                           CONTEXTMENUITEM_GETIT = 10,
                           CONTEXTMENUITEM_WEBIT = 5000;  // Extra range starts at 5000
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    private  final static int
                           SUBACTIVITY_MYSTATIONS = 1,
                           SUBACTIVITY_WIZARD = 2;
    private  final static int
                           SUBACTIVITY_STOP = 3,
                           SUBACTIVITY_TCPWARNING_PLAY = 4,
                           SUBACTIVITY_PREROLL = 5,
                           SUBACTIVITY_TCPWARNING_HEARIT = 6;
    /**
     * Period of the detection-refresh timer, in milliseconds.
     */
    private static final int
                           TIMER_RATE = 3000;                // 3 sec
    /**
     * Capacity of _mruStationIds. With 1, the list holds only the current station.
     */
    public static final int
                           MAX_MRU_STATIONIDS = 1;
    /**
     * Reads the flag through the static instance, so it needs an activity to have been created
     * first.
     */
    public static boolean largeScreen() { return _theMainActivity._largeScreen; }

    /**
     * Called when the activity is first created.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Each later step uses the layout, Localization or the Engine, so the order below matters.
        super.onCreate(savedInstanceState);

        _theMainActivity = this;
        
        // _largeScreen and _caption come from OurActivity and pick the large or normal layout and
        // resources throughout this class.
        this.setContentView(_largeScreen ? R.layout.main_large : R.layout.main);
        _caption = (TextView)findViewById(R.id.caption);
        
        // Localization must be ready before any button text is set below.
        Localization.init(this);
        Utils.init(this);
        CookieSyncManager.createInstance(this);

        _mruStationIds = new int[MAX_MRU_STATIONIDS];
        _nMruStationIds = 0;
        
        // Created before the first _engine.user() call further down.
        _engine = new Engine(this);
        // setDetections reads _detections.length, so it must be a non-null empty array before the
        // first refill.
        _detections = new Database.Detection[0];
        _timer = null;
        _timerCount = 0;
        _timerHandler = new Handler() { public void handleMessage(Message msg) { timerTicked(); } };
        _contextualDetection = null;
        // Must be decoded before the adapter is built, because the DetectionsImageAdapter
        // constructor prepares its empty view from this bitmap.
        _emptyBitmap = BitmapFactory.decodeResource(
            getResources(), _largeScreen ? R.drawable.empty_large : R.drawable.empty_cover);
        
        _playedAt = (TextView)findViewById(R.id.playedAt);
        
        _galleryReady = false;
        _detectionsImageAdapter = new DetectionsImageAdapter(this);
        _detectionsGallery = (DetectionsGallery)findViewById(R.id.gallery);
        _detectionsGallery.setAdapter(_detectionsImageAdapter);
        _detectionsGallery.setOnItemSelectedListener(this);
        _detectionsGallery.setHorizontalScrollBarEnabled(false);
        _detectionsGallery.setOnItemClickListener(this);
        // A long press on a gallery item now reaches onCreateContextMenu with an
        // AdapterContextMenuInfo that carries the item's position.
        this.registerForContextMenu(_detectionsGallery);
        
        _title = (TextView)findViewById(R.id.title);
        _subtitle = (TextView)findViewById(R.id.subtitle);
        
        _playIsPlay = true;
        _play = (Button)findViewById(R.id.play);
        _play.setText(Localization.getString("BUTTON_PLAY"));
        _play.setOnClickListener(this);
        
        _stations = (Button)findViewById(R.id.stations);
        _stations.setText(Localization.getString("ANDROID_STATIONS"));
        _stations.setOnClickListener(this);
        // In applet mode the stations button is hidden, and onCreateContextMenu then leaves the
        // Stations entry out of the "more" menu as well.
        if (Utils.isApplet())
            _stations.setVisibility(View.GONE);
        
        _more = (Button)findViewById(R.id.more);
        _more.setText(Localization.getString("ANDROID_MORE"));
        _more.setOnClickListener(this);
        // Registration lets onMenuitemMore open this button's menu with openContextMenu.
        this.registerForContextMenu(_more);
        
        _lastStreamingFailureInfo = null;
        _streamingSessionStartTime = 0;
        _announcedAlready = false;
        
        _currentAdId = 0;
        _adPhase0 = true;
        _adTimer1 = null;
        _adTimer2 = null;
        _adHandler = new Handler() { public void handleMessage(Message msg) { adTimerTicked(); } };
        
        _lastCellInfoReport = 0;
        _lastLocationReport = 0;
        
        // Starts the streaming service and registers this activity so that service callbacks such
        // as updateStreamingStatus and showPrerolls reach it.
        Intent intent = new Intent(this, StreamingService.class);
        this.startService(intent);
        StreamingService.setListener(this);
        
        // The user is incomplete when email, id or guid is null, empty, or the text "null" in any
        // case. wizardDone applies the same test and finishes the activity if it still fails.
        User user = _engine.user();
        if (user.email() == null || user.id() == null || user.guid() == null ||
                user.email().length() == 0 || user.email().equalsIgnoreCase("null") ||
                user.id().length() == 0 || user.id().equalsIgnoreCase("null") ||
                user.guid().length() == 0 || user.guid().equalsIgnoreCase("null"))
        {
            // Show Display wizard
            Intent wizardIntent = new Intent(this, WizardActivity.class);
            // The result arrives in onActivityResult under SUBACTIVITY_WIZARD, which calls
            // wizardDone.
            this.startActivityForResult(wizardIntent, SUBACTIVITY_WIZARD);
        }
        else
        {
            wizardDone();
            
            // Get station info
            if (user.currentStationIndex() >= 0 && user.currentStationIndex() < user.nStationIds()) {
                int stationId = user.stationIds()[user.currentStationIndex()];
                if (stationId > 0)
                    Engine.postToServerGetStation(stationId);
            }
            
            // Check intent
            String action = this.getIntent().getAction();
            if (action != null && action.length() > 0) {
                if (action.equals("Play")) {
                    if (canPlay())
                        this.onMenuitemPlay();
                } else if (action.equals("Stop")) {
                    if (canStop())
                        this.onMenuitemStop();
                }
            }
        }
    }
    
    /**
     * With the activity handling configuration changes itself, this re-applies the visibility of
     * the stations button instead of recreating the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	_theMainActivity = this;
        if (Utils.isApplet())
            // On applet, never show stations button:
            _stations.setVisibility(View.GONE);
        else 
        {
            // Below 600 in device height the button is hidden, and the "more" menu gains a
            // Stations entry in its place, since onCreateContextMenu checks for GONE.
            if (Utils.getDeviceHeight() < 600)
                // On low-resolution screen, hide stations button:
                _stations.setVisibility(View.GONE);
            else
                _stations.setVisibility(View.VISIBLE);
        }
    }
    
    protected void onStart()
    {
    	super.onStart();
    	_theMainActivity = this;
    }
    
    /**
     * Runs after onCreate and after every return to the foreground: it reloads the gallery from
     * the database, forces a major refresh and restarts the timers that onPause stopped.
     */
    protected void onResume() {
        super.onResume();
        
        _theMainActivity = this;
        Utils.setContext(this);
        Localization.init(this);
        // The refill comes first so the gallery shows cached detections at once;
        // updateDetections(true) then asks for fresh ones.
        refillDetectionField(true);
        updateDetections(true);
        // Selecting the shown detection again restarts the ad impression timers onPause stopped.
        if (_detectionsGallery.getSelectedItemPosition() >= 0)
            onItemSelected(_detectionsGallery, null, _detectionsGallery.getSelectedItemPosition(), 0);
        
        // The first tick runs at once (delay 0) and then every TIMER_RATE ms; each TimerTask only
        // posts to _timerHandler.
        _timer = new Timer();
        _timerCount = 0;
        _timer.scheduleAtFixedRate(
                    new TimerTask() {
                            public void run()
                                    { _timerHandler.sendEmptyMessage(0); }
                    }, 
            0, TIMER_RATE);
        
        {
            // Registered again in case another activity took the service listener while this one
            // was paused.
            StreamingService.setListener(this);
            StreamingService.onActivityResume();
        }
        this.updatePlayButton();
    }
    
    /**
     * Handles a new "Play" or "Stop" intent on the running activity in the same way as onCreate.
     */
    protected void onNewIntent(Intent intent) {
        _theMainActivity = this;
        String action = intent.getAction();
        if (action != null && action.length() > 0) {
            if (action.equals("Play")) {
                if (canPlay())
                    this.onMenuitemPlay();
            } else if (action.equals("Stop")) {
                if (canStop())
                    this.onMenuitemStop();
            }
        }
    }
    
    /**
     * Everything started in onResume is stopped here, and the play button is refreshed to match
     * the service's paused state.
     */
    protected void onPause() {
        super.onPause();
        
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        // No ad impressions are reported while the screen is not in front.
        if (_adTimer1 != null) {
            _adTimer1.cancel();
            _adTimer1 = null;
        }
        if (_adTimer2 != null) {
            _adTimer2.cancel();
            _adTimer2 = null;
        }
        // Clearing the ad id makes onResume's reselection treat the same ad as new, so its
        // impression timers start over from the first phase.
        _currentAdId = 0;
        
        StreamingService.onActivityPause();
        
        this.updatePlayButton();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Callback from the streaming service; the play button may change state once the service
     * exists.
     */
    public void reportServiceCreated() {
        updatePlayButton();
    }

    /**
     * Returns null when no prerolls are stored or when the number lies outside 0..length-1.
     */
    public Engine.Preroll preroll(int number) {
        return
            _prerolls == null ? null :
                number >= 0 && number < _prerolls.length ? _prerolls[number] :
                null;
    }
    
    /**
     * Sets the button from service state on the UI thread, so any thread may call it. Play wins
     * when canPlay holds, Stop when only canStop holds, and otherwise a disabled Play button is
     * shown; _playIsPlay records which action a press will take.
     */
    private void updatePlayButton() {
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        if (canPlay()) {
                            _playIsPlay = true;
                            _play.setText(Localization.getString("BUTTON_PLAY"));
                            _play.setBackgroundResource(_largeScreen ? R.drawable.playstates_large : R.drawable.playstates);
                            _play.setEnabled(true);
                        } else if (canStop()) {
                            _playIsPlay = false;
                            _play.setText(Localization.getString("ANDROID_STOP"));
                            _play.setBackgroundResource(_largeScreen ? R.drawable.stopstates_large : R.drawable.stopstates);
                            _play.setEnabled(true);
                        } else {
                            _playIsPlay = true;
                            _play.setText(Localization.getString("BUTTON_PLAY"));
                            _play.setBackgroundResource(_largeScreen ? R.drawable.playstates_large : R.drawable.playstates);
                            _play.setEnabled(false);
                        }
                    }
                }
            );
        
    }
    
    /**
     * Views are matched by identity with equals. The play button's action depends on the
     * _playIsPlay value last set by updatePlayButton.
     */
    public void onClick(View v) 
    {
        if (v.equals(_play)) {
            if (_playIsPlay)
                onMenuitemPlay();
            else
                onMenuitemStop();
        } else if (v.equals(_stations)) {
            onMenuitemStations();
        } else if (v.equals(_more)) {
            onMenuitemMore();
        }
    }
    
    /**
     * Any running stream is stopped first. Nothing starts unless the current index is valid and
     * streamingAllowed is exactly 1. Off WiFi, a WiFi-only user gets a toast and no stream.
     * Otherwise the TCP warning opens unless it was dismissed for good, and streaming then resumes
     * in onActivityResult under SUBACTIVITY_TCPWARNING_PLAY.
     */
    private void onMenuitemPlay() {
        
        // User has pressed Play (while not playing)
        
        StreamingService.stop();
        
        User user = _engine.user();
        if (user.currentStationIndex() >= 0 && user.currentStationIndex() < user.nStationIds()) {
            int stationId = user.stationIds()[user.currentStationIndex()];
            Database.Station station = _engine.database().station(stationId);
            // The server's streaming message is shown whether or not streaming is then allowed.
            String message = _engine.user().streamingMessage();
            if (message != null && message.length() > 0) {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            if (_engine.user().streamingAllowed() != 1) {
                updatePlayButton();
                return;
            }
            if (!Utils.areWeWifi())
            {
                if (user.streamingWiFiOnly() == 1) {
                    Toast.makeText(this, Localization.getString("ANDROID_WIFI_ONLY"), Toast.LENGTH_LONG).show();
                    updatePlayButton();
                    return;
                }
                if (!user.dontShowTCPStreamingWarning()) {
                    Intent intent = new Intent(this, TcpWarningActivity.class);
                    this.startActivityForResult(intent, SUBACTIVITY_TCPWARNING_PLAY);
                    updatePlayButton();   // Entering async status
                    return;
                }
            }
            
            // Cleared so that the first failure alert of this new session is shown.
            _announcedAlready = false;
            StreamingService.start(stationId, station.name(), station.description());
        }
        updatePlayButton();
    }
    
    /**
     * Stops the stream through the service and then brings the button back to Play or disabled.
     */
    private void onMenuitemStop()
    {
        StreamingService.stop();
        
        updatePlayButton();
    }
    
    /**
     * Records the current station before opening My Stations so that the return can be compared
     * against it.
     */
    private void onMenuitemStations() {
        User user = _engine.user();
        if (user.currentStationIndex() >= 0 && user.currentStationIndex() < user.nStationIds()) {
            _stationIdBeforeMyStations = user.stationIds()[user.currentStationIndex()];
        } else {
            _stationIdBeforeMyStations = -1;
        }
        Intent intent = new Intent(this, MyStationsActivity.class);
        this.startActivityForResult(intent, SUBACTIVITY_MYSTATIONS);
    }
    
    /**
     * Opens the menu built for _more in onCreateContextMenu, the same menu a long press would
     * show.
     */
    private void onMenuitemMore() {
        this.openContextMenu(_more);
    }
    
    /**
     * Every sub-activity result lands here, keyed by its request code.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (requestCode == SUBACTIVITY_MYSTATIONS) {
            
            // Returned from My Stations.
            
            User user = _engine.user();
            // A current index out of range counts as a change too, so the widget data and gallery
            // are reset even when the list became empty.
            if (user.currentStationIndex() < 0 || user.currentStationIndex() >= user.nStationIds() ||
                _stationIdBeforeMyStations != user.stationIds()[user.currentStationIndex()]) {
                
                // The user has changed the current station (probably)
                
                // Send station data to widgets etc.:
                Database.Station station = null;
                if (user.currentStationIndex() >= 0 && user.currentStationIndex() < user.nStationIds())
                    station = _engine.database().station(user.stationIds()[user.currentStationIndex()]);
                // The widget store gets the new station, possibly null, and whether
                // streamingAllowed is anything other than -1.
                Utils.saveDataForWidgetToPersistentStore(station, user.streamingAllowed() != -1);
                
                // Resample station data:
                if (user.currentStationIndex() >= 0 && user.currentStationIndex() < user.nStationIds())
                    Engine.postToServerGetStation(user.stationIds()[user.currentStationIndex()]);
                // The old station's stream is stopped and the gallery emptied. The empty but
                // non-null list makes setDetections show the "retrieving playlist" text until new
                // detections arrive.
                StreamingService.stop();
                setDetections(new Database.Detection[0]);
                
                // Playback restarts at once only if the user chose automatic play and the new
                // station can be played.
                if (canPlay() && user.playAutomatically())
                    onMenuitemPlay();
            }
            
        } else if (requestCode == SUBACTIVITY_WIZARD) {
            
            // Returned from wizard
            
            StreamingService.setUserDetails();
            
            // wizardDone finishes the activity if the wizard returned without a complete user.
            wizardDone();
            
            // A non-empty welcome text from the database is shown once, right after the wizard.
            String message = _engine.database().welcomePopupText();
            if (message != null && message.length() > 0) {
                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .show();
            }
        } else if (requestCode == SUBACTIVITY_STOP) {
            
            // Returned from StatusActivity.
            // Just close.
            System.exit(-1);

        } else if (requestCode == SUBACTIVITY_PREROLL) {
            // Any result other than RESULT_OK, a back press included, stops the stream that
            // carries the preroll.
            if (resultCode != RESULT_OK)
                // User must have cancelled the preroll
                this.onMenuitemStop();
        } else if (requestCode == SUBACTIVITY_TCPWARNING_PLAY) {
            // Only RESULT_OK starts the stream; on any other result the button update at the end
            // leaves playback off.
            if (resultCode == RESULT_OK) {
                // User accepted
                User user = _engine.user();
                if (user.currentStationIndex() >= 0 && user.currentStationIndex() < user.nStationIds()) {
                    int stationId = user.stationIds()[user.currentStationIndex()];
                    Database.Station station = _engine.database().station(stationId);
                    _announcedAlready = false;
                    StreamingService.start(stationId, station.name(), station.description());
                }
            }
        } else if (requestCode == SUBACTIVITY_TCPWARNING_HEARIT) {
            // Repeats the checks of onMenuitemHearit, because the detection or the station may
            // have changed while the warning was shown.
            if (resultCode == RESULT_OK) {
                // User accepted
                
                if (_contextualDetection == null || _contextualDetection.hearItUrl() == null)
                    return;
                if (_engine.user().nStationIds() <= 0)
                    return;
                
                Database.Station station = _engine.database().station(_engine.user().stationIds()[_engine.user().currentStationIndex()]);
                if (station == null)
                    return;
                StreamingService.start(
                        station.id(), 
                        _contextualDetection.itemId(), 
                        _contextualDetection.hearItUrl(), 
                        _contextualDetection.hearItUrlType(), 
                        _contextualDetection.hearItUrlProtocol(), 
                        _contextualDetection.title(), 
                        _contextualDetection.subtitle(), 
                        _contextualDetection.hearItPlayMode());
            }
        }
        // Reached by every branch except the process exit and the early returns of the hear-it
        // branch.
        this.updatePlayButton();
    }
    
    private void onMenuitemDetails() {
        Intent intent = new Intent(this, MyDetailsActivity.class);
        this.startActivity(intent);
    }
    
    /**
     * The social message is shown first in any case. The item appears in the menu whenever
     * socialAllowed is not -1, but the page opens only when it is exactly 1; with 0 a tap shows
     * only the message.
     */
    private void onMenuitemSocial() {
        String message = _engine.user().socialMessage();
        if (message != null && message.length() > 0) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        if (_engine.user().socialAllowed() != 1) {
            return;
        }
        String url = _engine.user().socialUrl();
        // With URL type 1 the app's own parameters are appended to the address before it opens.
        if (_engine.user().socialUrlType() == 1)
            url = Utils.appendParmsToUrl(url);
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("Caption", this.getResources().getString(R.string.app_description));
        intent.putExtra("Url", url);
        this.startActivity(intent);
    }
    
    /**
     * Opens the support page with the user's id, guid, locale and customization id. After a
     * streaming failure it also sends the time since the session began and the raw failure info.
     */
    private void onMenuitemHelp() {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra("Caption", this.getResources().getString(R.string.app_description));
        String url;
        if (_lastStreamingFailureInfo == null) {
            url = "http://www.radio-support.example/drsupport.aspx?id=" + _engine.user().id() + "&guid=" + _engine.user().guid() +
                          "&localeid=" + Localization.getCurrentLocaleID() +
                          "&customid=" + Utils.serverCustomizationId();
        } else {
            // sf_ago is the time in milliseconds since the session start, or 0 when no start time
            // was recorded; a session that began 10,000 ms ago gives sf_ago=10000.
            long ago = 0;
            if (_streamingSessionStartTime > 0) {
                Date now = new Date();
                ago = now.getTime() - _streamingSessionStartTime;
            }
            url = "http://www.radio-support.example/drsupport.aspx?id=" + _engine.user().id() + "&guid=" + _engine.user().guid() +
                          "&sf_ago=" + new Long(ago).toString() + _lastStreamingFailureInfo +
                          "&localeid=" + Localization.getCurrentLocaleID() +
                          "&customid=" + Utils.serverCustomizationId();
        }
        intent.putExtra("Url", url);
        this.startActivity(intent);
    }
    
    private void onMenuitemAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        this.startActivity(intent);
    }
    
    private void onMenuitemUpgrade() {
        Intent intent = new Intent(this, CheckForUpgradeActivity.class);
        this.startActivity(intent);
    }
        
    /**
     * Service callback that may come from a background thread. The view is looked up here, its
     * text is set on the UI thread, and the button is then brought up to date.
     */
    public void updateStreamingStatus(String text) {
        final TextView tv = (TextView)findViewById(R.id.streamingStatus);
        final String ftext = text;
        runOnUiThread(new Runnable() { public void run() { tv.setText(ftext); } });
        updatePlayButton();
    }
    
    /**
     * Does nothing when no prerolls are pending, so an ordinary stream ending is ignored.
     * Otherwise it tells PrerollActivity, moves to the next preroll and reports the OK end event,
     * all on the UI thread, and then continues the sequence.
     */
    public void reportPlayCompleted() {
        if (_prerolls != null && _prerollNo < _prerolls.length)
            runOnUiThread(
                new Runnable() {
                    public void run() {
                        PrerollActivity.reportEndOfPlay();
                        _prerollNo++;
                        StreamingService.fireAndForgetReportClientEvent(
                                "PreRollStreamingEnds_OK", 
                                _currentStationId, 
                                Streamer.formatForPosting(null));
                        showNextPrerollOrStartStreaming();
                    }
                }
            );
    }
    
    /**
     * The failure info and start time are stored on every call so that Help uses the latest ones,
     * but the dialog appears only once until a new start clears _announcedAlready.
     */
    public void announceStreamingAlert(String text, String lastFailureInfo, long sessionStartTime) {
        _lastStreamingFailureInfo = lastFailureInfo;
        _streamingSessionStartTime = sessionStartTime;
        if (!_announcedAlready) {
            _announcedAlready = true;
            final String ftext = text;
            final MainActivity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                    .setMessage(ftext)
                    .show();
                }
            });
        }
    }
    
    /**
     * Called with the streams found for a station. They are held until all prerolls have played
     * and then returned to the service through showNextPrerollOrStartStreaming. The prerolls array
     * must not be null, since its length is read right away.
     */
    public void showPrerolls(String[] streams, int[] streamTypes, int[] streamProtocols, String streamsMessage, Engine.Preroll[] prerolls, int playMode) {
        _streams = streams;
        _streamTypes = streamTypes;
        _streamProtocols = streamProtocols;
        _streamsMessage = streamsMessage;
        _prerolls = prerolls;
        _prerollNo = 0;
        _playMode = playMode;
        
        runOnUiThread(
                new Runnable() {
                    public void run() {
                        showNextPrerollOrStartStreaming();
                    }
                }
            );
        
    }
    
    /**
     * Shows preroll _prerollNo if one is left, and otherwise clears the prerolls and hands the
     * stored streams back to the service. For two prerolls: index 0 plays, reportPlayCompleted
     * moves to 1, then to 2, which equals the length, so the streams are reported.
     */
    private void showNextPrerollOrStartStreaming() {
        if (_prerollNo < _prerolls.length) {
            // The preroll screen and its audio start only while the service is stoppable, that is
            // while a session is active; otherwise neither the preroll nor the streams are
            // started.
            if (StreamingService.canStop()) {
                Intent intent = new Intent(this, PrerollActivity.class);
                intent.putExtra("Number", _prerollNo);
                intent.putExtra("Station", _currentStationId);
                this.startActivityForResult(intent, SUBACTIVITY_PREROLL);
                StreamingService.fireAndForgetReportClientEvent("PreRollStreamingBegins", _currentStationId, Streamer.formatForPosting(null));
                StreamingService.playPreroll(_prerolls[_prerollNo]._audioUrl, _prerolls[_prerollNo]._audioUrlType, _prerolls[_prerollNo]._audioUrlProtocol, _playMode);
            }
        } else {
            _prerolls = null;
            _prerollNo = 0;
            StreamingService.reportStreamsAfterPrerolls(_streams, _streamTypes, _streamProtocols, _streamsMessage, _playMode);
        }
    }
    
    /**
     * The station at the current index decides, and a missing station means not playable. Because
     * && binds tighter than ||, streamable 2 qualifies regardless of streamingAllowed, while
     * streamable 1 also needs streamingAllowed other than -1. The service must then agree.
     */
    private boolean canPlay() {
        Database.Station station = _engine.database().station(_engine.user().stationIds()[_engine.user().currentStationIndex()]);
        if (station == null)
            return false;
        boolean playable =
            _engine.user().streamingAllowed() != -1 &&    // Global control not suspended
            station.streamable() == 1 ||
            station.streamable() == 2;                    // Station streamable
        if (!playable)
            return false;
     	return StreamingService.canPlay();
    }
    
    private boolean canStop() {
        	return StreamingService.canStop();
    }
    
    /**
     * Builds two kinds of menu. For _more it adds standard items handled in onContextItemSelected.
     * For a gallery item it builds an IconContextMenu that is shown as a dialog and handled by its
     * own listener, and only once the gallery is ready.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == _more) {
            // The Stations entry appears only when the stations button is hidden and the app is
            // not an applet, so the action stays reachable.
            if (!Utils.isApplet() && _stations.getVisibility() == View.GONE)
                menu.add(0, CONTEXTMENUITEM_STATIONS, 0, Localization.getString("ANDROID_STATIONS"));
            menu.add(0, CONTEXTMENUITEM_DETAILS, 0, Localization.getString("LABEL_MY_DETAILS"));
            // The social item appears unless socialAllowed is -1; onMenuitemSocial then decides
            // whether it opens a page.
            if (_engine.user().socialAllowed() != -1)
                menu.add(0, CONTEXTMENUITEM_SOCIAL, 0, _engine.user().socialMenuItemText());
            menu.add(0, CONTEXTMENUITEM_UPGRADE, 0, Localization.getString("MENU_CHECK_FOR_UPGRADE"));
            menu.add(0, CONTEXTMENUITEM_HELP, 0, Localization.getString("MENU_HELP"));
            menu.add(0, CONTEXTMENUITEM_ABOUT, 0, Localization.getString("MENU_ABOUT"));
        } else if (_galleryReady) {
            try
            {
                // Any exception while building, such as a menu info of another type or a missing
                // icon name, is swallowed below, and no menu is shown.
                int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
                if (_detections != null && position >= 0 && position < _detections.length)
                {
                    _contextualDetection = _detections[position];
                    if (_contextualDetection != null)
                    {
                        _icmCounter++;
                        _icm = new IconContextMenu(this, _icmCounter);
                        Resources res = this.getResources();
                        boolean anything = false;
                        
                        // Texts and icons are parallel arrays read at the same index. Items with
                        // empty text are skipped, but the index still sets the id, so the third
                        // text always gets id 5002.
                        int nW = _contextualDetection.webItMenuItemTexts().length;
                        for (int i = 0; i < nW; i++)
                        {
                            String webItMenuItemText = _contextualDetection.webItMenuItemTexts()[i];
                            String webItMenuItemIcon = _contextualDetection.webItMenuItemIcons()[i];
                            
                            if (webItMenuItemText != null && webItMenuItemText.length() > 0)
                            {
                                _icm.addItem(
                                        res,
                                        webItMenuItemText,
                                        getIconId(webItMenuItemIcon),
                                        i + CONTEXTMENUITEM_WEBIT);
                                anything = true;
                            }
                        }
                        
                        // Lyrics are offered only for songs; the other items depend on texts sent
                        // with the detection.
                        if (_contextualDetection.type() == Database.Item.SONG)
                        {
                            _icm.addItem(res, Localization.getString("MENU_LYRICS"), getIconId("menu_info"), CONTEXTMENUITEM_LYRICS);
                            anything = true;
                        }
                        
                        if (_contextualDetection.hearItMenuItemText() != null && 
                                _contextualDetection.hearItMenuItemText().length() > 0)
                        {
                            _icm.addItem(res, _contextualDetection.hearItMenuItemText(), getIconId("menu_hear"), CONTEXTMENUITEM_HEARIT);
                            anything = true;
                        }
                        
                        if (_contextualDetection.getItMenuItemText() != null && _contextualDetection.getItMenuItemText().length() > 0)
                        {
                            _icm.addItem(res, _contextualDetection.getItMenuItemText(), getIconId("menu_getsong"), CONTEXTMENUITEM_GETIT);
                            anything = true;
                        }
                        
                        // With no item added, no dialog opens at all.
                        if (anything)
                        {
                            _icm.setOnClickListener(
                                    new IconContextMenu.IconContextMenuOnClickListener() {
                                        public void onClick(int menuId) {
                                            // Reads the field when the click happens, which is the
                                            // detection this menu was built for unless another
                                            // menu was built since.
                                            if (_contextualDetection != null) {
                                                switch (menuId) {
                                                case CONTEXTMENUITEM_LYRICS:
                                                    onMenuitemLyrics(_contextualDetection);
                                                    break;
                                                case CONTEXTMENUITEM_HEARIT:
                                                    onMenuitemHearit(_contextualDetection);
                                                    break;
                                                case CONTEXTMENUITEM_GETIT:
                                                    onMenuitemGetit(_contextualDetection);
                                                    break;
                                                default:
                                                    // Id 5003, for example, opens web item 3. Ids from
                                                    // 5100 upward fall outside the range and do nothing.
                                                    if (menuId >= CONTEXTMENUITEM_WEBIT && menuId < CONTEXTMENUITEM_WEBIT + 100)
                                                        onMenuitemWebit(menuId - CONTEXTMENUITEM_WEBIT, _contextualDetection);
                                                }
                                            }
                                        }
                                    }
                            );
                            
                            // Because the counter is new, onCreateDialog builds this dialog from
                            // the current _icm.
                            showDialog(_icmCounter);
                        }
                    }
                }
            } catch (Exception exc) {}
        }
    }

    /**
     * Matches by substring and tests the names in a fixed order, so the first name found wins; a
     * name containing none gives -1. A large screen picks the large variant of the drawable.
     */
    private int getIconId(String iconName) 
    {
        return iconName.indexOf("menu_facebook") >= 0 ? (_largeScreen ? R.drawable.menu_facebook_large : R.drawable.menu_facebook) :
               iconName.indexOf("menu_getsong") >= 0 ? (_largeScreen ? R.drawable.menu_getsong_large : R.drawable.menu_getsong) :
               iconName.indexOf("menu_hear") >= 0 ? (_largeScreen ? R.drawable.menu_hear_large : R.drawable.menu_hear) :
               iconName.indexOf("menu_info") >= 0 ? (_largeScreen ? R.drawable.menu_info_large : R.drawable.menu_info) :
               iconName.indexOf("menu_mail") >= 0 ? (_largeScreen ? R.drawable.menu_mail_large : R.drawable.menu_mail) :
               iconName.indexOf("menu_twitter") >= 0 ? (_largeScreen ? R.drawable.menu_twitter_large : R.drawable.menu_twitter) :
               iconName.indexOf("menu_youtube") >= 0 ? (_largeScreen ? R.drawable.menu_youtube_large : R.drawable.menu_youtube) :
               -1;
    }
    
    /**
     * Only the id of the latest gallery menu builds an icon menu; any other id goes to the default
     * handling.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == _icmCounter)
            return _icm.createMenu();
        else 
            return super.onCreateDialog(id);
    }
        
    /**
     * Handles items of the _more menu. Gallery items never arrive here because the icon menu has
     * its own listener. While the gallery is being swapped, and for unknown ids, the call returns
     * true without acting.
     */
    public boolean onContextItemSelected(MenuItem item) {
        if (!_galleryReady)
            return true;
        try {
            int id = item.getItemId();
            switch (id)
            {
                case CONTEXTMENUITEM_STATIONS:
                    onMenuitemStations();
                    break;
                case CONTEXTMENUITEM_DETAILS:
                    onMenuitemDetails();
                    break;
                case CONTEXTMENUITEM_SOCIAL:
                    onMenuitemSocial();
                    break;
                case CONTEXTMENUITEM_UPGRADE:
                    onMenuitemUpgrade();
                    break;
                case CONTEXTMENUITEM_HELP:
                    onMenuitemHelp();
                    break;
                case CONTEXTMENUITEM_ABOUT:
                    onMenuitemAbout();
                    break;
                default:
                    return true;
            }
            // After a known item has been handled, the default handling decides the return value.
            return super.onContextItemSelected(item);
        } catch (Exception exc) {}
        return true;
    }
    
    /**
     * Missing lyrics must be fetched, so being offline stops here with a message. Missing song
     * info is fetched only when online. LyricsActivity opens even while the requests are pending;
     * their answers reach it through the RESPONSE_IS_LYRICS and RESPONSE_IS_SONGINFO cases of
     * responseArrived.
     */
    private void onMenuitemLyrics(Database.Detection detection) {
        if (detection != null) {
            Database.Item item = Engine.theEngine().database().item(Database.Item.SONG, detection.itemId());
            if (item != null) {
                if (item.lyrics() == null) {
                    if (!Utils.areWeOnline()) {
                        Utils.displayOfflineMessage(this);
                        return;
                    }
                    Engine.postToServerGetLyrics(detection.itemId());
                }
                if (item.info() == null && Utils.areWeOnline()) {
                    Engine.postToServerGetSongInfo(detection.itemId());
                }
                Intent intent = new Intent(this, LyricsActivity.class);
                intent.putExtra("DetectionId", detection.id());
                this.startActivity(intent);
            }
        }
    }
    
    /**
     * Opens a detection's web link by index. An index past the URL arrays throws inside the try
     * and is ignored.
     */
    private void onMenuitemWebit(int which, Database.Detection detection)
    {
        if (detection != null)
        {
            if (!Utils.areWeOnline()) {
                Utils.displayOfflineMessage(this);
                return;
            }
            
            // Opening a link counts as an impression of the ad being timed. The pending
            // first-phase timer is cancelled and a tick runs now: in phase 0 it reports at once
            // and starts the repeating phase, and in phase 1 it reports one more impression when
            // the repeat interval is positive.
            if (_currentAdId > 0){
                if (_adTimer1 != null) {
                    try { _adTimer1.cancel(); } catch (Exception exc) {}
                    _adTimer1 = null;
                }
                adTimerTicked();
            }
            
            try {
                Intent intent = new Intent(this, BrowserActivity.class);
                String webItUrl = detection.webItUrls()[which];
                // Only the type string "1" gets the app's parameters appended.
                if(detection.webItUrlTypes()[which] != null && detection.webItUrlTypes()[which].equals("1"))
                    webItUrl = Utils.appendParmsToUrl(webItUrl);
                intent.putExtra("Url", webItUrl);
                this.startActivity(intent);
            } catch (Exception exc) {}
        }
    }
    
    /**
     * Plays the detection's own audio. The current stream is stopped first, and each failed check
     * refreshes the button before returning, so the button never stays in a state the service no
     * longer has.
     */
    private void onMenuitemHearit(Database.Detection detection) {
        StreamingService.stop();
        
        if (!Utils.areWeOnline()) {
            Utils.displayOfflineMessage(this);
            updatePlayButton();
            return;
        }
        if (detection == null) {
            updatePlayButton();
            return;
        }
        if (_engine.user().nStationIds() <= 0) {
            updatePlayButton();
            return;
        }
        
        Database.Station station = _engine.database().station(_engine.user().stationIds()[_engine.user().currentStationIndex()]);
        if (station == null) {
            updatePlayButton();
            return;
        }
        
        // Off WiFi, the TCP warning comes first unless the user dismissed it for good; playback
        // then resumes in onActivityResult under SUBACTIVITY_TCPWARNING_HEARIT using
        // _contextualDetection.
        if (!Utils.areWeWifi() && !_engine.user().dontShowTCPStreamingWarning()) {
            Intent intent = new Intent(this, TcpWarningActivity.class);
            this.startActivityForResult(intent, SUBACTIVITY_TCPWARNING_HEARIT);
            updatePlayButton();   // Entering async status
            return;
        }
        
        StreamingService.start(
                station.id(), 
                detection.itemId(), 
                detection.hearItUrl(),
                detection.hearItUrlType(),
                detection.hearItUrlProtocol(),
                detection.title(), 
                detection.subtitle(),
                detection.hearItPlayMode());
        updatePlayButton();
    }
    
    /**
     * Sends a buy request for the detection with the station id as a string, the item id and
     * whether the item is a song. The toast then names the email address the details go to.
     */
    private void onMenuitemGetit(Database.Detection detection) {
        if (!Utils.areWeOnline()) {
            Utils.displayOfflineMessage(this);
            return;
        }
        
        if (detection == null)
            return;
        if (_engine.user().nStationIds() <= 0)
            return;
        Database.Station station = _engine.database().station(_engine.user().stationIds()[_engine.user().currentStationIndex()]);
        if (station == null)
            return;

        Engine.postToServerBuyRequest(new Integer(station.id()).toString(), detection.itemId(), detection.type() == Database.Item.SONG);
        Toast.makeText(this, Localization.getString("ANDROID_SEND_DETAILS") + " " + _engine.user().email(), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs after the wizard or at start with a stored user. An incomplete user closes the
     * activity; a complete one triggers the status and client-feature requests, whose answers come
     * back through responseArrived.
     */
    private void wizardDone() {
        
        // Wizard has just ended, or we have already started with
        // a valid user section.
        
        User user = _engine.user();
        if (user.email() == null || user.id() == null || user.guid() == null ||
                user.email().length() == 0 || user.email().equalsIgnoreCase("null") ||
                user.id().length() == 0 || user.id().equalsIgnoreCase("null") ||
                user.guid().length() == 0 || user.guid().equalsIgnoreCase("null")) {
            this.finish();
        } else {
            Engine.postToServerGetStatus(false, false);
            Engine.postToServerGetClientFeatures(true);
        }
    }
    
    /**
     * Asks the database to refresh playings for the MRU stations, which is only the current one
     * with a capacity of 1. true forces a major update, as after resuming or after gaps in the
     * detections.
     */
    private void updateDetections(boolean forceMajorUpdate) {
        _engine.database().refreshPlaying(_mruStationIds, _nMruStationIds, forceMajorUpdate);
    }
    
    /**
     * With no stations, setDetections(null) shows nothing at all, since getCount returns 0. An
     * unknown station passes an empty array instead, which shows the "retrieving playlist" text.
     */
    private void refillDetectionField(boolean forceRefresh) {

    	// Fill detections of current station

        if (_engine.user().nStationIds() == 0) {
            _currentStationId = -1;
            _caption.setText(Localization.getString("ANDROID_NO_STATIONS"));
            _title.setText("");
            _subtitle.setText("");
            _playedAt.setText("");
            setDetections(null);
        } else {
            Database.Station station = _engine.database().station(_engine.user().stationIds()[_engine.user().currentStationIndex()]);
            if (station != null) {
                _currentStationId = station.id();
                _caption.setText(station.displayName());
                int id = station.id();
                boolean present = false;
                // An id that is already listed moves to the front, and the entries before it each
                // shift back one slot.
                for (int n = 0; n < _nMruStationIds; n++) {
                    if (_mruStationIds[n] == id) {
                        for (int m = n-1; m>=0; m--)
                            _mruStationIds[m+1] = _mruStationIds[m];
                        _mruStationIds[0] = id;
                        present = true;
                    }
                }
                // A new id takes slot 0 and the count grows, capped at MAX_MRU_STATIONIDS.
                if (!present) {
                    for (int n = -1; n>=0; n--)
                        _mruStationIds[n+1] = _mruStationIds[n];
                    _mruStationIds[0] = station.id();
                    _nMruStationIds++;
                    if (_nMruStationIds > MAX_MRU_STATIONIDS)
                        _nMruStationIds = MAX_MRU_STATIONIDS;
                }
                // Takes the newest nn playings, from index nDetections-nn up to nDetections-1.
                // With 12 playings and a cap of 10, indices 2 to 11 are shown.
                int nDetections = station.nTruePlayings();
                if (nDetections > 0) {
                    int nn = nDetections; 
                    if (nn > Database.MAX_DETECTIONS_SHOWN_IN_STATION)
                        nn = Database.MAX_DETECTIONS_SHOWN_IN_STATION;
                    Database.Detection[] list = new Database.Detection[nn];
                    for (int n=0; n<nn; n++) {
                        // A playing without a detection in the database leaves a null slot;
                        // getBitmap and refreshTitles accept null.
                        Database.Detection detection = _engine.database().detection(station.playing(n + nDetections-nn).id());
                        list[n] = detection;
                    }
                    setDetections(list);
                } else {
                    setDetections(new Database.Detection[0]);
                }
           } else {
                _currentStationId = -1;
                _caption.setText(Localization.getString("ANDROID_NO_STATIONS"));
                _title.setText("");
                _subtitle.setText("");
                _playedAt.setText("");
                setDetections(new Database.Detection[0]);
            }
        }
    }

    /**
     * Replaces the gallery's detections while keeping the selection, and sends only changed images
     * to the adapter. If the old list was empty or its last item was selected, the selection
     * sticks to the newest item: with 5 old items and position 4 selected, the last item of the
     * new list is selected.
     */
    private void setDetections(Database.Detection[] detections) {

    	// _detections holds the current set of detections.
        // Also save information on which detection is presently selected.
        _galleryReady = false;
        boolean fixedToRight = _detections.length == 0;   // Start sliding automatically
        int selectedPosition = _detectionsGallery.getSelectedItemPosition();
        if (! fixedToRight) {
            if (selectedPosition == _detections.length-1)
                fixedToRight = true;
        }
        // The old selection is remembered by object, so it can be found again at a new position.
        Database.Detection selectedDetection = (selectedPosition >= 0 && selectedPosition < _detections.length) ? _detections[selectedPosition] : null;
        // All old detections are marked as not shown and the new ones as shown afterwards, so a
        // detection present in both lists ends up marked shown.
        for (int n = 0; n < _detections.length; n++) {
            if (_detections[n] != null)
                _detections[n].reportShown(false);
        }

    	// A null list means nothing is to be shown at all.
        boolean showNothingIfEmpty = false;
        if (detections == null) {
            showNothingIfEmpty = true;
            detections = new Database.Detection[0];
        }
        
    	// newOnes holds, for each detection, true iff the corresponding one is not a copy
        boolean[] newOnes = new boolean[detections.length];
        // Lists of equal length are compared slot by slot by identity, and a different length
        // marks every slot new. mergeImages depends on this: it reuses the previous view at index
        // n only for null images, and null images arise when the old and new lists have the same
        // length, or for a detection not in the database.
        if (detections.length != _detections.length) {
            for (int n = 0; n < detections.length; n++)
                newOnes[n] = true;
        } else {
            for (int n = 0; n < detections.length; n++) {
                Database.Detection oldOne = _detections[n];
                Database.Detection newOne = detections[n];
                if (oldOne == null || newOne == null) {
                    // newOne is a copy only if both of them are null:
                    newOnes[n] = (oldOne != newOne);
                } else if (oldOne != newOne) {
                    newOnes[n] = true;
                } else {
                    // A slot holding the same object counts as a copy unless its item now has a
                    // bitmap. An id of 0 or less, or an item missing from the database, leaves the
                    // default false, so the old view is kept.
                    int type = oldOne.type();
                    int id = oldOne.itemId();
		            if (id > 0) {
		                Database.Item item = _engine.database().item(type, id);
		                if (item != null) {
		                    if (item.bitmap() == null) {
                                newOnes[n] = false;
		                    } else {
    		                    // Bitmap exists now, so the image must be reloaded:
		                        newOnes[n] = true;
		                    }
		                }
                    }
                }
            }
        }

        // Make list of new bitmaps (images which are <em>not</em> copies)        
        Bitmap[] images = new Bitmap[detections.length];
        
        for (int n = 0; n < detections.length; n++) {
            if (detections[n] != null)
                detections[n].reportShown(true);
            // A null image tells mergeImages to keep the old view at that index.
            if (newOnes[n]) {
                images[n] = getBitmap(detections[n]);
            } else {
                images[n] = null;
            }
        }
        
        // Merged before _detections changes, so the adapter's images match the new list by the
        // time the selection below triggers redraws.
        _detectionsImageAdapter.mergeImages(images, showNothingIfEmpty);
        _detections = detections;
        
        // Select a new detection
        
        if (fixedToRight || detections.length == 0) {
            // For an empty list this sets position -1, which selects nothing.
            _detectionsGallery.setSelection(detections.length -1);
            if (detections.length > 0) {
                refreshTitles(detections[detections.length-1]);
            }
        } else {
            if (selectedDetection != null)
            {
                // If the old selection is gone, the last item is selected; if it moved from
                // position 3 to 2, the selection follows it.
                selectedPosition = detections.length - 1;   // default to the last one
                for (int n = 0; n < detections.length; n++) { 
                    if (detections[n] == selectedDetection) {
                        selectedPosition = n;
                        n = detections.length;   // break;
                    }
                }
                _detectionsGallery.setSelection(selectedPosition);
                refreshTitles(detections[selectedPosition]);
            } else {
                // No item was selected before, so the titles are cleared rather than filled from
                // an arbitrary item.
                _title.setText("");
                _subtitle.setText("");
                _playedAt.setText("");
            }
        }

        _detectionsImageAdapter.notifyDataSetChanged();
        
        // An empty list that is not the "show nothing" case is still loading, so the titles say
        // the playlist is being retrieved.
        if (detections.length == 0 && ! showNothingIfEmpty) {
            _title.setText(Localization.getString("LABEL_RETREIVING_PLAYLIST"));
            _subtitle.setText("");
            _playedAt.setText("");
        }
        
        // From here on the menu and click handlers that check _galleryReady may act.
        _galleryReady = true;
    }
    
    /**
     * Returns null for a null detection, the item's bitmap when it exists, and the empty cover
     * otherwise, including when a lookup fails.
     */
    private Bitmap getBitmap(Database.Detection detection) {
        Bitmap bitmap = null;
        if (detection != null) {
            try
            {
                int type = detection.type();
                int id = detection.itemId();
                if (id > 0) {
                    Database.Item item = _engine.database().item(type, id);
                    if (item != null && item.bitmap() != null) {
                        return item.bitmap();
                    }
                }
            } catch (Exception exc) {
                // Failure -- fall back to the empty image
            }
            bitmap = _emptyBitmap;
        }
        return bitmap;
    }
    
    /**
     * Runs when the gallery selection changes, and again from onResume. Besides refreshing the
     * titles it manages ad impressions. A newly selected ad, with clientAdImpressionStatus 1 and a
     * positive first timer, reports after that many seconds; with 5 the report comes after 5000
     * ms. Selecting the same ad again leaves its running timers alone.
     */
    public void onItemSelected(AdapterView parent, android.view.View view, int position, long id) {
        if (_detections == null)
            return;
        if (_detections.length <= position)
            return;
        
        Database.Detection newDetection = _detections[position];
        refreshTitles(newDetection);
        
        // Non-ad and null detections stop all ad timing and clear the ad id.
        if (newDetection != null && newDetection.type() == Database.Item.AD) {
            int newAdId = newDetection.itemId();
            if (_currentAdId != newAdId) {
                _currentAdId = newAdId;
                _adPhase0 = true;
                if (_adTimer1 != null) {
                    try { _adTimer1.cancel(); } catch (Exception exc) {}
                    _adTimer1 = null;
                }
                if (_adTimer2 != null) {
                    try { _adTimer2.cancel(); } catch (Exception exc) {}
                    _adTimer2 = null;
                }
                if (_currentAdId > 0 && 
                    _engine.user().clientAdImpressionStatus() == 1) 
                {
                    int phase0length = _engine.user().clientAdImpressionTimer1();
                    if (phase0length > 0) {
                        _adTimer1 = new Timer();
                        _adTimer1.schedule(
                                new TimerTask() {
                                    public void run()
                                            { _adHandler.sendEmptyMessage(0); }
                                },
                            phase0length * 1000);
                    }
                }
            }
        } else {
            _currentAdId = 0;
            _adPhase0 = true;
            if (_adTimer1 != null) {
                try { _adTimer1.cancel(); } catch (Exception exc) {}
                _adTimer1 = null;
            }
            if (_adTimer2 != null) {
                try { _adTimer2.cancel(); } catch (Exception exc) {}
                _adTimer2 = null;
            }
        }

        // Redrawing moves the selected background to the new position in getView.
        _detectionsImageAdapter.notifyDataSetChanged();
    }
    
    /**
     * Fills the three text fields from a detection, or clears them for null.
     */
    private void refreshTitles(Database.Detection detection) {
        if (detection == null) {
            _title.setText("");
            _subtitle.setText("");
            _playedAt.setText("");
        } else {
            // A song leaves _playedAt as it was. Ads show their subtitle as the title.
            if (detection.type() == Database.Item.SONG) {
                _title.setText(detection.title());
                _subtitle.setText(detection.subtitle());
            } else if (detection.type() == Database.Item.AD) {
                _title.setText(detection.subtitle());
                _subtitle.setText(Localization.getString("LABEL_ADVERTISEMENT"));
                _playedAt.setText("");
            } else {
                _title.setText(detection.title());
                _subtitle.setText(detection.subtitle());
                _playedAt.setText("");
            }
        }
    }
    
    /**
     * With nothing selected, all three text fields are cleared.
     */
    public void onNothingSelected(AdapterView view) {
        _title.setText("");
        _subtitle.setText("");
        _playedAt.setText("");
    }
    
    /**
     * Holds one prepared ImageView per detection image and hands these views to the gallery, so
     * unchanged detections keep their views across refreshes.
     */
    private class DetectionsImageAdapter extends BaseAdapter {

        private Context _context;
        private Bitmap[] _images;
        private ImageView[] _imageViews;
        private ImageView _emptyView;
        private boolean _showNothingIfEmpty;
        /**
         * Starts in density-independent units and is turned into pixels in the constructor: at
         * density 2.0, 170 becomes 340 pixels.
         */
        private int _size = _largeScreen ? 300 : 170;
        
        public DetectionsImageAdapter(Context context) {
            // Make _size device independent:
            _size = (int)(_size * context.getResources().getDisplayMetrics().density);
            _context = context;
            _images = new Bitmap[0];
            _imageViews = new ImageView[0];
            // Reads the outer _emptyBitmap, which onCreate decodes before building this adapter.
            _emptyView = prepareView(_emptyBitmap, _size);
            // Starting true makes getCount 0 until the first merge.
            _showNothingIfEmpty = true;
        }
        
        /**
         * A null entry keeps the view at its index, or gets an empty view past the old length (a
         * detection not in the database).
         */
        public void mergeImages(Bitmap[] r_images, boolean r_showNothingIfEmpty) {
            // Note: a Bitmap can be null.
            //       Null indicates "keep preexisting painting"
            Bitmap[] images = new Bitmap[r_images.length];
            ImageView[] imageViews = new ImageView[r_images.length];
            for (int n=0; n<r_images.length; n++) {
                // Old length 3 with new input [null, b, null, null]: slots 0 and 2 keep their old
                // bitmap and view, slot 1 gets a new view for b, and slot 3 lies past the old
                // length and gets a new view holding a null bitmap.
                if (r_images[n] != null || n >= _images.length) {
                    images[n] = r_images[n];
                    imageViews[n] = prepareView(images[n], _size);
                } else {
                    images[n] = _images[n];
                    imageViews[n] = _imageViews[n];
                }
            }
            _images = images;
            _imageViews = imageViews;
            _showNothingIfEmpty = r_showNothingIfEmpty;
        }
        
        private ImageView prepareView(Bitmap image, int size) {
            ImageView imageView = new ImageView(_context);
            imageView.setImageBitmap(image);
            // 4 pixels of horizontal padding separate neighbouring covers.
            imageView.setPadding(4, 0, 4, 0);
            imageView.setLayoutParams(new Gallery.LayoutParams(size, size));
            return imageView;
        }
        
        public int getCount() {
            // When there are no images, the adapter contains one placeholder item,
            // unless nothing is to be shown at all
            return _images.length > 0 ? _images.length : _showNothingIfEmpty ? 0 : 1;
        }

        /**
         * The position itself serves as item and id, which onItemClick relies on when it compares
         * the id with the selected position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored; the prepared views are returned instead
            View view;
            // With no images, every position gets the shared empty view.
            if (_images.length == 0) {

                view = _emptyView;   // We only have one view 

            } else {

                // The selected cover gets the highlight background, and every other cover has its
                // background cleared, because views are reused across selections.
                if (position == _detectionsGallery.getSelectedItemPosition()) {
                    _imageViews[position].setBackgroundResource(R.drawable.selected_background);
                } else {
                    _imageViews[position].setBackgroundResource(0);
                }
                
                view = _imageViews[position];
            }
            return view;
        }
    }
    
    /**
     * Runs on the main thread through _timerHandler once per TIMER_RATE while the activity is
     * resumed, with a normal (not forced) refresh.
     */
    private void timerTicked() {
        _timerCount++;
        updateDetections(false);
        reportCellInfoAndLocationIfNeeded();
    }
    
    /**
     * In phase 0 it reports the first impression, cancels the one-shot timer and starts a
     * repeating timer at clientAdImpressionTimer2 seconds. In the later phase every tick reports
     * again. With a second timer of 30, impressions follow every 30,000 ms until the selection
     * changes or onPause.
     */
    private void adTimerTicked() {
        int phase1length = _engine.user().clientAdImpressionTimer2();
        if (_adPhase0) {
            Engine.postToServerReportClientAdImpression(_currentAdId);
            _adPhase0 = false;
            if (_adTimer1 != null) {
                try { _adTimer1.cancel(); } catch (Exception exc) {}
                _adTimer1 = null;
            }
            if (phase1length > 0) {
                _adTimer2 = new Timer();
                _adTimer2.scheduleAtFixedRate(
                        new TimerTask() {
                                public void run()
                                        { _adHandler.sendEmptyMessage(0); }
                        }, 
                    phase1length * 1000, phase1length * 1000);
            }
        } else {
            if (phase1length > 0)
                Engine.postToServerReportClientAdImpression(_currentAdId);
        }
    }
    
    /**
     * Dispatches a server response by its processing result. Results about detections refresh this
     * screen, and the rest are passed on to the static report methods of the screens waiting for
     * them.
     */
    public void responseArrived(int processingResult) {
        switch (processingResult) {
        // DETECTIONS_WITH_HOLES refreshes the field, requests missing images and forces a major
        // detection update. DETECTIONS skips the forced update, and IMAGE only refreshes.
        case Engine.RESPONSE_IS_DETECTIONS_WITH_HOLES:
            refillDetectionField(false);
            getImages();
            updateDetections(true);
            break;
        case Engine.RESPONSE_IS_DETECTIONS:
            refillDetectionField(false);
            getImages();
            break;
        case Engine.RESPONSE_IS_IMAGE:
            refillDetectionField(false);
            // No image update here
            break;
        case Engine.RESPONSE_IS_LYRICS:
            LyricsActivity.reportLyrics(_engine.database().lyricsMessage());
            break;
        case Engine.RESPONSE_IS_SONGINFO:
            LyricsActivity.reportSongInfo(_engine.database().infoMessage());
            break;
        case Engine.RESPONSE_IS_STATIONS:
            WizardActivity.reportStations();
            // Reported whether or not the stations screen is open.
            StationsActivity.reportStations();    // in any case - maybe it is open and waiting
            break;
        case Engine.RESPONSE_IS_STATION:
            WizardActivity.reportStations();
            StationsActivity.reportStations();    // in any case - maybe it is open and waiting
            break;
        case Engine.RESPONSE_IS_GENRES:
            StationGroupsActivity.reportGenres();
            break;
        case Engine.RESPONSE_IS_LOCATIONS:
            StationGroupsActivity.reportLocations();
            break;
        case Engine.RESPONSE_IS_STREAMS:
            // Streams go to the service together with the prerolls and play mode; the no-streams
            // case passes only the message and the play mode.
            StreamingService.reportStreams(_engine.streams(), _engine.streamTypes(), _engine.streamProtocols(), _engine.streamsMessage(), _engine.prerolls(), _engine.playMode());
            break;
        case Engine.RESPONSE_IS_NOSTREAMS:
            StreamingService.reportStreams(null, null, null, _engine.streamsMessage(), null, _engine.playMode());
            break;
        case Engine.RESPONSE_IS_CLIENTID:
            WizardActivity.reportClientId();
            MyDetailsActivity.reportClientId();
            break;
        case Engine.RESPONSE_IS_STATUS_OK:
            CheckForUpgradeActivity.reportStatus(processingResult);
            break;
        case Engine.RESPONSE_IS_STATUS_STOP:
            CheckForUpgradeActivity.reportStatus(processingResult);
            Intent intent = new Intent(this, StatusActivity.class);
            // The result comes back under SUBACTIVITY_STOP, which ends the process.
            this.startActivityForResult(intent, SUBACTIVITY_STOP);   // The user can only stop the application
            break;
        case Engine.RESPONSE_IS_STATUS_INFO: {
            CheckForUpgradeActivity.reportStatus(processingResult);
            Intent intent2 = new Intent(this, StatusActivity.class);
            this.startActivity(intent2);
            } break;
        case Engine.RESPONSE_IS_NO_REGISTRATION:
            WizardActivity.reportNoRegistration();
            break;
        case Engine.RESPONSE_IS_GENERICLIST:
            GenericListActivity.reportGenericList();
            break;
        }
    }
    
    public void commErrorResponseArrived(String status, boolean verbose) {
    }
    
    /**
     * Requests out-of-date cover images, current station first. Playing 0 goes first, then playing
     * 1, then the rest from newest to oldest, marked in taken so that none is requested twice;
     * with 4 playings the order is 0, 1, 3, 2. Every other station's playings follow, newest
     * first. Nothing happens when the current index is negative.
     */
    private void getImages() {
        
        if (_engine.user().currentStationIndex() >= 0) {

            Database.Station station = _engine.database().station(_engine.user().stationIds()[_engine.user().currentStationIndex()]);
            int id;
            if (station != null) {
                int nDetections = station.nTruePlayings();
                int cartoonIndex = 0;
                // With cartoonIndex fixed at 0, the block runs whenever the station has at least
                // one playing, and the branch for the neighbour before it never runs.
                if (cartoonIndex >= 0 && cartoonIndex < nDetections) {
                    boolean[] taken = new boolean[nDetections];
                    for (int m=0; m<nDetections; m++)
                        taken[m] = false;
                    taken[cartoonIndex] = true;
                    Database.Detection detection = _engine.database().detection(station.playing(cartoonIndex).id());
                    if (detection != null) {
                        int type = detection.type();
                        id = detection.itemId();
                        if (id > 0) {
                            Database.Item item = _engine.database().item(type, id);
                            // Only items whose image status is OutOfDate are requested, so items
                            // already loaded or pending are skipped.
                            if (item != null && item.imageStatus() == Database.DatedNode.OutOfDate)
                                Engine.postToServerGetItemImage(_largeScreen, type, id);
                        }
                    }
                    if (cartoonIndex > 0) {
                        taken[cartoonIndex - 1] = true;
                        detection = _engine.database().detection(station.playing(cartoonIndex - 1).id());
                        if (detection != null) {
                            int type = detection.type();
                            id = detection.itemId();
                            if (id > 0) {
                                Database.Item item = _engine.database().item(type, id);
                                if (item != null && item.imageStatus() == Database.DatedNode.OutOfDate)
                                    Engine.postToServerGetItemImage(_largeScreen, type, id);
                            }
                        }
                    }
                    if (cartoonIndex < nDetections-1) {
                        taken[cartoonIndex + 1] = true;
                        detection = _engine.database().detection(station.playing(cartoonIndex + 1).id());
                        if (detection != null) {
                            int type = detection.type();
                            id = detection.itemId();
                            if (id > 0) {
                                Database.Item item = _engine.database().item(type, id);
                                if (item != null && item.imageStatus() == Database.DatedNode.OutOfDate)
                                    Engine.postToServerGetItemImage(_largeScreen, type, id);
                            }
                        }
                    }
                    for (int n = nDetections-1; n >= 0; n--) {
                        if (!taken[n]) {
                            detection = _engine.database().detection(station.playing(n).id());
                            if (detection != null) {
                                int type = detection.type();
                                id = detection.itemId();
                                if (id > 0) {
                                    Database.Item item = _engine.database().item(type, id);
                                    if (item != null && item.imageStatus() == Database.DatedNode.OutOfDate)
                                        Engine.postToServerGetItemImage(_largeScreen, type, id);
                                }
                            }
                        }
                    }
                }
            }
            // The other stations' covers are fetched too, so switching stations can show images
            // without waiting.
            for (int m=0; m<_engine.user().nStationIds(); m++) {
                if (m != _engine.user().currentStationIndex()) {
                    station = _engine.database().station(_engine.user().stationIds()[m]);
                    if (station != null) {
	                    for (int n = station.nTruePlayings()-1; n >= 0; n--) {
	                        Database.Detection detection = _engine.database().detection(station.playing(n).id());
	                        if (detection != null) {
	                            int type = detection.type();
	                            id = detection.itemId();
	                            if (id > 0) {
	                                Database.Item item = _engine.database().item(type, id);
	                                if (item != null && item.imageStatus() == Database.DatedNode.OutOfDate)
	                                    Engine.postToServerGetItemImage(_largeScreen, type, id);
	                            }
	                        }
	                    }
                    }
                }
            }
        }
    }
    
    /**
     * Runs on every timer tick and reports only when the user requires it, the interval is
     * positive and enough time has passed. The interval is compared with a difference of getTime
     * values, so it counts in milliseconds: with 60000, reports come at most once a minute.
     */
    private void reportCellInfoAndLocationIfNeeded()
    {
        User user = _engine.user();
        if (user != null) {
            long time = new Date().getTime();
            if (user.cellInfoRequired() == 1 && user.cellInfoInterval() > 0 && time - _lastCellInfoReport >= user.cellInfoInterval())
            {
                Mapping.reportCellInfo(this);
                _lastCellInfoReport = time;
            }
            if (user.locationRequired() == 1 && user.locationInterval() > 0 && time - _lastLocationReport >= user.locationInterval())
            {
                Mapping.reportLocation(this);
                _lastLocationReport = time;
            }
        }
    }

    /**
     * Location updates are not used here; Mapping.reportLocation supplies location on its own
     * schedule.
     */
    public void onLocationChanged(Location arg0) {
    }

    public void onProviderDisabled(String arg0) {
    }

    public void onProviderEnabled(String arg0) {
    }

    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
    }

    /**
     * The first tap on a cover only selects it, through onItemSelected; a tap on the cover that is
     * already selected opens its menu through the gallery's context menu.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only react once the gallery has been filled, and only on the selected item.
        try
        {
            // getItemId returns the position, so id is the position. Only a click on the item
            // that is already selected opens its menu.
            if (_galleryReady && view != null && id == _detectionsGallery.getSelectedItemPosition()) {
                // Open the item's menu:
                this.openContextMenu(view);
            }
        }
        catch (Exception exc) {}
    }
}
