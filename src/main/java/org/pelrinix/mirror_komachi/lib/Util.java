/*
 * Converts a design coordinate system, 720 units across the screen's width, into real pixels, and
 * uses it to size and place views; it also schedules the daily reminder. Every conversion reads
 * the display metrics again from the activity, so the same design value follows whatever width the
 * device reports. setTimer reads the index the reminder dialog stored through PrefBase and arms
 * the repeating alarm that AlarmReceiver handles.
 */
package org.pelrinix.mirror_komachi.lib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Random;

import org.pelrinix.mirror_komachi.lib.db.PrefBase;

/**
 * Sizes and positions are given in design units, SUPPORTSIZEX (720) across the screen's width,
 * and turned into pixels here.
 */
public class Util {

	/**
	 * Both directions scale by the screen's width over this value, so one unit is the same number
	 * of pixels horizontally and vertically.
	 */
	public static int SUPPORTSIZEX = 720;
	public static int SUPPORTSIZEY = 1280;

	/**
	 * Key of the chosen notification index, the same as TopView's NOTIFY_NO.
	 */
	private static final String NOTIFY_NO = "NnotifyNo";

	/**
	 * Hours of notify_01..notify_05. Index 5, notify_off, sets no reminder.
	 */
	private static final int[] NOTIFY_HOURS = { 7, 9, 12, 18, 21 };

	private static final Random RANDOM = new Random();

	private static DisplayMetrics getMetrics(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	/**
	 * 画面の高さ(デザイン単位).
	 */
	public static int getDisplayHeight(Activity activity) {
		DisplayMetrics metrics = getMetrics(activity);
		// Height in design units, scaled by the width ratio: a 1080x1920 screen gives 1920 * 720 /
		// 1080 = 1280. Integer division rounds down.
		return metrics.heightPixels * SUPPORTSIZEX / metrics.widthPixels;
	}

	private static int toPixels(Activity activity, int size) {
		// Multiplies before dividing to keep integer precision: on a 1080-pixel-wide screen, 100
		// units become 100 * 1080 / 720 = 150 pixels.
		return size * getMetrics(activity).widthPixels / SUPPORTSIZEX;
	}

	public static void setImageSize(Activity activity, View view, int w, int h) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		lp.width = toPixels(activity, w);
		lp.height = toPixels(activity, h);
		view.setLayoutParams(lp);
	}

	/**
	 * 左上からの位置.
	 */
	public static void setPosition(Activity activity, View view, int left, int top) {
		// The cast requires a parent whose layout params carry margins; other params throw
		// ClassCastException.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		lp.leftMargin = toPixels(activity, left);
		lp.topMargin = toPixels(activity, top);
		view.setLayoutParams(lp);
	}

	/**
	 * 左下からの位置.
	 */
	public static void setPositionB(Activity activity, View view, int left, int bottom) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		lp.leftMargin = toPixels(activity, left);
		lp.bottomMargin = toPixels(activity, bottom);
		view.setLayoutParams(lp);
	}

	/**
	 * 0..max-1 の乱数.
	 */
	public static int getRandomID(int max) {
		// max must be positive, because Random.nextInt throws IllegalArgumentException for zero or
		// less.
		return RANDOM.nextInt(max);
	}

	/**
	 * Replaces the reminder alarm with one for the stored choice: daily at its hour, from the next
	 * time that hour comes, or none when the choice is off.
	 */
	public static void setTimer(Context context) {
		// The default 5 is the off entry, so an unset preference schedules nothing.
		int no = PrefBase.getSettings(context).getInt(NOTIFY_NO, 5);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Every call builds the same request code and target, so the cancel below removes
		// whichever reminder was set before.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0,
				new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(sender);
		// An index of 5 or higher is off and leaves the alarm cancelled.
		if (no >= NOTIFY_HOURS.length) {
			return;
		}

		Calendar calendar = Calendar.getInstance();
		long now = calendar.getTimeInMillis();
		calendar.set(Calendar.HOUR_OF_DAY, NOTIFY_HOURS[no]);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// If today's hour has already passed, or is this very millisecond, the alarm moves to
		// tomorrow: at 10:30 with choice 1 (9 o'clock) the first alarm is at 9:00 the next day.
		if (calendar.getTimeInMillis() <= now) {
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Repeats every 24 hours from that first trigger, and RTC_WAKEUP wakes the device to
		// deliver it.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, sender);
	}
}
