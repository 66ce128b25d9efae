/*
 * Gives every caller the same private SharedPreferences file, opened by name, so the readers and
 * writers of a key such as the reminder choice meet in one place.
 */
package org.pelrinix.mirror_komachi.lib.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ共通のSharedPreferences. Every setting of the app is kept in this one file.
 */
public class PrefBase {

	private static final String PREF_NAME = "mirror_komachi";

	public static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getEditor(Context context) {
		return getSettings(context).edit();
	}
}
