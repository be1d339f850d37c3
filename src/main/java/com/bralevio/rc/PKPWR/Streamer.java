/*
 * Runs one audio streaming session at a time, using an integer state (0 ready, 1 waiting for URLs,
 * 2 playing, 3 paused) that the public entry points check before acting. A station start asks the
 * server for URLs and arms a timeout; the answer arrives through reportStreams or the preroll
 * calls, and play() hands the first URL to a LauncherThread. That thread starts a play thread,
 * which drains a shared circular buffer of PCM into an AudioTrack, and a reader thread, which
 * downloads over HTTP or MMS-over-HTTP, decodes through Native and fills that buffer. The threads
 * coordinate only through the volatile fields: _stopped asks every thread to quit, and closing
 * _cbbOut marks the end of the stream. A failure moves on to the next URL only if some audio has
 * already played; otherwise it ends the session and raises an alert.
 */
package com.bralevio.rc.PKPWR;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bralevio.rc.lib.Native;
import com.Ostermiller.util.CircularByteBuffer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

// This is where the streaming-related events happen.
//
class Streamer
{
	/**
	 * Milliseconds (40 s) allowed for the URL request to be answered, or for the first decode to
	 * succeed, before handleTimeout runs.
	 */
	private final static int TIMEOUT = 40000;
	
	/**
	 * Supplies system services and sends the broadcasts used to stop other music playback and to
	 * update the widget.
	 */
	private StreamingService	_owner;
	/**
	 * Registered in the constructor and unregistered in onServiceDestroy; pauses and resumes
	 * playback around phone calls.
	 */
	private CallListener		_callListener;
	/**
	 * At most one timer is pending: every schedule cancels the previous one, and reportPrerolls,
	 * onPrepared and onOurError cancel it and set it to null.
	 */
	private Timer				_timeoutTimer;
	/**
	 * The timer fires on its own thread and only posts a message here, so timeoutHappened runs on
	 * the thread that built this Streamer.
	 */
	private Handler				_timeoutHandler;
	
	/**
	 * Parallel to _types and _protocols and indexed by _currentUrlIndex; the three arrays are
	 * always replaced together.
	 */
	private String[]	_urls;
	private int			_currentUrlIndex;
	private int[]		_types;
	private int[]		_protocols;
	/**
	 * The value 101 makes stereo sources play as mono, through channelconfig and toMono.
	 */
	private int			_playMode;

	private int			_state;			// 0: READY; 1: WAITING_FOR_STREAMS; 2: PLAYING; 3: PAUSED.
	/**
	 * Positive for a station; the song start stores it negated, so "_stationId > 0" tells a
	 * station from a song and reports use the absolute value.
	 */
	private int			_stationId;
	private int			_songId;
	private boolean		_stopDisplayingStatus;
	/**
	 * Epoch milliseconds when the session began; zero means no session is open, so stop reports
	 * StreamingEnds only once.
	 */
	private long		_sessionStartTime;
	private String		_lastStatus = "";
	/**
	 * Query-string fragment from formatFailureInfo, sent along with each alert; reset to null at
	 * each start.
	 */
	private String		_lastFailureInfo;
	/**
	 * Counts errors that were skipped by moving to the next URL; stop and pause add it to their
	 * report only when it is above zero.
	 */
	private int			_nNonFatals;
	
	/**
	 * Created and acquired at start and released and nulled by stop; pause keeps both locks held.
	 */
	PowerManager.WakeLock	_wakeLock;
	WifiManager.WifiLock	_wifiLock;
	
	
	// accessed also by threads...
	volatile CircularByteBuffer	_cbb = null;
	/**
	 * Reader threads write decoded PCM into _cbbOut and the play thread reads it from _cbbIn; all
	 * three are created in the IncrementalPlayThread constructor.
	 */
	volatile InputStream		_cbbIn = null;
	volatile OutputStream		_cbbOut = null;
	volatile AudioTrack			_audioTrack = null;
	/**
	 * True while a reader thread runs; it keeps a second reader from starting and makes
	 * LauncherThread wait.
	 */
	volatile boolean			_reading = false;
	/**
	 * AudioTrack minimum buffer size; the play thread idles until it is positive and then reads
	 * chunks of this many bytes.
	 */
	volatile int				_mbs = 0;
	/**
	 * Decoded PCM rate in KiB per second, e.g. 44100 Hz stereo gives 44100*2*2/1024 = 172.
	 */
	volatile int		_kPerSecond;
	/**
	 * Set when the network input ends or a decode yields nothing; the read loops then close
	 * _cbbOut.
	 */
	volatile boolean	_runout = false;
	/**
	 * Raised by stopWithoutReporting and cleared by LauncherThread before new threads start; every
	 * loop polls it and exits.
	 */
	volatile boolean	_stopped = false;
	/**
	 * Set once the play thread has read any PCM; it decides whether an error ends the session and
	 * whether completion advances to the next URL.
	 */
	volatile boolean	_anySuccess = false;
	/**
	 * True while a LauncherThread is waiting or starting threads; play and playNextUrl do nothing
	 * while it is set.
	 */
	volatile boolean	_launching = false;
	/**
	 * The current network input, shared by a reader's run method and its goOn method.
	 */
	volatile InputStream _stream;
	
	
	
	Streamer(StreamingService owner)
	{
		_owner = owner;
		_callListener = new CallListener();
		// Any exception from registering the call listener is ignored, so playback still works
		// without call handling.
		try { ( (TelephonyManager) _owner.getSystemService(Context.TELEPHONY_SERVICE) ).listen(_callListener, PhoneStateListener.LISTEN_CALL_STATE); }
		catch (Exception e) { }

		_timeoutTimer = null;
		// A Handler built without a Looper argument binds to the calling thread's Looper.
		_timeoutHandler = new Handler() {
			@Override public void handleMessage(Message m) { timeoutHappened(); }
		};
		_urls = null;
		_currentUrlIndex = 0;
		_types = null;
		_protocols = null;
		_state = 0;
		_stationId = 0;
		_songId = 0;
		_wakeLock = null;
		_wifiLock = null;
		_stopDisplayingStatus = false;
		_sessionStartTime = 0;
		_lastFailureInfo = null;
		_nNonFatals = 0;

		// Native.jniInit runs once for each Streamer, before any decoding call.
		Native.jniInit();
	}
	
	
	
	private void displayStatus(String s)
	{
		_lastStatus = s;
		// The second argument tells the UI whether a stop control applies, i.e. whether the state
		// is non-zero.
		StreamingService.reportStatus(_lastStatus, canStop());
	}
	
	private void displayPlayingStatus()
	{
		// Checks the state so that an onPrepared arriving from a reader thread after stop does not
		// overwrite the cleared status.
		if (_state > 0)
		{
			_stopDisplayingStatus = true;
			_lastStatus = Localization.getString("PLAY_STATE_PLAYING");
			StreamingService.reportStatus(_lastStatus, canStop());
		}
	}

	private void displayPausedStatus()
	{
		_stopDisplayingStatus = true;
		_lastStatus = Localization.getString("PLAY_STATE_PAUSED");
		StreamingService.reportStatus(_lastStatus, canStop());
	}

	/**
	 * Called from stopWithoutReporting after the state becomes 0, so canStop reports false with
	 * the empty text.
	 */
	private void undisplayStatus()
	{
		_stopDisplayingStatus = true;
		_lastStatus = "";
		StreamingService.reportStatus(_lastStatus, canStop());
	}

	private void displayAlert(String msg)
	{
		StreamingService.reportAlert(msg, _lastFailureInfo, _sessionStartTime);
	}

	private void timeoutHappened()
	{
		handleTimeout();
	}

	public void onActivityResume()
	{
		// Passes isPlaying, not canStop, so a paused or connecting session shows no stop control
		// after the activity resumes.
		StreamingService.reportStatus(_lastStatus, isPlaying());
	}
	
	public void onActivityPause()
	{
		// Only a session still waiting for URLs is dropped when the activity pauses; playback goes
		// on in the background.
		if (_state == 1)
			stop();
	}
	
	public void onServiceDestroy()
	{
		try { ( (TelephonyManager) _owner.getSystemService(Context.TELEPHONY_SERVICE) ).listen(_callListener, PhoneStateListener.LISTEN_NONE); }
		catch (Exception e) { }
	}
	
	
	/**
	 * Accepted only in the ready state. It resets the session, takes the locks, asks the server
	 * for streams and arms the timeout; playback begins later, when reportStreams or playPreroll
	 * supplies URLs.
	 */
	public void start(int nStationId)
	{
		if (_state == 0)
		{
			_stationId = nStationId;
			_songId = 0;
			_urls = null;
			_currentUrlIndex = 0;
			_types = null;
			_protocols = null;
			_state = 1;
			_stopDisplayingStatus = false;
			Date date = new Date();
			_sessionStartTime = date.getTime();
			_lastFailureInfo = null;
			_nNonFatals = 0;

			boolean nOverWifi = Utils.areWeWifi();

			// Because stop releases the lock and nulls it, each new session gets a fresh wake lock
			// here.
			if (_wakeLock == null)
			try
			{
				_wakeLock = ( (PowerManager) _owner.getSystemService(Context.POWER_SERVICE) ).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Nobex");
				_wakeLock.setReferenceCounted(false);
				_wakeLock.acquire();
			}
			catch (Exception e) { }
			if (nOverWifi && _wifiLock == null)
			try
			{
				_wifiLock = ( (WifiManager) _owner.getSystemService(Context.WIFI_SERVICE) ).createWifiLock("Nobex");
				_wifiLock.setReferenceCounted(true);
				_wifiLock.acquire();
			}
			catch (Exception e) { }

			// The same "Via" text that formatForPosting builds, e.g. "WiFi" or "TCP" followed by
			// the network subtype.
			String sVia = nOverWifi ? "WiFi" : ( "TCP" + Utils.networkSubtype() );
			Engine.postToServerGetStreams(new Integer(nStationId).toString(), sVia);
			// Cancelling first keeps a stale timer from firing into the new session.
			if (_timeoutTimer != null)
			{
				try { _timeoutTimer.cancel(); } catch (Exception e) {}
			}
			_timeoutTimer = new Timer();
			_timeoutTimer.schedule(new TimerTask() { public void run() { _timeoutHandler.sendEmptyMessage(0); } }, TIMEOUT);
			
			displayStatus(Localization.getString("PLAY_STATE_CONNECTING"));
			updateWidget();
		}
	}

	/**
	 * Starts a single known URL with no server round trip and no timeout timer; play() sets the
	 * state to 2 directly. The negated station id marks the session as a song for every later
	 * report.
	 */
	public void start(int nStationId, int nSongId, String sUrl, int nType, int nProtocol, int nPlayMode)
	{
		if (_state == 0)
		{
			_stationId = -nStationId;
			_songId = nSongId;
			_urls = new String[1];
			_urls[0] = sUrl;
			_types = new int[1];
			_types[0] = nType;
			_protocols = new int[1];
			_protocols[0] = nProtocol;
			_playMode = nPlayMode;
			_currentUrlIndex = 0;
			_stopDisplayingStatus = false;
			Date date = new Date();
			_sessionStartTime = date.getTime();
			_lastFailureInfo = null;
			_nNonFatals = 0;

			boolean nOverWifi = Utils.areWeWifi();

			if (_wakeLock == null)
			try
			{
				_wakeLock = ( (PowerManager) _owner.getSystemService(Context.POWER_SERVICE) ).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Nobex");
				_wakeLock.setReferenceCounted(false);
				_wakeLock.acquire();
			}
			catch (Exception e) { }
			if (nOverWifi && _wifiLock == null)
			try
			{
				_wifiLock = ( (WifiManager) _owner.getSystemService(Context.WIFI_SERVICE) ).createWifiLock("Nobex");
				_wifiLock.setReferenceCounted(true);
				_wifiLock.acquire();
			}
			catch (Exception e) { }

			play();
			updateWidget();
		}
	}

	
	
	public void reportPrerolls()
	{
		// The server has answered, so the wait for URLs is over; the timer is nulled so a later
		// cancel does nothing.
		if (_timeoutTimer != null)
		{
			try { _timeoutTimer.cancel(); } catch (Exception e) {}
			_timeoutTimer = null;
		}
	}
	/**
	 * Accepted only while waiting for URLs; it replaces the URL list with this one preroll and
	 * plays it.
	 */
	public void playPreroll(String sUrl, int nType, int nProtocol, int nPlayMode)
	{
		if (_state == 1)
		{
			_urls = new String[1];
			_urls[0] = sUrl;
			_types = new int[1];
			_types[0] = nType;
			_protocols = new int[1];
			_protocols[0] = nProtocol;
			_playMode = nPlayMode;
			_currentUrlIndex = 0;
			play();
		}
	}
	public void reportPrerollsDone()
	{
		// Returns to the waiting state so that the reportStreams arriving after the prerolls is
		// accepted.
		_state = 1;
	}
	

	
	
	public void reportStreams(String[] urls, int[] types, int[] protocols, String sNotice, int nPlayMode)
	{
		// Answers arriving after a stop or a timeout are ignored because the state is then no
		// longer 1.
		if (_state == 1)
		{
			_urls = urls;
			_types = types;
			_protocols = protocols;
			_playMode = nPlayMode;
			_currentUrlIndex = 0;
			
			// An empty or null list ends the session quietly, without an alert, unless a notice
			// follows.
			if (urls == null || urls.length < 1)
			{
				_state = 0;
				undisplayStatus();
				updateWidget();
			}
			else
			{
				// The timeout is re-armed here to cover the first decode; onPrepared or onOurError
				// cancels it.
				if (_timeoutTimer != null)
				{
					try { _timeoutTimer.cancel(); } catch (Exception e) {}
				}
				_timeoutTimer = new Timer();
				_timeoutTimer.schedule(new TimerTask() { public void run() { _timeoutHandler.sendEmptyMessage(0); } }, TIMEOUT);

				displayStatus(Localization.getString("PLAY_STATE_INITIALIZING"));
				play();
			}
			// The notice is shown in both branches, including when no streams were returned.
			if (sNotice != null && sNotice.length() > 0)
				displayAlert(sNotice);
		}
	}
	
	
	
	
	
	private void handleTimeout()
	{
		// Still waiting for URLs is always fatal; during playback the timeout goes through
		// onOurError like any other error, so it may skip to the next URL.
		if (_state != 0)
		{
			if (_state == 1)
			{
	reportClientEvent("StreamingError", _stationId, formatForPosting("Timeout in getting the URLs") );
				_lastFailureInfo = formatFailureInfo("Waited too long for URLs");
				stop();
				String sMessage = Localization.getString("LABEL_PLAY_FAILED");
				displayAlert(sMessage);
			}
			else if (_urls != null && _currentUrlIndex < _urls.length)
			{
				// E.g. with three URLs, index 1 and some audio already played, this counts as a
				// non-fatal error and moves on to index 2.
				onOurError( new ErrorInfo(0, _urls[_currentUrlIndex], null, "Timeout in playing") );
			}
			else
			{
				onOurError( new ErrorInfo(0, "", null, "No URLs to play") );
			}
		}
	}

	
	// The playing sequence: play(), playNextUrl(), [onError() or onCompletion()], ..., stop().
	
	private void resumePlay()
	{
		// Called after a call ends; the state is 3 if pause ran, so play reports StreamingResumes.
		displayStatus("");
		play();
	}
	
	private void play()
	{
		// Ignored while a launcher is active, so repeated calls start at most one set of threads.
		if (_launching || _urls == null)
			return;

		// Must be read before the state is set to 2, or a resume would be reported as a new start.
		boolean nOnResume = (_state == 3);
		
		_state = 2;

		reportClientEvent(
				(nOnResume ? "StreamingResumes" : "StreamingBegins"),
				(_stationId > 0 ? _stationId : -_stationId),
				(_songId > 0 ? ("SongID=" + _songId + " ") : "") + formatForPosting(null) );

	    // Broadcasts a stop command to the system music service; the extra keyed by the
	    // customization id goes along with it.
	    Intent i = new Intent("com.android.music.musicservicecommand");
	    i.putExtra("command", "stop");
	    i.putExtra("nobexrc" + Utils.serverCustomizationId(), "true");
	    _owner.sendBroadcast(i);

	    try
	    {
	    	// Always launches index 0, whatever _currentUrlIndex holds; the launcher does its
	    	// waiting off the caller's thread.
	    	LauncherThread lt = new LauncherThread(_urls[0], _types[0], _protocols[0]);
	    	lt.start();
	    }
		catch (Exception e) { }
	}

	private void playNextUrl()
	{
		if (_launching)
			return;
		
		// At the last URL this ends the whole session, including the StreamingEnds report.
		if (_urls == null || _urls.length <= _currentUrlIndex + 1)
			stop();
		else
		{
			// Raises _stopped so the current threads exit; the state then returns to 2 because
			// stopWithoutReporting set it to 0, and the new launcher waits for the old track and
			// reader to clear.
			stopWithoutReporting();
			_currentUrlIndex++;
			_state = 2;

			try
			{
				LauncherThread lt = new LauncherThread(_urls[_currentUrlIndex], _types[_currentUrlIndex], _protocols[_currentUrlIndex]);
				lt.start();
			}
			catch (Exception e) { }
		}
	}
	
	public void stop()
	{
		// Lock releases happen first; a lock whose release throws keeps its reference.
		if (_wakeLock != null)
		{
			try
			{
				_wakeLock.release();
				_wakeLock = null;
			}
			catch (Exception e) { }
		}
		if (_wifiLock != null)
		{
			try
			{
				_wifiLock.release();
				_wifiLock = null;
			}
			catch (Exception e) { }
		}
		
		// Clears the call listener's memory so the end of a call cannot restart a session the user
		// stopped.
		_callListener.reportStop();
		stopWithoutReporting();
		if (_sessionStartTime != 0)
		{
			Date date = new Date();
			// E.g. a session begun 90,000 ms ago adds "Duration=90000" to the report.
			String sDuration = Long.toString(date.getTime() - _sessionStartTime);
	reportClientEvent("StreamingEnds", (_stationId > 0 ? _stationId : -_stationId),
			(_songId > 0 ? ("SongID=" + _songId + " ") : "") + "Duration=" + sDuration + " " + (_nNonFatals > 0 ? ("NonFatals=" + _nNonFatals + " ") : "") + formatForPosting(null) );
			_sessionStartTime = 0;
		}
		updateWidget();
	}
	
	public void pause()
	{
		// Unlike stop, this keeps the locks and _sessionStartTime, so the reported duration runs
		// from the session start, not from the last resume.
		stopWithoutReporting();
		if (_sessionStartTime != 0)
		{
			Date date = new Date();
			String sDuration = Long.toString(date.getTime() - _sessionStartTime);
	reportClientEvent("StreamingPauses", (_stationId > 0 ? _stationId : -_stationId),
			(_songId > 0 ? ("SongID=" + _songId + " ") : "") + "Duration=" + sDuration + " " + (_nNonFatals > 0 ? ("NonFatals=" + _nNonFatals + " ") : "") + formatForPosting(null) );
		}

		// Set after stopWithoutReporting, which left the state at 0.
		_state = 3;
		displayPausedStatus();
	}
	
	public void stopWithoutReporting()
	{
		// Only signals the threads; it does not wait for them, which is why LauncherThread later
		// waits for _audioTrack and _reading to clear.
		_state = 0;
		undisplayStatus();
		
		_stopped = true;
	}
	
	
	public boolean canPlay()
	{
		return (_state == 0);
	}

	public boolean canStop()
	{
		return (_state != 0);
	}
	
	public boolean hasReceivedUrls()
	{
		return (_state > 1);
	}
	
	public boolean isPlaying()
	{
		// State 2 already implies canStop, so this is true exactly in state 2.
		return (_state == 2) && canStop();
	}
	
	public boolean isPlayingAStation()
	{
		// Songs keep a negative _stationId, so they never count as a station.
		return isPlaying() && (_stationId > 0);
	}
	
	
	
	
	////////////////////////////////////////////////////////////
	////
	// One of these in the class, to be shared with the java-defined incremental threads:
	
	public void reportClientEvent(String sWhat, int nWho, String sParamsStr)
	{
		// Public so the worker threads can call it directly.
		StreamingService.fireAndForgetReportClientEvent(sWhat, nWho, sParamsStr);
	}
	
	public void onBufferingUpdate(int nBufferingPercent)
	{
		// Reader threads pass the bytes read divided by 200, e.g. 5000 bytes shows "25%"; 20000
		// bytes would be 100 and is not shown.
		if (_state == 2 && nBufferingPercent < 100)
			displayStatus(Localization.getString("PLAY_STATE_BUFFERING") + " " + nBufferingPercent + "%");
	}
	
	public void onPrepared()
	{
		// Called from a reader thread after the first successful decode, so the first-decode
		// timeout ends here.
		if (_timeoutTimer != null)
		{
			try { _timeoutTimer.cancel(); } catch (Exception e) {}
			_timeoutTimer = null;
		}
		
		displayPlayingStatus();
	}
	
	public void onCompletion()
	{
		// A stream that never delivered audio does not advance to the next URL here. The owner
		// hears of the completion after that, so a stream it starts then is not stopped by it.
		if (_anySuccess)
			playNextUrl();
		_owner.reportCompletion();
	}
	
	public boolean onError(String sMessage)
	{
		String sUrl = "";
		// The range check keeps the URL lookup within the array; otherwise the URL is empty.
		if (_urls != null && _urls.length > _currentUrlIndex && _currentUrlIndex >= 0)
			sUrl = _urls[_currentUrlIndex];
		ErrorInfo ei = new ErrorInfo(0, sUrl, null, "onError(" + sMessage + ")");
		onOurError(ei);

		// Always returns false; the result carries nothing.
		return false;
	}
	
	private void onOurError(ErrorInfo ei)
	{
		if (_timeoutTimer != null)
		{
			try { _timeoutTimer.cancel(); } catch (Exception e) {}
			_timeoutTimer = null;
		}
		
		// Fatal when there are no URLs, the current URL is the last one, or no audio ever played;
		// so a first URL that fails is fatal even when more remain.
		if (_urls == null || _urls.length <= _currentUrlIndex + 1 || !_anySuccess)
		{
	reportClientEvent("StreamingFatalError", (_stationId > 0 ? _stationId : -_stationId),
			(_songId > 0 ? ("SongID=" + _songId + " ") : "") + formatForPosting( rawErrorText(ei, true) ) );
			stop();
			_lastFailureInfo = formatFailureInfo( rawErrorText(ei, true) );
			String sMessage = formatErrorText(ei);
			displayAlert(sMessage);
		}
		else
		{
			// report "nonfatal"
	reportClientEvent("StreamingNonfatalError", (_stationId > 0 ? _stationId : -_stationId),
			(_songId > 0 ? ("SongID=" + _songId + " ") : "") + formatForPosting( rawErrorText(ei, true) ) );
			// The count appears later in the pause or end report.
			_nNonFatals++;
			playNextUrl();
		}
	}

	public static String formatForPosting(String sDetails)
	{
		// E.g. on Wi-Fi with details "X" the result is "Via=WiFi Error=X"; with null details the
		// Error part is left out.
		StringBuffer buf = new StringBuffer();
		buf.append("Via=").append( Utils.areWeWifi() ? "WiFi" : ( "TCP" + Utils.networkSubtype() ) );
		if (sDetails != null)
			buf.append(" Error=").append(sDetails);
		return buf.toString();
	}
	
	
	private String formatFailureInfo(String sDetails)
	{
		StringBuffer buf = new StringBuffer();
		// E.g. station 12 gives "&sf_sid=12&sf_via=..."; a song with _stationId -12 and song 7
		// gives "&sf_sid=12&sf_songid=7&sf_via=...".
		buf.append("&sf_sid=");
		if (_stationId > 0)
			buf.append( new Integer(_stationId).toString() );
		else
			buf.append( new Integer(-_stationId).toString() ).append("&sf_songid=").append( new Integer(_songId).toString() );
		buf.append("&sf_via=").append( Utils.areWeWifi() ? "WiFi" : ( "TCP" + Utils.networkSubtype() ) );
		buf.append("&sf_error=").append( Utils.URLencode(sDetails) );
		return buf.toString();
	}
	
	
	private String formatErrorText(ErrorInfo ei)
	{
		// The ErrorInfo is not used; every error shows the same two localized lines.
		String sFailed = Localization.getString("LABEL_PLAY_FAILED_OTHER");
		return sFailed + "\n" + Localization.getString("ANDROID_PLAY_FAILED_EXT");
	}
	

	private String rawErrorText(ErrorInfo ei, boolean nWithURL)
	{
		int nCode = ei.getCode();
		String sUrl = ei.getURL();
		Exception e = ei.getException();
		String sMessage = ei.getMessage();
		// E.g. code 0, message "Timeout in playing" and no exception give "[Code 0] Timeout in
		// playing [] ".
		String s = "[Code " + nCode + "] " + (sMessage != null ? sMessage : "") + " [" + (e != null ? e.getClass().getName() : "") + "] ";

		// With nWithURL the URL is appended, or "NOURL" when it is null.
		return nWithURL ? (sUrl != null) ? (s + sUrl) : (s + "NOURL") : s;
	}
	
	
	private void updateWidget()
	{
		// The widget receives whether play and stop controls apply, taken from the current state.
		Intent intent = new Intent(_owner, WidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra("CanPlay", canPlay());
		intent.putExtra("CanStop", canStop());
		_owner.sendBroadcast(intent);
	}
	
	
	
	
	////////////////////////////////////////////////////////////
	////
	// A helper class, per se:
	
	private class CallListener extends PhoneStateListener
	{
		/**
		 * 0 means nothing to resume, 1 means this listener just paused playback, and 2 means the
		 * call was answered after a ringing that paused it.
		 */
		private int _wasPlaying = 0;
		
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if (state == TelephonyManager.CALL_STATE_IDLE)
			{
				// Resumes only if this listener paused playback and nothing else restarted it
				// meanwhile.
				if (_wasPlaying > 0 && ! isPlaying() )
					resumePlay();
				_wasPlaying = 0;
			}
			else if (state == TelephonyManager.CALL_STATE_RINGING)
			{
				// A ringing phone pauses playback only if it is playing at that moment.
				_wasPlaying = isPlaying() ? 1 : 0;
				if (_wasPlaying == 1)
					pause();
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				// After a ringing that paused playback, isPlaying is already false, so it is not
				// asked again and the need to resume is kept; an outgoing call reaches the
				// off-hook state directly and is checked here.
				if (_wasPlaying == 1)
					_wasPlaying = 2;
				else
					_wasPlaying = isPlaying() ? 1 : 0;
				if (_wasPlaying == 1)
					pause();
			}
		}
		
		public void reportStop()
		{
			// Called by stop so an idle state after a manual stop does not resume.
			_wasPlaying = 0;
		}
	}
	
	
	
	////////////////////////////////////////////////////////////
	////
	// Some top-level private filters:

	private static int mp3Boundary(byte[] buf, int start, int lengthUsed)
	{
		// Scans from start for a 0xFF byte followed by a byte with its top three bits set, and
		// returns the index of the 0xFF, or -1. E.g. bytes 00 FF E3 with start 0 return 1.
		int state = 0;
		for (int i = start; i < lengthUsed; i++)
		{
			int b = buf[i];
			b &= 0xff;
			if (state == 0)
			{
				if (b == 0xff)
					state = 1;
			}
			else // (state == 1)
			{
				if ( (b & 0xE0) == 0xE0 )
					return i-1;
				state = 0;
			}
		}
		return -1;
	}
	
	private static int aacBoundary(byte[] buf, int start, int lengthUsed)
	{
		// Same scan as mp3Boundary, but the second byte needs its top four bits set, so 0xFF 0xE0
		// does not match here while 0xFF 0xF1 does.
		int state = 0;
		for (int i = start; i < lengthUsed; i++)
		{
			int b = buf[i];
			b &= 0xff;
			if (state == 0)
			{
				if (b == 0xff)
					state = 1;
			}
			else // (state == 1)
			{
				if ( (b & 0xF0) == 0xF0 )
					return i-1;
				state = 0;
			}
		}
		return -1;
	}
	
	
	/**
	 * The sample rate and channel count come from the decoder; the encoding is always 16-bit PCM
	 * whatever is passed.
	 */
	private int samplerate(int in) { return in; }	// (we have no apriori idea of what it's going to be)
	private int channelconfig(int in)
	{
		// One channel is always mono; otherwise play mode 101 selects mono, and then the readers
		// must downmix with toMono to match.
		if (in == 1) { return AudioFormat.CHANNEL_OUT_MONO; }
		else { return _playMode == 101 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO; }
	}
	private int format(int in) { return AudioFormat.ENCODING_PCM_16BIT; }
	
	
	/**
	 * Downmixes 16-bit little-endian stereo in place, turning each 4-byte frame into one 2-byte
	 * sample and returning half the length. The write index never passes the read index, so
	 * working in place is sound. E.g. left E8 03 (1000) and right 30 F8 (-2000) become -500,
	 * written as 0C FE. The length must be a multiple of 4.
	 */
	private int toMono(byte[] buf, int length)
	{
		int l_out = 0;
		for (int i = 0; i < length; i+=4)
		{
			// The signed high byte keeps the sign, and the low byte is masked so it adds as
			// unsigned.
			int left = buf[i+1];
			left <<= 8;
			left |= buf[i+0] & 0xff;
			int right = buf[i+3];
			right <<= 8;
			right |= buf[i+2] & 0xff;
			
			int mono = (left + right) / 2;
			
			buf[l_out++] = (byte) (mono&0xff);
			buf[l_out++] = (byte) (mono>>8);
		}
		return l_out;
	}
	
	
	////////////////////////////////////////////////////////////
	////
	// Classes for the threads in which launching, reading and playing are done:

	private class LauncherThread extends Thread
	{
		private String _url;
		private int _type;
		private int _protocol;
		
		public LauncherThread(String sUrl, int nType, int nProtocol)
		{
			_url = sUrl;
			_type = nType;
			_protocol = nProtocol;
		}
		
		/**
		 * Waits for the previous session's track and reader to clear, then resets the shared flags
		 * and starts a play thread and a reader thread for one URL.
		 */
		public void run()
		{
			try
			{
				if (_launching)
					return;
				
				_launching = true;
				
				int counter = 0;
				// Polls every 500 ms, at most 16 times, so it waits at most 8 seconds.
				while ( (_audioTrack != null || _reading) && counter < 16 )
				{
					Thread.sleep(500);
					counter++;
				}
				if (counter >= 16)
				{
					try
					{
						if (_audioTrack != null && _audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
							_audioTrack.stop();
					}
					catch (Exception e) { }
					try
					{
						if (_audioTrack != null)
							_audioTrack.release();
					}
					catch (Exception e) { }
					
					_audioTrack = null;
					_reading = false;
					
					Thread.sleep(1000); onError("Temporary problem");
					_launching = false;
					return;
				}
				
				// Cleared before the new threads start, so they don't see the previous session's
				// stop or success.
				_stopped = false;
				_runout = false;
				_anySuccess = false;
				
				// The constructor runs on this thread and creates the circular buffer before the
				// reader starts; a reader that finds _cbbOut null gives up.
				IncrementalPlayThread ipt = new IncrementalPlayThread();
				ipt.start();
				
				if (_protocol == Engine.STREAMPROTOCOL_HTTP)
				{
					IncrementalHttpReadThread ihrt = new IncrementalHttpReadThread(_url, _type);
					ihrt.start();
				}
				else // asume it's WMSP
				{
					// The stream number is how far the protocol value lies above
					// STREAMPROTOCOL_WMSP.
					IncrementalWmspReadThread iwrt = new IncrementalWmspReadThread(_url, _protocol - Engine.STREAMPROTOCOL_WMSP);	// (quick'n'dirty)
					iwrt.start();
				}
			}
			catch (Exception e) { onError(e.getMessage()); }

			// Cleared only after both threads have started, so a play or playNextUrl call during
			// startup is ignored.
			_launching = false;
		}
	}
	
	
	private class IncrementalHttpReadThread extends Thread
	{
		private String	_url;
		private int		_type;
		
		public IncrementalHttpReadThread(String sUrl, int nType)
		{
			_url = sUrl;
			_type = nType;
		}
		
		/**
		 * Buffers about 20000 encoded bytes, finds a frame start and decodes until at least 10000
		 * PCM bytes come out, then opens the AudioTrack, writes that first PCM and hands the rest
		 * of the stream to goOn. Every exit path frees the decoder and clears _reading.
		 */
		public void run()
		{
			if (_reading)
				return;
			
			HttpURLConnection c = null;
			try
			{
				_reading = true;
				_runout = false;
				
				URL url = new URL(_url);
				c = (HttpURLConnection) url.openConnection();
				c.addRequestProperty("User-Agent", "NobexRC/DR/" + Utils.getMyVersion() );
				// Stored in the shared field so goOn reads from the same connection.
				_stream = new BufferedInputStream(c.getInputStream());
				
				// LOAD A REASONABLE CHUNK OF CODED STUFF
				int numread = 0;
				// Reads of 1000 bytes stop at 20000 or more, so at most 20999 bytes are held,
				// within the 25000-byte buffer.
				byte[] buffer = new byte[25000];
				do
				{
					int nnn = _stream.read(buffer, numread, 1000);
					// The end of the input is fatal only when nothing at all was read; a short
					// stream still goes on to decoding.
					if (nnn <= 0)
					{
						_runout = true;
						if (numread == 0)
						{
							Native.free();
							onError("Failed to read from stream");
							_reading = false;
							return;
						}
					}
					else
						numread += nnn;
					if (_stopped)
					{
						Native.free();
						_reading = false;
						return;
					}
					onBufferingUpdate(numread/200);
				} while (numread < 20000 && ! _runout);
				
				// DECODE AND INIT AUDIO DEVICE
				boolean nWma = _type == Engine.STREAMTYPE_WMA;
				if (! nWma)
				{
					// The decoder id is chosen by type, as the trailing comment says; any non-zero
					// result counts as failure.
					int codecId = (_type == Engine.STREAMTYPE_MP3 ? 86017 : 86018);	// MP3 or AAC decoder id
					if (Native.find_and_begin(codecId) != 0)
					{
						Native.free();
						onError("Failed to init decoder");
						_reading = false;
						return;
					}
				}
				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				byte[] input = new byte[25000];
				int l_in = numread;
				System.arraycopy(buffer, 0, input, 0, l_in);
				byte[] output = new byte[250000];
				int l_out = 0;
				
				int offset = -1;
				if (! nWma)
				{
					// Each pass searches after the previous boundary, shifts the input so the
					// frame starts at index 0 and decodes again; each decode rewrites the output
					// from its start. E.g. a sync at 37 drops l_in by 37. It stops at 10000 PCM
					// bytes or when no sync is left.
					do
					{
						if (_type == Engine.STREAMTYPE_MP3)
							offset = mp3Boundary(input, offset+1, l_in);
						else
							offset = aacBoundary(input, offset+1, l_in);
						if (offset >= 0)
						{
							if (offset > 0)
							{
								l_in -= offset;
								System.arraycopy(input, offset, input, 0, l_in);
								offset = 0;
							}
							l_out = Native.decode(input, l_in, output, output.length);
						}
						if (_stopped)
						{
							Native.free();
							_reading = false;
							return;
						}
					} while (l_out < 10000 && offset >= 0);
				}
				else
				{
					l_in = numread;
					System.arraycopy(buffer, 0, input, 0, l_in);
					
					if (Native.begin_wma(input, l_in) != 0)
					{
						Native.free();
						onError("Failed to init wma decoder");
						_reading = false;
						return;
					}
					l_out = Native.decode_wma(input, l_in, output, output.length);
				}
				// Too little PCM from the first chunk counts as a failed stream, not as a short
				// one.
				if (l_out <= 10000)
				{
					Native.free();
					onError("Failed to decode the stream");
					_reading = false;
					return;
				}

				int[] format = new int[10];
				// The code reads format[0] as the sample rate, format[1] as the channel count and
				// passes format[2] to format().
				Native.enquire(format);
				onPrepared();		// NOW we know our decode succeeded: do "onPrepared"
				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				_kPerSecond = samplerate(format[0]) * format[1] * 2 / 1024;
				
				// Setting _mbs lets the play thread start reading from the buffer.
				_mbs = AudioTrack.getMinBufferSize(samplerate(format[0]),
						channelconfig(format[1]), format(format[2]) );
				_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate(format[0]),
						channelconfig(format[1]), format(format[2]), _mbs, AudioTrack.MODE_STREAM);
				
				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				// The buffer is already gone, so this reader quits without an error.
				if (_cbbOut == null)
				{
					Native.free();
					_reading = false;
					return;
				}
				// Downmixed only when mode 101 and a stereo source meet, matching the mono track
				// that channelconfig chose.
				if (_playMode == 101 && format[1] == 2)
					l_out = toMono(output, l_out);	// (will not be quick)
				_cbbOut.write(output, 0, l_out);
				_cbbOut.flush();
				
				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				
				// POST-DECODE
				goOn(input, Native.input_length_used(), l_in, nWma);

				Native.free();
				_reading = false;
			}
			catch (Exception e)
			{
				Native.free();
				onError(e.getMessage());
				_reading = false;
			}
			finally
			{
				// Closes the socket however the stream ended.
				if (c != null)
					c.disconnect();
			}
		}
		
		
		// "Leftovers" are an incomplete MP3 frame, which we have already decoded as much as we could. This
		// is something which we can append to the rest of the chunk of coded stuff waiting in our local storage.
		private void goOn(byte[] buffer_Left, int offset_Left, int l_in_Left, boolean nWma) throws Exception
		{
			// nLeft and from track the undecoded tail of input that the next pass moves to the
			// front.
			int nLeft = 0;
			int from = 0;
			byte[] input = new byte[30000];
			byte[] output = new byte[200000];
			
			while (true)
			{
				if (_stopped)
					break;
				
				// COPY STUFF LEFT OVER FROM PREVIOUS (PARTIAL) DECODE OPERATION INTO AN OUTBOUND BUFFER
				int numread = 0;
				// The first pass takes the tail left by the initial decode in run; later passes
				// take their own tail.
				if (buffer_Left != null)
				{
					numread = l_in_Left - offset_Left;
					if (numread > 0)
						System.arraycopy(buffer_Left, offset_Left, input, 0, numread);
					buffer_Left = null;
				}
				else if (nLeft > 0)
				{
					System.arraycopy(input, from, input, 0, nLeft);
					numread = nLeft;
					nLeft = 0;
				}
				
				// LOAD A REASONABLE CHUNK OF CODED STUFF
				do
				{
					// Reads in 4000-byte steps without passing the end of input, e.g. with 27000
					// held it asks for 3000; with 30000 held it stops reading.
					int nnn = 4000;
					if (numread > input.length-4000)
						nnn = input.length - numread;
					if (nnn > 0)
					{
						nnn = _stream.read(input, numread, nnn);
						if (nnn <= 0)
							_runout = true;
					}
					if (nnn > 0)
						numread += nnn;
					// Returns without freeing; run frees the decoder after goOn returns.
					if (_stopped)
						return;
				} while (numread < 10000 && ! _runout);
				
				// DECODE
				int l_out = 0;
				l_in_Left = numread;
				if (! nWma)
				{
					offset_Left = -1;
					// Like the first decode, but it stops once a decode yields 5000 PCM bytes, or
					// 5000 or fewer input bytes remain, or no sync is found.
					do
					{
						if (_type == Engine.STREAMTYPE_MP3)
							offset_Left = mp3Boundary(input, offset_Left+1, l_in_Left);
						else
							offset_Left = aacBoundary(input, offset_Left+1, l_in_Left);
						if (offset_Left >= 0)
						{
							if (offset_Left > 0)
							{
								l_in_Left -= offset_Left;
								System.arraycopy(input, offset_Left, input, 0, l_in_Left);
								offset_Left = 0;
							}
							l_out = Native.decode(input, l_in_Left, output, output.length);
						}
						else
							l_out = 0;
						if (_stopped)
						{
							Native.free();
							_reading = false;
							return;
						}
					} while (l_in_Left > 5000 && l_out < 5000 && offset_Left >= 0);
				}
				else
					l_out = Native.decode_wma_more(input, numread, output, output.length);
				
				int[] format = new int[10];
				// Fetched on every pass so the downmix check follows the current channel count.
				Native.enquire(format);
				// now we'll know if the format has changed...
				
				if (l_out > 0)
				{
					from = Native.input_length_used();
					nLeft = l_in_Left - from;
					// With more than 1000 bytes still undecoded after progress, _runout is cleared
					// so they are decoded even after the network input ends.
					if (from > 0 && nLeft > 1000)
						_runout = false;
					
					if (_stopped)
						break;
					
					boolean nWritten = false;
					do
					{
						if (_cbbOut == null)
							return;
						
						// Waits in 50 ms steps until the whole chunk fits, so a chunk is never
						// split; it returns if playback stops or the buffer output closes.
						int space = _cbb.getSpaceLeft();
						if (space >= l_out)
						{
							if (_playMode == 101 && format[1] == 2)
								l_out = toMono(output, l_out);	// (will not be quick)
							_cbbOut.write(output, 0, l_out);
							_cbbOut.flush();
							nWritten = true;
						}
						else if (_stopped)
							return;
						else
							Thread.sleep(50);
					} while (! nWritten);
				}
				else
					_runout = true;
				
				// Closing the output makes the play thread read -1 and call onCompletion.
				if (_runout)
				{
					try
					{
						if (_cbbOut != null)
						{
							_cbbOut.close();
							_cbbOut = null;
						}
					}
					catch (Exception e) {}
					return;
				}
			}
		}
	}
	
	
	private class IncrementalWmspReadThread extends Thread
	{
		private String	_url;
		private int		_streamNumber;
		
		public IncrementalWmspReadThread(String sUrl, int nStreamNumber)
		{
			_url = sUrl;
			_streamNumber = nStreamNumber;
		}
		
		/**
		 * Rewrites the URL to HTTP, asks for the selected stream, parses MMS framing into ASF
		 * bytes and decodes them as WMA, then hands both leftovers to goOn.
		 */
		public void run()
		{
			if (_reading)
				return;
			
			HttpURLConnection c = null;
			try
			{
				_reading = true;
				
				String sNewUrl = _url;
				if (sNewUrl.startsWith("mms"))
					sNewUrl = "http" + sNewUrl.substring(3);
				URL url = new URL(sNewUrl);
				c = (HttpURLConnection) url.openConnection();
				c.addRequestProperty("User-Agent", "NSPlayer/8.0.0.4477");
				c.addRequestProperty("Pragma", "no-cache,rate=1.000000,xPlayStrm=1");
				c.addRequestProperty("Pragma", "LinkBW=1048576,AccelBW=524288,AccelDuration=20000");
				c.addRequestProperty("Pragma", "stream-switch-count=1");
				// Selects _streamNumber through the stream-switch-entry header.
				c.addRequestProperty("Pragma", "stream-switch-entry=ffff:" + _streamNumber + ":0");
				_stream = new BufferedInputStream(c.getInputStream());
				
				// LOAD A REASONABLE CHUNK OF CODED STUFF
				int numread = 0;
				byte[] buffer = new byte[25000];
				do
				{
					// Here a short read is always fatal; steps of 4000 stop by 23999 bytes, within
					// the 25000-byte buffer.
					int nnn = _stream.read(buffer, numread, 4000);
					if (nnn <= 0)
					{
						Native.free();
						onError("Failed to read from stream");
						_reading = false;
						return;
					}
					numread += nnn;
					if (_stopped)
					{
						Native.free();
						_reading = false;
						return;
					}
					onBufferingUpdate(numread/200);
				} while (numread < 20000);
				
				// PARSE MMS a bit
				initMms();
				byte[] input = new byte[numread];
				int l_in = doMms(buffer, numread, input, 0);
				// Fewer than 10001 ASF bytes count as a failed parse.
				if (l_in <= 10000)
				{
					Native.free();
					onError("Failed to parse the stream");
					_reading = false;
					return;
				}
				
				// DECODE AND INIT AUDIO DEVICE
				byte[] output = new byte[500000];
				if (Native.begin_wma(input, l_in) != 0)
				{
					Native.free();
					onError("Failed to init wma decoder");
					_reading = false;
					return;
				}
				int l_out = Native.decode_wma(input, l_in, output, output.length);
				if (l_out <= 10000)
				{
					Native.free();
					onError("Failed to decode the stream");
					_reading = false;
					return;
				}
				
				int[] format = new int[10];
				Native.enquire(format);
				onPrepared();		// NOW we know our decode succeeded: do "onPrepared"
				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				_kPerSecond = samplerate(format[0]) * format[1] * 2 / 1024;
				
				_mbs = AudioTrack.getMinBufferSize(samplerate(format[0]),
						channelconfig(format[1]), format(format[2]) );
				_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate(format[0]),
						channelconfig(format[1]), format(format[2]), _mbs, AudioTrack.MODE_STREAM);
				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				
				if (_cbbOut == null)
				{
					Native.free();
					_reading = false;
					return;
				}
				_cbbOut.write(output, 0, l_out);
				_cbbOut.flush();

				if (_stopped)
				{
					Native.free();
					_reading = false;
					return;
				}
				
				// WMSP
				goOn(buffer, _offset, numread, input, Native.input_length_used(), l_in);

				Native.free();
				_reading = false;
			}
			catch (Exception e)
			{
				onError(e.getMessage());
				Native.free();
				_reading = false;
			}
			finally
			{
				if (c != null)
					c.disconnect();
			}
		}
		
		
		// "Leftovers" are an incomplete ASF frame, which we have already decoded as much as we could. This
		// is something which we can append to the rest of the chunk of coded stuff waiting in our local storage.
		private void goOn(byte[] buffer_Left_MMS, int offset_Left_MMS, int l_in_Left_MMS,
				byte[] buffer_Left_ASF, int offset_Left_ASF, int l_in_Left_ASF) throws Exception
		{
			// Keeps two carry-overs: MMS bytes not yet parsed, in buffer, and ASF bytes not yet
			// decoded, in input.
			int nLeft_MMS = 0;
			int from_MMS = 0;
			int nLeft_ASF = 0;
			int from_ASF = 0;
			byte[] buffer = new byte[20000];
			byte[] input = new byte[100000];
			byte[] output = new byte[500000];
			
			while (true)
			{
				if (_stopped)
					break;
				
				// COPY STUFF LEFT OVER FROM PREVIOUS (PARTIAL) DECODE OPERATION INTO AN OUTBOUND BUFFER (MMS)
				int numread_MMS = 0;
				if (buffer_Left_MMS != null)
				{
					numread_MMS = l_in_Left_MMS - offset_Left_MMS;
					if (numread_MMS > 0)
						System.arraycopy(buffer_Left_MMS, offset_Left_MMS, buffer, 0, numread_MMS);
					buffer_Left_MMS = null;
				}
				else if (nLeft_MMS > 0)
				{
					System.arraycopy(buffer, from_MMS, buffer, 0, nLeft_MMS);
					numread_MMS = nLeft_MMS;
					nLeft_MMS = 0;
				}
				
				// COPY STUFF LEFT OVER FROM PREVIOUS (PARTIAL) DECODE OPERATION INTO AN OUTBOUND BUFFER (ASF)
				int numread_ASF = 0;
				if (buffer_Left_ASF != null)
				{
					numread_ASF = l_in_Left_ASF - offset_Left_ASF;
					if (numread_ASF > 0)
						System.arraycopy(buffer_Left_ASF, offset_Left_ASF, input, 0, numread_ASF);
					buffer_Left_ASF = null;
				}
				else if (nLeft_ASF > 0)
				{
					System.arraycopy(input, from_ASF, input, 0, nLeft_ASF);
					numread_ASF = nLeft_ASF;
					nLeft_ASF = 0;
				}
				
				// LOAD A REASONABLE CHUNK OF CODED STUFF
				do
				{
					// Reads in 1000-byte steps within the 20000-byte buffer until 10000 bytes or
					// the end of input.
					int nnn = 1000;
					if (numread_MMS > buffer.length-1000)
						nnn = buffer.length - numread_MMS;
					if (nnn > 0)
					{
						nnn = _stream.read(buffer, numread_MMS, nnn);
						if (nnn <= 0)
							_runout = true;
					}
					if (nnn > 0)
						numread_MMS += nnn;
					if (_stopped)
						return;
				} while (numread_MMS < 10000 && ! _runout);
				
				// PARSE MMS a bit
				l_in_Left_ASF = numread_ASF;
				l_in_Left_MMS = numread_MMS;
				// New ASF bytes are appended after the carried ASF bytes; if none are added, the
				// stream fails.
				int l_in = doMms(buffer, l_in_Left_MMS, input, l_in_Left_ASF);
				if (l_in <= l_in_Left_ASF)
				{
					onError("Failed to parse the stream");
					return;
				}
				// More than 8000 unparsed MMS bytes also count as failure, e.g. 12000 read with
				// _offset 3000 leaves 9000.
				if (_offset < l_in_Left_MMS-8000)
				{
					onError("Failed to parse the stream");
					return;
				}

				// DECODE
				int l_out = Native.decode_wma_more(input, l_in, output, output.length);
				
				if (l_out > 0)
				{
					// _offset from the last doMms marks where the next pass's MMS bytes begin.
					from_MMS = _offset;
					nLeft_MMS = numread_MMS - from_MMS;

					from_ASF = Native.input_length_used();
					nLeft_ASF = l_in - from_ASF;

					if (from_ASF > 0 && nLeft_ASF > 1000)
						_runout = false;

					if (_stopped)
						break;
					
					boolean nWritten = false;
					do
					{
						if (_cbbOut == null)
							return;
						
						int space = _cbb.getSpaceLeft();
						if (space >= l_out)
						{
							_cbbOut.write(output, 0, l_out);
							_cbbOut.flush();
							nWritten = true;
						}
						else if (_stopped)
							return;
						else
							Thread.sleep(50);
					} while (! nWritten);
				}
				else
					_runout = true;
				
				// Same end handling as the HTTP reader: close the buffer output and return.
				if (_runout)
				{
					try
					{
						if (_cbbOut != null)
						{
							_cbbOut.close();
							_cbbOut = null;
						}
					}
					catch (Exception e) {}
					return;
				}
			}
		}
		
		
		
		
				/**
				 * MMS parser state kept across doMms calls; inside this class _state names this
				 * parser field, not Streamer's playback state.
				 */
				private int				_asfHeaderLength;
				private byte[]			_framingHeader = new byte[4];
				private char			_packetID;
				private int				_packetLength;
				private byte[]			_reasonField = new byte[4];
				private int				_reason;
				private byte[]			_mmsDataPacketHeader = new byte[8];
				private int				_locationID;
				private byte			_incarnation;
				private byte			_afFlags;
				private int				_packetSize;
				private int				_payloadLength;
				private byte[]			_payload = new byte[5000];
				/**
				 * Collects H packet payloads; it doubles in size when a payload would overflow it.
				 */
				private byte[]			_asfHeader = new byte[5000];
				private boolean			_alldone;
				private int				_state;
				private boolean			_needToReadMPacket;
				private boolean			_needToReadHPacket;
				private boolean			_needToReadPlayData;
				/**
				 * Read cursor into the current MMS bytes; goOn also uses it as the start of the
				 * unparsed tail.
				 */
				private int				_offset;
				
	// GUID of the ASF File Properties Object
	private byte[]			_filePropertiesObjectGuid = new byte[]
		{
		    (byte) 0xA1, (byte) 0xDC, (byte) 0xAB, (byte) 0x8C,
		    (byte) 0x47, (byte) 0xA9,
		    (byte) 0xCF, (byte) 0x11,
		    (byte) 0x8E, (byte) 0xE4,
		    (byte) 0x00, (byte) 0xC0,
		    (byte) 0x0C, (byte) 0x20,
		    (byte) 0x53, (byte) 0x65
		};
		
		private void initMms()
		{
			// Expects the ASF header (H) packets first and play data until an E packet; M packets
			// are not required unless one asks for more.
			_needToReadMPacket = false;
			_needToReadHPacket = true;
			_needToReadPlayData = true;
			_alldone = false;
			_state = 0;
		}

		
		private int doMms(byte[] bits, int length, byte[] out, int l_out)
		{
			// offset_1 marks where the packet being parsed began, for the rewind in the catch
			// block.
			int offset_1 = 0;
			_offset = 0;
			try
			{
				// A packet that doesn't fit in the bytes at hand makes readBytes come up short,
				// the reader throws, and the catch rewinds _offset so the packet is parsed again
				// next time.
				while (! _alldone && (_needToReadMPacket || _needToReadHPacket || _needToReadPlayData))
				{
					if (_state == 0)
					{
						offset_1 = _offset;
						readFramingHeader(bits, length);
						// State 1 means the framing header has been read; if the body is
						// incomplete, the rewind returns to just after that header and the next
						// call skips reading it again.
						_state = 1;
					}

					offset_1 = _offset;
					switch (_packetID)
					{
					case 'C':
						_needToReadHPacket = true;		// read ASF header packet next
						break;
					case 'D':
						readMMSDataDPacket(bits, length);
						break;
					case 'H':
						_needToReadHPacket = readMMSDataHPacket(bits, length);
						break;
					case 'M':
						_needToReadMPacket = readMMSDataMPacket(bits, length);
						break;
					case 'E':
						if (_reason != 0x00000001)
							_needToReadPlayData = false;		// reason 0x00000001 implies video re-initialization in playlist (repeat play), don't end
						break;
					default:
						// An unknown ID throws and ends this call's parsing with the usual rewind.
						throw new Exception("Unexpected PacketID: " + _packetID);
					}
					_state = 0;						// finished with command
					
					if (_packetID == 'H')
					{
						// ASF Header Packet
						while (_asfHeaderLength + _payloadLength > _asfHeader.length)
						{
							byte[] temp = new byte[_asfHeader.length*2];
							System.arraycopy(_asfHeader, 0, temp, 0, _asfHeaderLength);
							_asfHeader = temp;
						}
						System.arraycopy(_payload, 0, _asfHeader, _asfHeaderLength, _payloadLength);
						_asfHeaderLength += _payloadLength;
					}
					else if (_packetID == 'D')
					{
						// The first D packet after header packets patches the header with its
						// payload size and emits the header ahead of the data.
						if (_asfHeaderLength > 0)
						{
							// ASF Header packet about to end
							// Update File Properties Object in the ASF header.
							patchASFHeader(_payloadLength);
							System.arraycopy(_asfHeader, 0, out, l_out, _asfHeaderLength);
							l_out += _asfHeaderLength;
							_asfHeaderLength = 0;
						}
						
						// ASF Data Packet
						System.arraycopy(_payload, 0, out, l_out, _payloadLength);
						l_out += _payloadLength;
					}
				}
			}
			catch (Exception e) { _offset = offset_1; }
			
			return l_out;
		}
		
		/**
		 * This method takes the ASF header Packet that was just read from the server, and patches its File Properties Object.
		 * This is done to make the header look like all data packets are the same size as the data packet that was just read
		 * from the server.
		 * @param dataPacketSize (int) The dataPacketSize that was just specified in an MMS data packet that was read from the server.
		 */
		private void patchASFHeader(int dataPacketSize)
		{
			// Walks the header objects starting after the 30-byte ASF header fields, following
			// each object's size until it finds the File Properties Object.
			int offset = 0;
			
			// Skip past the ASF Header Object's GUID and size
			offset += 16 + 8;
			
			// Get the number of header objects in the header
			int numberOfHeaderObjects = getASFHeaderDWORD(offset);
			offset += 4;
			
			// reserved1 - SHOULD be set to 0x01
			offset += 1;
			
			// reserved2 - MUST be set to 0x02
			offset += 1;
			
			// Find the File Properties Object
			int objectOffset = offset;		// bookmark
			for (int i = 0; i < numberOfHeaderObjects; ++i)
			{
				offset = objectOffset;
				
				// Get the object GUID
				byte[] objectGuid = new byte[16];
				System.arraycopy(_asfHeader, offset, objectGuid, 0, 16);
				offset += 16;
				
				// Get the objectSize
				long objectSize = getASFHeaderQWORD(offset);
				offset += 8;
				
				// A matching GUID means the wanted object; its packet-size fields lie 68 bytes
				// past its 24-byte object header.
				if (Arrays.equals(objectGuid, _filePropertiesObjectGuid))
				{
					// Found the File Properties Object
					// Skip past fields we want to leave intact:
					offset += 16;      // File ID - GUID
					offset += 8;       // File Size - QWORD - i.e. 64-bit 
					offset += 8;       // Creation date - ...
					offset += 8;       // Time Offset - ...
					offset += 8;       // Play Duration - ...
					offset += 8;       // Send Duration - ...
					offset += 8;       // Preroll - ...
					offset += 4;       // Flags - DWORD - i.e. 32-bit
					// Patch "Minimum Data Packet Size" and "Maximum Data Packet Size":
					patchASFHeaderDWORD(offset, dataPacketSize);     // Minimum Data Packet Size - DWORD
					offset += 4;
					patchASFHeaderDWORD(offset, dataPacketSize);     // Maximum Data Packet Size - DWORD
					offset += 4;
					// Done.
					break;
				}
				
				// Not the File Properties Object.
				// Skip to the next object, and check again:
				objectOffset += objectSize;
			}
		}
		
		
		
		/**
		 * Little-endian read: the loop starts at the highest byte, e.g. 01 02 00 00 gives 0x0201 =
		 * 513.
		 */
		private int getASFHeaderDWORD(int offset)
		{
			int value = 0;
			for (int i = 3; i >= 0 ; --i)
			{
				int fByte = _asfHeader[offset+i];
				value = (value << 8) | (fByte & 0xff);
			}
			return value;
		}
		
		/**
		 * The same little-endian read for eight bytes.
		 */
		private long getASFHeaderQWORD(int offset)
		{
			long value = 0;
			for (int i = 7; i >= 0 ; --i)
			{
				long fByte = _asfHeader[offset+i];
				value = (value << 8) | (fByte & 0xff);
			}
			return value;
		}
		
		private void patchASFHeaderDWORD(int offset, int newValue)
		{
			// Writes little-endian, e.g. 3200 (0x0C80) becomes 80 0C 00 00.
			_asfHeader[offset+0] = (byte) (( newValue & 0x000000ff ) >> 0 );
			_asfHeader[offset+1] = (byte) (( newValue & 0x0000ff00 ) >> 8 );
			_asfHeader[offset+2] = (byte) (( newValue & 0x00ff0000 ) >> 16);
			_asfHeader[offset+3] = (byte) (( newValue & 0xff000000 ) >> 24);
		}
		
		
		
		
		private boolean readMMSDataMPacket(byte[] bits, int length) throws Exception
		{
			int headerLen = readMMSDataPacketHeader(bits, length);
			// The 8-byte data header counts toward _packetSize, so the payload is the rest, e.g. a
			// size of 3136 leaves 3128.
			int payloadLen = _packetSize - headerLen;
			readPacketPayload(bits, length, payloadLen);
			// read payload data and continue if we're not seeked (0x08)
			return (_afFlags & 0x08) == 0;
		}
		
		private boolean readMMSDataHPacket(byte[] bits, int length) throws Exception
		{
			// Same layout as an M packet; the result tells doMms whether more header packets are
			// needed.
			int headerLen = readMMSDataPacketHeader(bits, length);
			int payloadLen = _packetSize - headerLen;
			readPacketPayload(bits, length, payloadLen);
			// read payload data and continue if we're not seeked (0x08)
			return (_afFlags & 0x08) == 0;
		}
		
		private void readMMSDataDPacket(byte[] bits, int length) throws Exception
		{
			// D packets are always read whole; doMms then copies the payload out.
			int headerLen = readMMSDataPacketHeader(bits, length);
			int payloadLen = _packetSize - headerLen;
			readPacketPayload(bits, length, payloadLen);
		}
		
		private void readFramingHeader(byte[] bits, int length) throws Exception
		{
			// A 4-byte framing header: byte 0 must be '$' in its low 7 bits, byte 1 is the packet
			// ID and bytes 2 and 3 give a little-endian length.
			int nRead = readBytes(bits, length, _framingHeader, 0, _framingHeader.length);
			if (nRead != _framingHeader.length)		// get FramingHeader
				throw new Exception("Could not Framing Header");
			if ((_framingHeader[0] & 0x7F) != '$')	// the low 7 bits must be '$'
				throw new Exception("Illegal Framing Header");
			_packetID = (char) _framingHeader[1];
			_packetLength = (_framingHeader[2] & 0xff) | ((_framingHeader[3] & 0xff) << 8);
			
			// Only C, E and P packets carry a 4-byte reason field; other packets get reason 0.
			if (_packetID == 'C' || _packetID == 'E' || _packetID == 'P')
				readReasonField(bits, length);
			else
				_reason = 0;
		}
		
		private void readReasonField(byte[] bits, int length) throws Exception
		{
			int nRead = readBytes(bits, length, _reasonField, 0, _reasonField.length);
			if (nRead != _reasonField.length)	// get ReasonField
				throw new Exception("Could not Reason Field");
			// Assembled little-endian from the four reason bytes.
			_reason = (_reasonField[0] & 0xff) | ((_reasonField[1] & 0xff) << 8) |
			((_reasonField[2] & 0xff) << 16) | ((_reasonField[3] & 0xff) << 24);
		}
		
		private int readMMSDataPacketHeader(byte[] bits, int length) throws Exception
		{
			int nRead = readBytes(bits, length, _mmsDataPacketHeader, 0, _mmsDataPacketHeader.length);
			if (nRead != _mmsDataPacketHeader.length)
				throw new Exception("Could not read MMS Data Packet Header");
			
			// Header layout: a little-endian 4-byte location id, an incarnation byte, a flags byte
			// and a little-endian 2-byte packet size.
			_locationID = (_mmsDataPacketHeader[0] & 0xff) | ((_mmsDataPacketHeader[1] & 0xff) <<  8) |
					((_mmsDataPacketHeader[2] & 0xff) << 16) | ((_mmsDataPacketHeader[3] & 0xff) << 24);
			_incarnation = _mmsDataPacketHeader[4];
			_afFlags = _mmsDataPacketHeader[5];
			_packetSize = (_mmsDataPacketHeader[6] & 0xff) | ((_mmsDataPacketHeader[7] & 0xff) << 8);
			
			return _mmsDataPacketHeader.length;
		}
		
		private void readPacketPayload(byte[] bits, int length, int payloadLen) throws Exception
		{
			// Ensure the payload is large enough to hold the payload
			ensurePayloadLength(payloadLen);
			
			// Read the payload into the buffer
			int nRead = readBytes(bits, length, _payload, 0, payloadLen);
			if (nRead != payloadLen)
				throw new Exception("Could not read Payload");
			
			_payloadLength = payloadLen;
		}
		
		
		private int readBytes(byte[] bits, int length, byte[] bytes, int off, int len)
		{
			// All or nothing: the bytes are copied only if all len fit before length; otherwise 0
			// is returned and _offset stays put, so the caller's check throws.
			if ((_offset + len) <= length)
			{
				System.arraycopy(bits, _offset, bytes, off, len);
				_offset += len;
			}
			else
				len = 0;
			return len;
		}

		private void ensurePayloadLength(int len)
		{
			// The array only grows; its old contents are not kept.
			if (_payload.length < len)		// Need to allocate a new buffer for the payload
			{
				_payload = new byte[len];
			}
		}
		
		
	}

	
	private class IncrementalPlayThread extends Thread
	{
		public IncrementalPlayThread()
		{
			// Allocates a 1,000,000-byte circular buffer of decoded PCM for this session.
			_cbb = new CircularByteBuffer(1000000, true);
			_cbbIn = _cbb.getInputStream();
			_cbbOut = _cbb.getOutputStream();
		}
		
		/**
		 * Feeds the AudioTrack from the circular buffer until _stopped is raised or the buffer
		 * ends, then stops and releases the track.
		 */
		public void run()
		{
			try
			{
				int written = 0;
				while (! _stopped)
				{
					if (_mbs > 0)
					{
						// Reads at most _mbs bytes at a time; zero bytes means none are ready yet,
						// so it sleeps 50 ms.
						byte[] buffer = new byte[_mbs];
						int l_out = _cbbIn.read(buffer);
						if (l_out > 0)
						{
							if (_audioTrack != null)
							{
								_audioTrack.write(buffer, 0, l_out);
								// Playback begins after the first write, so the track starts with
								// data queued.
								if (written == 0)
									_audioTrack.play();
							}
							written += l_out;
							_anySuccess = true;
						}
						else if (l_out < 0)
						{
							// -1 means the reader closed the buffer output, so the stream is
							// complete.
							onCompletion();
							break;
						}
						else
							Thread.sleep(50);
					}
					else
						Thread.sleep(200);
				}
				
				try
				{
					if (_audioTrack != null && _audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
						_audioTrack.stop();
				}
				catch (Exception e) { }
				try
				{
					if (_audioTrack != null)
						_audioTrack.release();
				}
				catch (Exception e) { }
				
				// Nulling the track lets a waiting LauncherThread continue.
				_audioTrack = null;
			}
			catch (Exception e)
			{
				// Errors are reported before cleanup; the track is still released and nulled
				// after.
				onError(e.getMessage());
				try
				{
					if (_audioTrack != null && _audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
						_audioTrack.stop();
				}
				catch (Exception e2) { }
				try
				{
					if (_audioTrack != null)
						_audioTrack.release();
				}
				catch (Exception e2) { }
				
				_audioTrack = null;
			}
		}
	}
	
	
	
	
	/**
	 * Error details passed to onOurError; every use here passes code 0 and a null exception.
	 */
	private static class ErrorInfo
	{
		private int _code;
		private String _url;
		private Exception _exception;
		private String _message;

		ErrorInfo(int code, String url, Exception e, String message)
		{
			_code = code;
			_url = url;
			_exception = e;
			_message = message;
		}
		
		public int getCode() { return _code; }
		public String getURL() { return _url; }
		public Exception getException() { return _exception; }
		public String getMessage() { return _message; }
	}
	
}
