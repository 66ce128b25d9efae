// Stand-in for the DirectTap ad SDK: no ad server exists here, so the icon row stays empty.
package com.directtap;

import android.app.Activity;

public class DirectTap {

	public static class Starter {
		public Starter(Activity activity, String applicationCode) {
		}

		public Starter setTestMode(boolean testMode) {
			return this;
		}

		public void start() {
		}
	}

	public static class Icon {
		private final Activity activity;

		public Icon(Activity activity) {
			this.activity = activity;
		}

		public void setIconNumber(int number) {
		}

		public void setIconSize(int size) {
		}

		public void setRefreshTimeInterval(long millis) {
		}

		public DirectTapIcon build() {
			return new DirectTapIcon(activity);
		}
	}
}
