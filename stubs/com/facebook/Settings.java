// Stand-in for the Facebook SDK: no server exists here, so the install is only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("Settings", "install of " + applicationId + " not published: no server");
	}
}
