// Stand-in for the Metaps Exchanger SDK's listener.
package com.metaps;

import android.app.Activity;

public interface ExchangerListener {
	void onStartWaiting(Activity activity);

	void onDismiss(Activity activity, int dismissType);

	void onShow(Activity activity);

	boolean onShowNotPossible(Activity activity, int showNotPossibleType);
}
