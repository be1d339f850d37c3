/*
 * Home-screen widget showing the current station and a play or stop button. The system update
 * callback and the broadcast sent by Utils.tellTheWidget both reach updateAll. updateAll first
 * reloads the XML file written by Utils.saveDataForWidgetToPersistentStore into _stationName and
 * _status, then rebuilds the views for each widget id. _status picks the button: -1 hides it, 0
 * shows play and 1 shows stop.
 */
package com.bralevio.rc.PKPWR;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.io.FileInputStream;

public class WidgetProvider extends AppWidgetProvider {
	
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAll(context, null, appWidgetManager, appWidgetIds);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

    }

    
    @Override
	public void onReceive(Context context, Intent intent) {
    	try {
	    	String act=intent.getAction();
	    	// The broadcast from Utils.tellTheWidget carries no widget ids, so the ids for this
	    	// provider class are fetched here; errors are ignored and super still runs.
	    	if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(act)) {	    		
	    		AppWidgetManager manager=AppWidgetManager.getInstance(context);
	    		ComponentName component=new ComponentName(context, getClass());
	    		int[] ids=manager.getAppWidgetIds(component);
	    		updateAll(context, intent, manager, ids);
	    	}
    	} catch (Exception ex) {    		
    	}
    	super.onReceive(context, intent);
	}

	private void updateAll(Context context, Intent updateIntent, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	
    	// Must run before the loop, which reads the fields it sets; one file read serves every
    	// widget id.
    	readData(context, updateIntent);
    	
        final int N = appWidgetIds.length;
        for (int i=0; i<N; i++) {
        	
            int appWidgetId=appWidgetIds[i];
            
            RemoteViews view=new RemoteViews(context.getPackageName(), R.layout.widget); // the layout we defined in widget.xml
            
            // action for the text area is launch the app
            Intent intent=new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(context, MainActivity.class));
            
            PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, 0);
            // Tapping anywhere in the frame starts MainActivity as a launcher would.
            view.setOnClickPendingIntent(R.id.framelayout, pendingIntent);

            // set stuff up
            view.setTextViewText(R.id.text, _stationName);
            if (_status==-1)
            	view.setInt(R.id.button, "setVisibility", View.GONE);
            else if (_status==0) {
            	view.setImageViewResource(R.id.button, R.drawable.wplaystates);
            	view.setInt(R.id.button, "setVisibility", View.VISIBLE);
            	// Play opens MainActivity with action "Play", while stop goes straight to
            	// StreamingService with command "stop".
            	Intent playIntent=new Intent(context, MainActivity.class);
        		playIntent.setAction("Play");
        		PendingIntent playPendingIntent=PendingIntent.getActivity(context, 0, playIntent, 0);
        		view.setOnClickPendingIntent(R.id.button, playPendingIntent);
            }
            else {
            	view.setImageViewResource(R.id.button, R.drawable.wstopstates);
            	view.setInt(R.id.button, "setVisibility", View.VISIBLE);
            	Intent stopIntent=new Intent(context, StreamingService.class);
        		stopIntent.putExtra("command", "stop");
        		PendingIntent stopPendingIntent=PendingIntent.getService(context, 0, stopIntent, 0);
        		view.setOnClickPendingIntent(R.id.button, stopPendingIntent);
            }
            
            // tell Android to update
            appWidgetManager.updateAppWidget(appWidgetId, view);
       }
    }
    
    private void readData(Context context, Intent updateIntent) {
    	XML xml;
    	try (FileInputStream fis=Utils.context().openFileInput(Utils.PERSISTENTSTORE_WIDGETFILENAME+Utils.serverCustomizationIdIfNotGeneric())) {
	    	xml=new XML(fis);
    	} catch (Exception ex) {
    		xml=new XML("");
    	}
    	
    	// Reset before parsing, so a missing, unreadable or invalid file ends as "No station" with
    	// the button hidden.
    	_stationName=null;
    	_status=-1;
    	
    	if (xml.isValid()) {
    		String temp=xml.getText(xml.getNode("WidgetData/Station"));
    		if (temp!=null)
    			_stationName=temp;
    		    		
    		temp=xml.getText(xml.getNode("WidgetData/Allowed"));
    		if (temp!=null)
    			_status=temp.equals("1")?0:-1;
    		
    		// When allowed, the service state refines the choice: canPlay gives play, otherwise
    		// canStop gives stop, and if neither holds, play is kept.
    		if (_status!=-1) {
    			if (StreamingService.canPlay())
    				_status=0;
    			else if (StreamingService.canStop())
    				_status=1;
    		}
    	}
    	    	   	  
    	if (_stationName==null)
    		_stationName="No station";
    }
    
    /**
     * Per-instance state written by readData and read by updateAll within the same call.
     */
    private String _stationName="";
    private int _status=-1;
}
