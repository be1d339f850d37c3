/*
 * Shows the installed version and a checking message, then sends a status request to the server;
 * the answer arrives later through the static reportStatus, which hands it to whichever instance
 * is open.
 */
package com.bralevio.rc.PKPWR;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CheckForUpgradeActivity extends Activity
{
	/**
	 * Set in onCreate and cleared in onDestroy, so a report that arrives while no screen is open
	 * is dropped.
	 */
	private static CheckForUpgradeActivity _theActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.checkforupgrade);
        setTitle(getResources().getString(R.string.app_description));
		
        ((TextView)findViewById(R.id.version)).setText(Localization.getString("LABEL_CURRENT_VER") + " " + Utils.getMyVersion());
        ((TextView)findViewById(R.id.text)).setText(Localization.getString("LABEL_UPGRADE_CHECK"));
        
        // Set before the request is posted, so even an immediate answer reaches this screen.
        _theActivity = this;
        
		Engine.postToServerGetStatus(true, true);
	}
	
	@Override
	protected void onDestroy() {
		_theActivity = null;
		super.onDestroy();
	}

	public static void reportStatus(int statusEtc) {
		if(_theActivity != null) {
			_theActivity.actOnStatus(statusEtc);
		}
	}
	
	private void actOnStatus(int statusEtc) {
		// STATUS_OK: the installed version is already the latest
		if (statusEtc == Engine.RESPONSE_IS_STATUS_OK) {
	        ((TextView)findViewById(R.id.text)).setText(Localization.getString("LABEL_CURRENT_VER_OK"));
		} else {
			// Any other status closes the screen.
			finish();
		}
	}
}
