/*
 * Records that an MMS has arrived, in a static flag that MmsDownloadedReceiver reads and clears.
 */
package com.bralevio.rc.PKPWR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
	// ************************************************************
	// Our variables
	// ************************************************************
	
	private static boolean _sureItIsMms = false;

	// ************************************************************
	// Overrides
	// ************************************************************
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // The flag is set only for the MMS MIME type and is never cleared here; it stays true
	    // across broadcasts until mmsHandled resets it.
	    String data_type = intent.getType();
	    if (data_type != null && data_type.equals("application/vnd.wap.mms-message") )
	       _sureItIsMms = true;
	}
	
	// ************************************************************
	// Our static methods
	// ************************************************************
	
	public static boolean sureItIsMms() {
		return _sureItIsMms;
	}
	
	public static void mmsHandled() {
		_sureItIsMms = false;
	}
}
