/*
 * Briefly mutes the streaming service on every broadcast received, whatever the intent contains.
 */
package com.bralevio.rc.PKPWR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		StreamingService.muteBriefly();
	}
}
