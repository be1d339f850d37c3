/*
 * Hosts one Streamer inside an Android service and exposes static entry points, so the rest of the
 * app can start, stop and query playback without binding. Static fields hold the current service
 * instance, the streamer and an optional Listener that receives status, prerolls and alerts. The
 * playback calls skip the streamer while it is null, so they take effect only after onCreate.
 * reportStatus switches foreground mode on and off, using a notification built from the texts
 * saved by the last start call. Client events become an XML request built from identity values
 * cached by setListener, and they are posted without waiting for a reply.
 */
package com.bralevio.rc.PKPWR;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

public class StreamingService extends Service
{
  public static interface Listener
  {
    public void reportServiceCreated();
    public void updateStreamingStatus(String info);
    public void reportPlayCompleted();
    public void showPrerolls(
        String[] streams, 
        int[] streamTypes,
        int[] streamProtocols,
        String streamsMessage,
        Engine.Preroll[] prerolls,
        int tagPlayMode);
    public void announceStreamingAlert(
        String info,
        String lastFailureMessage,
        long sessionStartTime);
  }

  private static Listener _listener;
  public static void setListener(Listener l)
  {
    _listener = l;
    // Identity values are captured only once, on the first non-null listener, because _version
    // stays non-null afterwards; until this runs, fireAndForgetReportClientEvent sends nothing.
    if (_version==null && _listener != null)
    {
      _version = Engine.theEngine().getVersion();
      _serverCustomizationId = Utils.serverCustomizationId();
      _localeId = Localization.getCurrentLocaleID();
      _userId = Engine.theEngine().user().id();
      _userGuid = Engine.theEngine().user().guid();
    }
  }  
  
  /**
   * Re-reads only the user id and guid; version, locale and customization id keep their first
   * cached values.
   */
  public static void setUserDetails()
  {
    _userId = Engine.theEngine().user().id();
    _userGuid = Engine.theEngine().user().guid();
  }
  
  private static String _userId;
  private static String _userGuid;
  private static String _localeId;
  
  /**
   * Set in onCreate and cleared in onDestroy; the static methods use it as the Context for audio
   * and foreground calls.
   */
  private static StreamingService _theService = null;
  
  /**
   * Null before onCreate, after onDestroy, or when its constructor threw; in each of those cases
   * the playback calls do nothing.
   */
  private static Streamer _streamer = null;
  
  public static boolean listenerAttached()
  {
    return null != _listener;
  }
  
  private static final String SERVICECMD = "com.android.music.musicservicecommand";
  
  public void onCreate()
  {
    super.onCreate();
    _theService = this;
    // A failure while building the Streamer is swallowed and leaves _streamer null, so the service
    // still comes up and registers its receiver.
    try
    {
      _streamer = new Streamer(this);
    }
    catch (Exception e) { _streamer = null; }
    
    // Listens for the music-service command broadcast, so a stop, pause or togglepause request
    // from elsewhere stops this stream.
    _stopReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        intent.getAction();
        // The marker extra's key joins a fixed prefix with the server customization id, so only
        // broadcasts tagged with this same customization are recognized as the app's own.
        String cmd = intent.getStringExtra("nobexrc"+Utils.serverCustomizationId());
        String command = intent.getStringExtra("command");
        if (cmd!=null && cmd.equals("true")) // ignore those commands coming from us
        {
          return;
        }
        if (null != command)
        {
          // All three commands lead to a full stop; pausing is not handled separately.
          if (command.equals("stop") || command.equals("pause") || command.equals("togglepause"))
          {  
            if (_streamer!=null)
            {
              _streamer.stop();
            }
          }
        }
      }
    };
    IntentFilter stopFilter = new IntentFilter();
    stopFilter.addAction(SERVICECMD);
    registerReceiver(_stopReceiver, stopFilter);   
    
    // Only a listener that attached before the service was created gets this callback; setListener
    // does not send it later.
    if (_listener != null)
    {
      _listener.reportServiceCreated();
    }
  }
  
  private BroadcastReceiver _stopReceiver = null;
  
  public void onDestroy()
  {
    super.onDestroy();
    // _theService is cleared first, so the static stop() call below skips its unmute step; any
    // exception during teardown is swallowed, and _streamer is still cleared afterwards.
    try
    {
      _theService = null;
      if (_stopReceiver!=null)
      {
        unregisterReceiver(_stopReceiver);
        _stopReceiver = null;
      }
      stop();
      if (_streamer!=null)
      {
        _streamer.onServiceDestroy();
      }    
    }
    catch (Exception e) {}
    _streamer = null;
  }

  /**
   * Returns null, so clients cannot bind and use the static methods instead.
   */
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  /**
   * Only a "stop" extra is acted on; START_NOT_STICKY means the system does not recreate the
   * service after killing it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (_streamer!=null)
    {
      String command = intent.getStringExtra("command");
      if (null != command)
      {
        if (command.equals("stop")) 
        {
          _streamer.stop();
        }
      }
    }
    return START_NOT_STICKY;
  }
  
  public static void onActivityResume()
  {
    if (_streamer!=null)
    {
      _streamer.onActivityResume();
    }
  }
  
  public static void onActivityPause()
  {
    if (_streamer!=null)
    {
      _streamer.onActivityPause();
    }    
  }
  
  /**
   * Starts a station by id; the notification texts are stored even when the streamer is missing,
   * and reportStatus reads them later.
   */
  public static void start(int stationId, String notificationShortText, String notificationLongText)
  {
    // unmute music stream
    try
    {  
      ((AudioManager)_theService.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(
        AudioManager.STREAM_MUSIC, false);
    } 
    catch (Exception e) {}  
    _notificationShortText = notificationShortText;
    _notificationLongText = notificationLongText;
    if (_streamer!=null)
    {
      _streamer.start(stationId);
    }
  }
  
  /**
   * Plays a specific URL with an explicit type, protocol and play mode, all passed unchanged to
   * the streamer; it unmutes first only when the service exists.
   */
  public static void start(int stationId, int songId, String url, int type, int protocol, String notificationShortText, String notificationLongText, int playMode)
  {
    if (_theService!=null)
    {
      // unmute music stream
      try
      {  
        ((AudioManager)_theService.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(
          AudioManager.STREAM_MUSIC, false);
      } 
      catch (Exception e) {}  
    }
    _notificationShortText = notificationShortText;
    _notificationLongText = notificationLongText;
    if (_streamer!=null)
    {
      _streamer.start(stationId, songId, url, type, protocol, playMode);
    }    
  }
  
  /**
   * Unmutes before stopping, so a stream muted by muteBriefly does not stay muted once playback
   * ends.
   */
  public static void stop()
  {
    if (_theService!=null)
    {
      // unmute music stream
      try
      {  
        ((AudioManager)_theService.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(
          AudioManager.STREAM_MUSIC, false);
      } 
      catch (Exception e) {}  
    }
    if (_streamer!=null)
    {
      _streamer.stop();
    }
  }
  
  /**
   * With no prerolls, the streams go straight to the streamer; otherwise they go only to the
   * listener together with the prerolls, and reportStreamsAfterPrerolls later hands them to the
   * streamer. If no listener is attached in that case, the streams are delivered nowhere.
   */
  public static void reportStreams(
      String[] streams, 
      int[] streamTypes,
      int[] streamProtocols,
      String streamsMessage,
      Engine.Preroll[] prerolls,
      int tagPlayMode)
  {
    if (_streamer!=null)
    {
      // Called in both branches, before either the streams or the preroll list is passed on.
      _streamer.reportPrerolls();
      if (prerolls==null || prerolls.length==0)
      {
        _streamer.reportStreams(
            streams, 
            streamTypes,
            streamProtocols,
            streamsMessage,
            tagPlayMode);
      }
      else
      {
        if (_listener!=null)
        {
          _listener.showPrerolls(
              streams,
              streamTypes,              
              streamProtocols, 
              streamsMessage,
              prerolls,
              tagPlayMode);          
        }
      }
    }    
  }
  
  public static void reportStreamsAfterPrerolls(
      String[] streams, 
      int[] streamTypes,
      int[] streamProtocols,
      String streamsMessage,
      int tagPlayMode)
  {
    if (_streamer!=null)
    {
      // Signals the end of prerolls before handing over the streams, pairing with the
      // reportPrerolls call in reportStreams.
      _streamer.reportPrerollsDone();
      _streamer.reportStreams(
    	  streams, 
          streamTypes, 
          streamProtocols,
          streamsMessage,
          tagPlayMode);
    }      
  }  
  
  /**
   * Unlike its neighbours this is an instance method, so it must be called on the service object.
   */
  public void reportCompletion()
  {
    if (_listener  != null)
    {  
      _listener.reportPlayCompleted();
    }
  }
  
  public static void playPreroll(String url, int type, int protocol, int tagPlayMode)
  {
    if (_streamer!=null)
    {
      _streamer.playPreroll(url, type, protocol, tagPlayMode);
    }
  }
  
  /**
   * Both queries return false while no streamer exists.
   */
  public static boolean canPlay()
  {
    return _streamer!=null ? _streamer.canPlay() : false;
  }
  
  public static boolean canStop()
  {
    return _streamer!=null ? _streamer.canStop() : false;
  }
  
  private static String _notificationShortText = "";
  private static String _notificationLongText = "";
  
  /**
   * Every status reaches the listener. While playing, the service is moved to the foreground under
   * notification id 17, built from the texts of the last start call; any non-playing status leaves
   * the foreground and removes the notification.
   */
  public static void reportStatus(String info, boolean isPlaying)
  {
    if (_listener != null)
    {
      _listener.updateStreamingStatus(info);
    }
    if (_theService != null)
    {      
      if (isPlaying)
      {
        Notification notification = Notifier.createNotification(_theService.getApplicationContext(), _notificationShortText, _notificationLongText);
        _theService.startForeground(17, notification);
      }
      else
      {
        _theService.stopForeground(true);
      }
    }    
  }
  
  public static void reportAlert(String info, String lastFailureSummary, long sessionStartTime)
  {
    if (_listener != null)
    {
      _listener.announceStreamingAlert(info, lastFailureSummary, sessionStartTime);
    }
  }
  
  public static void fireAndForgetReportClientEvent(String eventTag, int stationId, String eventDetails)
  {
    // A negative station id, e.g. -1, is sent as 0; events are dropped until setListener has
    // cached the version.
    if (_version!=null)
    {
      int id = stationId;
      if (id<0) id = 0;
      byte[] request = xmlEncodeReportClientEvent(_userId, _userGuid, eventTag, id, eventDetails);
      fireAndForget(request);
    }
  }
  
  /**
   * Appends a ReportClientEvent type and a Params block holding StationID, Type and Text, with
   * type and text passed through XML.formatAsXML. It returns null if UTF-8 encoding fails, and
   * fireAndForget skips a null request.
   */
  private static byte[] xmlEncodeReportClientEvent(String clientId, String clientGuid, String type, int stationId, String text)
  {
    StringBuffer sb = beginRequest(clientId, clientGuid);
    sb.append("ReportClientEvent\"");
    sb.append("><Params><StationID>");
    sb.append(stationId);
    sb.append("</StationID><Type>");
    sb.append(XML.formatAsXML(type));
    sb.append("</Type><Text>");
    sb.append(XML.formatAsXML(text));    
    sb.append("</Text></Params></Request>");
    byte[] requestBytes = null;
    try
    {
      requestBytes = sb.toString().getBytes("UTF-8");
    }
    catch (Exception e) { } 
    return requestBytes;
  }
  
  /**
   * Leaves the type attribute open, so the caller must append the type value, its closing quote
   * and the rest of the element. customid is omitted when no customization id was cached; the
   * other values are appended as-is, so a null is written as the text null.
   */
  private static StringBuffer beginRequest(String clientId, String clientGuid)
  {
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    sb.append("<Request");
    sb.append(" clientversion=\"DR:");
    sb.append(_version);
    sb.append("\" clientid=\"");
    sb.append(clientId);
    sb.append("\" clientguid=\"");
    sb.append(clientGuid);
    if (_serverCustomizationId!=null)
    {  
      sb.append("\" customid=\"");
      sb.append(_serverCustomizationId);
    }
    sb.append("\" localeid=\"");
    sb.append(_localeId);
    sb.append("\" type=\"");
    return sb;
  }
  
  private static void fireAndForget(byte[] request)
  {
    if (request!=null)
    {  
      // No additional info is passed with the request.
      Engine.postToServer(request, null,false);
    }
  }
  
  /**
   * A non-null value marks that identity has been cached; it is also sent as clientversion after
   * the DR: prefix.
   */
  private static String _version = null;
  private static String _serverCustomizationId = null;
  
  /**
   * Mutes the music stream, sleeps three seconds, then unmutes; each step swallows its own
   * exception, so an interrupted sleep still ends with an unmute.
   */
  private static class MuteUnmuteThread extends Thread
  {
    private Context _context;

    public MuteUnmuteThread(Context context) 
    {  
      _context = context; 
    }

    public void run()
    {
      try
      {
        ((AudioManager)_context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(
            AudioManager.STREAM_MUSIC, true);
      } 
      catch (Exception e) {}

      try { sleep(3000); }
      catch (Exception ignore)
      {
        // intentionally do nothing here
      }

      try
      {
        ((AudioManager)_context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(
            AudioManager.STREAM_MUSIC, false);
      } 
      catch (Exception e) {}
    }
  }
  
  /**
   * Runs on its own thread so the three-second wait never blocks the caller; does nothing before
   * onCreate or after onDestroy.
   */
  public static void muteBriefly()
  {
    if (_theService!=null)
    {
      // mute the music stream for a few seconds on a background thread
      MuteUnmuteThread t = new MuteUnmuteThread(_theService);
      t.start();
    }
  }
}
