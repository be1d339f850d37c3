/*
 * Stops the streaming service on every broadcast it receives, ignoring what the intent carries.
 */
package com.bralevio.rc.PKPWR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		StreamingService.stop();
	}
}
