/*
 * Turns the daily alarm that Util.setTimer schedules into a notification that starts MainActivity
 * when tapped and then clears itself.
 */
package org.pelrinix.mirror_komachi.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.activities.MainActivity;

/**
 * Util.setTimer のアラームで呼ばれ、アプリを開く通知を出す.
 */
public class AlarmReceiver extends BroadcastReceiver {

	/**
	 * The id is fixed, so each alarm replaces the previous notification instead of adding another
	 * one.
	 */
	private static final int NOTIFICATION_ID = 1;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		// Request code 0 with FLAG_UPDATE_CURRENT gives every alarm the same PendingIntent,
		// updated rather than created anew each time.
		PendingIntent open = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.komachimirror_logo)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notify_message))
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}
}
