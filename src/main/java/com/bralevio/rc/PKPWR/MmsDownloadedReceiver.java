/*
 * Reacts to a downloaded-message broadcast: if MmsReceiver has flagged an incoming MMS, the flag
 * is cleared and streaming mutes briefly, so one flagged MMS leads to at most one mute.
 */
package com.bralevio.rc.PKPWR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsDownloadedReceiver extends BroadcastReceiver {
	// ************************************************************
	// Our variables
	// ************************************************************
	
	private static boolean _sureItIsMms = false;

	// ************************************************************
	// Overrides
	// ************************************************************
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if ( MmsReceiver.sureItIsMms() ) {
    		MmsReceiver.mmsHandled();
       		StreamingService.muteBriefly();
        }
	}
	
}
