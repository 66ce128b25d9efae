// Stand-in for the Metaps Exchanger SDK: no exchange server exists here, so no screen can show.
package com.metaps;

import android.app.Activity;

public class Exchanger {

	public static void start(Activity activity, String applicationCode, int orientation, boolean testMode) {
	}

	public static void showFullScreen(Activity activity, ExchangerListener listener, boolean testMode) {
		showNotPossible(activity, listener);
	}

	/** With no finish screen to show the app finishes, unless the listener keeps it. */
	public static void showFinishScreen(Activity activity, ExchangerListener listener, boolean testMode) {
		if (!showNotPossible(activity, listener)) {
			activity.finish();
		}
	}

	private static boolean showNotPossible(Activity activity, ExchangerListener listener) {
		if (listener == null) {
			return false;
		}
		listener.onStartWaiting(activity);
		return listener.onShowNotPossible(activity, 0);
	}
}
