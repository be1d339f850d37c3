/*
 * Lets the user change the registered email address and the play-automatically option. A changed,
 * valid email is sent to the server through Engine, the inputs are locked, and the screen waits
 * for reportClientId, which stores the email and closes the screen. While the screen is resumed, a
 * timer ticks every five seconds through a Handler, so timerTicked runs on the UI thread. It can
 * unlock the inputs after a minute with no reply. The checkbox is saved in onPause, and only when
 * its value changed.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MyDetailsActivity extends Activity implements View.OnClickListener {

	// ************************************************************
	// Our constants
	// ************************************************************

	private final static int TIMER_RATE = 5000; // in milliseconds
	
	
	// ************************************************************
	// Our variables
	// ************************************************************

	private static MyDetailsActivity _theActivity = null;
	
	EditText _email;
	Button _ok;
	Button _cancel;
	TextView _status;

	/**
	 * True from the submit of a new email until a reply or the timeout; reportClientId acts only
	 * while it is set.
	 */
	private boolean _wannaGo;
	
	private Timer _timer;
	/**
	 * -1 means nothing has been submitted, so ticks do nothing; a submit sets it to 0 to start
	 * counting.
	 */
	private int _timerCount;
	private Handler _timerHandler;

	
	// ************************************************************
	// Various overrides
	// ************************************************************
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydetails);
		
		setTitle(Localization.getString("LABEL_MY_DETAILS"));
		((TextView)findViewById(R.id.caption)).setText(Localization.getString("LABEL_EMAIL_ADDRESS"));
		
		_email = (EditText)findViewById(R.id.email);
		_email.setText(Engine.theEngine().user().email());

		_ok = (Button)findViewById(R.id.ok);
		_ok.setText(Localization.getString("ANDROID_UPDATE"));
		_ok.setOnClickListener(this);
		_cancel = (Button)findViewById(R.id.cancel);
		_cancel.setText(Localization.getString("BUTTON_CANCEL"));
		_cancel.setOnClickListener(this);
		_cancel.requestFocus();
		
		_status = (TextView)findViewById(R.id.status);
		_status.setTextColor(Color.WHITE);
		
		CheckBox playautomatically = (CheckBox)findViewById(R.id.playautomatically);
		playautomatically.setText(Localization.getString("ANDROID_PLAY_AUTOMATICALLY"));
		playautomatically.setChecked(Engine.theEngine().user().playAutomatically());
		
		_wannaGo = false;
		
		_timer = null;
		_timerCount = -1;
		// The Handler is created on the UI thread in onCreate, so messages sent from the Timer's
		// own thread are handled on the UI thread, where views can be changed.
		_timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				timerTicked();
			}
		};

		_theActivity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		_timer = new Timer();
		// An initial delay of 0 fires a tick as soon as the screen resumes, then one every
		// TIMER_RATE ms.
		_timer.scheduleAtFixedRate(new TimerTask() {
	        @Override 
	        public void run() {
	        	_timerHandler.sendEmptyMessage(0);
	        }
	    }, 0, TIMER_RATE);	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cancelling here means there are no ticks, and so no timeout counting, while the screen
		// is paused.
		if ( _timer != null ) {
			_timer.cancel();
			_timer = null;
		}
		
		boolean save = false;

		// play automatically
		CheckBox cb = (CheckBox)findViewById(R.id.playautomatically);
		boolean playAutomatically = cb.isChecked();
		if ( playAutomatically != Engine.theEngine().user().playAutomatically() ) {
			Engine.theEngine().user().setPlayAutomatically(playAutomatically);
			save = true;
		}

		if ( save )
			Engine.theEngine().user().saveToPersistentStore();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		_theActivity = null;
		super.onDestroy();
	}

	public void onClick(View v) {
		if ( v.equals(_cancel) ) {
			finish();
		} else {
			_status.setTextColor(Color.WHITE);
			_status.setText("");
			String email = _email.getText().toString();
			// An unchanged address, compared ignoring case, closes the screen without contacting
			// the server.
			if ( email.equalsIgnoreCase(Engine.theEngine().user().email()) ) {
				finish();
			} else if ( Utils.isEmailValid(email) ) {
				if ( !Utils.areWeOnline() )
					Utils.displayOfflineMessage(this);
				else {
					Engine.postToServerUserRegistration(Utils.getDeviceModel(), Utils.getDeviceID(), Utils.getDeviceOSVersion(), Utils.getDeviceWidth(), Utils.getDeviceHeight(), email);
					// Counting restarts at 0, so the 60 s timeout is measured from this submit.
					_timerCount = 0;
					_email.setEnabled(false);
					_ok.setEnabled(false);
					_cancel.setEnabled(false);
					_wannaGo = true;
					_status.setText(Localization.getString("LABEL_UPDATING"));
				}
			} else {
				_status.setTextColor(Color.RED);
				_status.setText(Localization.getString("LABEL_DETAILS_VALID_EMAIL"));
				_email.requestFocus();
			}
		}

	}

	private void timerTicked() {
		if ( _timerCount != -1 ) {
			_timerCount++;
			// 12 ticks × 5000 ms = 60 s without a reply shows the retry message, and the inputs come
			// back. The count restarts at 0.
			if ( _timerCount >= 12 ) {
				_timerCount = 0;
				if ( _wannaGo ) {
					_status.setTextColor(Color.RED);
					_status.setText(Localization.getString("LABEL_EMAIL_TRYAGAIN"));
					_email.setEnabled(true);
					_ok.setEnabled(true);
					_cancel.setEnabled(true);
					_wannaGo = false;
				}
			}
		}
	}
	
	public static void reportClientId() {
		if ( _theActivity != null ) {
			// Nothing happens unless a submit is pending, so a reply that comes after the timeout
			// has reset _wannaGo changes nothing.
			if ( _theActivity._wannaGo ) {
				Engine.theEngine().user().setEmail(_theActivity._email.getText().toString());
				Engine.theEngine().user().saveToPersistentStore();
				_theActivity.finish();
			}
		}
	}
	
}
