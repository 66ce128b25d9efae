/*
 * Checks the reminder from end to end. Choosing a time in MainActivity's dialog must leave one
 * daily wake-up alarm at that hour, and choosing off must leave none. Firing the alarm must post
 * one notification that opens MainActivity. A fresh activity is launched before each test, and the
 * alarm service's shadow records what was scheduled.
 */
package org.pelrinix.mirror_komachi.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.activities.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private MainActivity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Opens the time dialog from the info button, picks a row and confirms, as the user would.
	 */
	private void choose(int position) {
		activity.findViewById(R.id.info_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.time_list)).performItemClick(null, position, position);
		dialog.findViewById(R.id.ok_button).performClick();
	}

	@Test
	public void chosenTimeSchedulesDailyAlarmAndOffCancelsIt() {
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		long before = Calendar.getInstance().getTimeInMillis();
		choose(1);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The trigger lies within 24 hours after the moment before choosing, since setTimer moves
		// an hour that has passed to the next day.
		assertTrue(alarm.triggerAtTime > before && alarm.triggerAtTime <= before + AlarmManager.INTERVAL_DAY);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// Row 1 is 9 o'clock, on the hour.
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));

		// Row 5 is off, which cancels the alarm and schedules nothing.
		choose(5);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void alarmPostsNotificationThatOpensTheApp() throws Exception {
		// Row 4 is 21 o'clock; any time will do, since the alarm is sent by hand.
		choose(4);
		// Sends the scheduled PendingIntent directly; idling the looper delivers the broadcast to
		// AlarmReceiver.
		alarms.getScheduledAlarms().get(0).operation.send();
		ShadowLooper.idleMainLooper();

		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		// The notification's content intent must target MainActivity.
		assertEquals(MainActivity.class.getName(),
				shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
