/*
 * First-run registration screen: the user enters an email, a registration request is posted, and
 * the static callbacks reportClientId, reportStations and reportNoRegistration advance or end the
 * flow through the instance held in _theActivity. _wannaGo tracks the stage: 0 idle, 1 waiting for
 * a client id, 2 waiting for preset stations. While resumed, a timer ticks every 5 seconds and
 * gives each stage a 60-second timeout, after which the form is re-enabled with a failure message.
 * On success the user, the station list and the widget data are saved, and the activity finishes.
 */
package com.bralevio.rc.PKPWR;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class WizardActivity extends OurActivity implements View.OnClickListener {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(_largeScreen?R.layout.wizard_large:R.layout.wizard); // our own layout
        
        // find our various widgets
		_caption=(TextView)findViewById(R.id.caption);
		_caption.setText(getResources().getString(R.string.app_description));		
		((TextView)findViewById(R.id.welcome)).setText(Localization.getString("LABEL_WELCOME")+"\n\n"+Localization.getString("ANDROID_ENTER_EMAIL")); 				
		_email=(EditText)findViewById(R.id.email);
		_email.setText(EmailAddress.getEmail(this));
        _go=(Button)findViewById(R.id.go);
        _go.setText(Localization.getString("ANDROID_START"));
        _go.setOnClickListener(this);
        _status=(TextView)findViewById(R.id.status);
        _status.setTextColor(0xffffffff);
        _status.setText(Localization.getString("ANDROID_EMAIL_APOLOGY"));
        
        _wannaGo=0;
        _timer=null;
        _timerCount=0;
        // Created in onCreate so handleMessage runs on the main thread, where views may be
        // changed; the timer thread only posts empty messages to it.
        _timerHandler=new Handler() {
        	@Override
				public void handleMessage(Message msg) {
        			timerTicked();
				}
        };
        
        // Lets the static report callbacks reach this instance; cleared in onDestroy.
        _theActivity=this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new Timer starts on each resume with an immediate first tick; resetting _timerCount
		// here means a pause restarts the timeout.
		_timer=new Timer();
		_timerCount=0;
		_timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					_timerHandler.sendEmptyMessage(0);
				}
			}, 0L, TIMER_RATE);
		
		// Paired with stopAskingForUpdate in onPause.
		Mapping.askForUpdate(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
        if (_timer!=null) {
        	_timer.cancel();
        	_timer=null;
        }	
        
        Mapping.stopAskingForUpdate(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		_theActivity=null;
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		
		_status.setTextColor(0xffffffff);
		_status.setText("");
		
		String email=_email.getText().toString();
		if (!Utils.isEmailValid(email)) {
			Toast.makeText(this, Localization.getString("LABEL_DETAILS_VALID_EMAIL"), Toast.LENGTH_LONG).show();
			_email.requestFocus();
			return;
		}
		
		if (!Utils.areWeOnline()) {
			Utils.displayOfflineMessage(this);
			return;
		}
		
		// The reply is not returned here; it arrives later through the static report methods.
		Engine.postToServerUserRegistration(Utils.getDeviceModel(),
												 Utils.getDeviceID(),
												 Utils.getDeviceOSVersion(),
												 Utils.getDeviceWidth(),
												 Utils.getDeviceHeight(),
												 email);	
		
		// Inputs stay disabled while waiting; the timeout restarts as stage 1 begins.
		_email.setEnabled(false);
		_go.setEnabled(false);
		_timerCount=0;
		_wannaGo=1;
	}

	private void timerTicked() {
		
		_timerCount++;
		
		// just wait, don't show anything to the user
		// until enough ticks have passed
		if (_timerCount>=12) { 
			// 12 ticks at the 5-second TIMER_RATE make 60 seconds; the count also resets while
			// idle.
			_timerCount=0;
			if (_wannaGo>0) { // we've been waiting 60 seconds and something's wrong
				_status.setTextColor(0xffff0000);
				_status.setText(Localization.getString("ANDROID_FAILED_REGISTRATION"));
				// In stage 2 the partly registered user data is cleared before the user can retry.
				if (_wannaGo==2)
					Engine.theEngine().user().clear();
				_email.setEnabled(true);
				_go.setEnabled(true);		
				_wannaGo=0;
			}
		}
	}
	
	public static void reportClientId() {
		// Advances only from stage 1, so a late or repeated client id report is ignored; asking
		// for preset stations moves to stage 2 with a fresh timeout.
		if (_theActivity!=null && _theActivity._wannaGo==1) {
			Engine.postToServerGetPresetStations();
			_theActivity._timerCount=0;
			_theActivity._wannaGo=2;
		}
	}
	
	public static void reportNoRegistration() {
		if (_theActivity!=null) {
			String message=Engine.theEngine().user().message();
			// Only a non-null server message ends the flow; both inputs stay disabled and the
			// stage returns to 0, so the timeout never re-enables them.
			if (message!=null) {
				_theActivity._status.setTextColor(0xffff0000);
				_theActivity._status.setText(message);
				_theActivity._email.setEnabled(false);
				_theActivity._go.setEnabled(false);
				_theActivity._wannaGo=0;
			}
		}
	}
	
	public static void reportStations() {
		if (_theActivity!=null && _theActivity._wannaGo==2) {
			
			User user=Engine.theEngine().user();
			user.setEmail(_theActivity._email.getText().toString());
			// A user with no stations gets up to the first 10 from the database, and the first
			// database station becomes current whenever one exists.
			if (user.nStationIds()==0) {
				for (int i=0; i<Engine.theEngine().database().nStations() && i<10; i++)
					user.addStationId(Engine.theEngine().database().stations()[i].id());
			}
			if (Engine.theEngine().database().nStations()>0)
				user.setCurrentStation(Engine.theEngine().database().stations()[0]);
			
			Engine.theEngine().database().saveXmlToPersistentStore(user);
			user.saveToPersistentStore();
			
			Database.Station currentStation=null;
			// An index outside the user's ids leaves no current station; the widget is told
			// playback is allowed unless streamingAllowed() is -1.
			if (user.currentStationIndex()>=0 && user.currentStationIndex()<user.nStationIds())
				currentStation=Engine.theEngine().database().station(user.stationIds()[user.currentStationIndex()]);
			Utils.saveDataForWidgetToPersistentStore(currentStation, user.streamingAllowed()!=-1);
			
			_theActivity._wannaGo=0;
			
			// our job is done
			_theActivity.finish();
		}
	}
	
	EditText _email;
	Button _go;
	TextView _status;
	private Timer _timer;
	private int _timerCount;
	private Handler _timerHandler;
	private int _wannaGo;	
	private static final int TIMER_RATE=5*1000; // 5s
	private static WizardActivity _theActivity=null;
}
