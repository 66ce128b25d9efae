// Stand-in for the Google Analytics v3 SDK's hit builder.
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> map = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		map.put(key, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		if (params != null) {
			map.putAll(params);
		}
		return this;
	}

	/** The URL's utm_source and utm_medium become the campaign source and medium. */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		// Only source and medium are read, while the SDK also takes utm_campaign, utm_term and
		// utm_content from the URL.
		Uri uri = Uri.parse(url);
		putIfPresent("&cs", uri.getQueryParameter("utm_source"));
		putIfPresent("&cm", uri.getQueryParameter("utm_medium"));
		return this;
	}

	private void putIfPresent(String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(map);
	}
}
