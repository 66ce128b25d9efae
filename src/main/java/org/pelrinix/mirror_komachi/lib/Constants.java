/*
 * Holds the fixed values the ad and analytics libraries are set up with: application codes, ids
 * and keys, and two boolean flags named for test mode.
 */
package org.pelrinix.mirror_komachi.lib;

/**
 * 広告・解析SDKの設定値. The codes are placeholders, to be replaced with the ones issued for the app.
 */
public class Constants {
	public static final String directtap_applicationCode = "YOUR_DIRECTTAP_APPLICATION_CODE";
	public static final boolean test_directtap = true;
	public static final String exchanger_applicationCode = "YOUR_EXCHANGER_APPLICATION_CODE";
	public static final boolean test_mode = true;
	public static final String FACEBOOK_ID = "YOUR_FACEBOOK_ID";
	public static final int nend_spotID = 0;
	public static final String nend_apiKey = "YOUR_NEND_API_KEY";
	public static final String admob_unitID = "YOUR_ADMOB_UNIT_ID";
}
