/*
 * Shows a preroll advertisement: a black web view loading the preroll's visual URL, plus up to
 * three buttons built from its menu items. The preroll is looked up through the main activity by
 * the "Number" intent extra. The result is preset to cancelled, and only reportEndOfPlay marks it
 * OK, posts a "PLAY" event and finishes the screen, reaching the instance through a static
 * reference. Pressing back reports a cancelled event for the station given by the "Station" extra.
 * A button click posts the item's event and opens its URL in a viewing activity.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class PrerollActivity extends OurActivity implements View.OnClickListener {

	/**
	 * Live instance used by reportEndOfPlay. It is set at the end of onCreate and cleared in
	 * onDestroy only if it still points here, so an older instance's destruction does not clear a
	 * newer one.
	 */
	private static PrerollActivity _theActivity = null;
	Engine.Preroll _preroll;
	private Button _button1;
	private Button _button2;
	private Button _button3;
	private int _stationId;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Remains 0 when there are no extras or no matching preroll, so a back press then reports
        // station 0.
        _stationId = 0;
        
        setContentView(_largeScreen? R.layout.preroll_large : R.layout.preroll);
        
        ((TextView)findViewById(R.id.caption)).setText(Localization.getString("LABEL_ADVERTISEMENT")); // TODO set in theme?
        
        WebView webview = (WebView)findViewById(R.id.webview);
        webview.setBackgroundColor(0xff000000);

        _button1 = (Button)findViewById(R.id.button1);
        _button2 = (Button)findViewById(R.id.button2);
        _button3 = (Button)findViewById(R.id.button3);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        
        	_preroll = Engine.theEngine().mainActivity().preroll(extras.getInt("Number"));
            if (_preroll != null) {
            	
            	_stationId = extras.getInt("Station");

            	webview.loadUrl(_preroll._visualUrl);
            	
            	// Buttons are revealed in order for the first, second and third items, and items
            	// past the third get no button. Each shown button uses this activity as its
            	// listener.
            	if (_preroll._menuItems != null) {
            		Engine.Preroll.MenuItem m =  _preroll._menuItems[0];
            		_button1.setText(m._text);
            		_button1.setVisibility(View.VISIBLE);
            		_button1.setOnClickListener(this);
            		if (_preroll._menuItems.length > 1) {
                		m =  _preroll._menuItems[1];
                		_button2.setText(m._text);
                		_button2.setVisibility(View.VISIBLE);
                		_button2.setOnClickListener(this);
                		if (_preroll._menuItems.length > 2) {
                    		m =  _preroll._menuItems[2];
                    		_button3.setText(m._text);
                    		_button3.setVisibility(View.VISIBLE);
                    		_button3.setOnClickListener(this);
                		}
            		}
            	}
            }
        }
        
        // Stays cancelled unless reportEndOfPlay later sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        
        _theActivity = this;
    }
    
    @Override
    protected void onDestroy() {
        if (_theActivity == this)
            _theActivity = null;
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
     	 
    	String postBody = Streamer.formatForPosting(null);
    	StreamingService.fireAndForgetReportClientEvent("PreRollStreamingEnds_Cancelled", _stationId, postBody);
        super.onBackPressed();
    }

	@Override
    public void onClick(View v) {
    	
        if (_preroll != null && _preroll._menuItems != null) {

        	int index = -1;
        	// Matches the clicked view against the three buttons; any other view leaves index at
        	// -1 and nothing happens.
        	if (v.equals(_button1)) index = 0; else if (v.equals(_button2)) index = 1; else if (v.equals(_button3)) index = 2;
        	
        	if (index != -1) {
        		
        		Engine.Preroll.MenuItem mi = _preroll._menuItems[index];
        		
        		// The event is reported only when the item's _what is non-empty.
        		if (mi._what != null && mi._what.length() > 0)
        			Engine.postToServerReportClientPreRollEvent(_preroll._id, mi._what);
        		
        		String url = mi._url;
        		// Only a _urlType of exactly "1" has parameters appended through Utils before the
        		// URL is opened.
        		if (mi._urlType != null && mi._urlType.equals("1"))
        			url = Utils.appendParmsToUrl(url);
        		
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setData(Uri.parse(url));
        		startActivity(i);
        	}
        }
	}

	public static void reportEndOfPlay() {
		
		// Does nothing when no preroll screen is live.
		if (_theActivity != null) {
		
			Engine.postToServerReportClientPreRollEvent(_theActivity._preroll._id, "PLAY");
			_theActivity.setResult(Activity.RESULT_OK);
			_theActivity.finish();
		}
	}
}
