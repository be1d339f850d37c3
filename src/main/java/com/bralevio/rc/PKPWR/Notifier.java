/*
 * Builds the playback notification for the streaming service but does not post it; posting is left
 * to the caller.
 */
package com.bralevio.rc.PKPWR;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class Notifier {
	private static final String TAG = "Notification";

	private static final int ID = 1;

	/**
	 * The ticker shows text, while the custom view shows a stop icon beside text and text2 on two
	 * lines. Any exception makes the result null, so callers must check it before using it.
	 */
	public static Notification createNotification(Context context, String text, String text2) {
		Notification note = null;
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			note = new Notification(R.drawable.menu_play, text, System.currentTimeMillis());
			Intent notificationIntent = new Intent(context, StreamingService.class);
			notificationIntent.putExtra("command", "stop");
			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.notification);
			view.setImageViewResource(R.id.icon, R.drawable.menu_stop);
			view.setTextViewText(R.id.text, text + "\n" + text2);
			note.contentView = view;
			// tapping the notification sends the stop command to the streaming service
			PendingIntent contentIntent = PendingIntent.getService(context, 0, notificationIntent, 0);
			note.contentIntent = contentIntent;
		} catch (Exception e) {
			note = null;
		}
		return note;
	}
}
