// Stand-in for the Google Analytics v3 SDK's tracker: a sent hit is logged with the fields set.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;
	private final Map<String, String> fields = new TreeMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<String, String>(fields);
		hit.putAll(params);
		// The hit is only logged, while the SDK queues it for dispatch to Analytics.
		Log.i("Tracker", trackingId + " hit " + hit);
	}
}
