// Stand-in for the AID ad SDK: no ad server exists here, so no content ever loads.
package jp.live_aid.aid;

import android.app.Activity;

public class AdController {

	public enum CreativeStyle {
		POPUP_IMAGE
	}

	public enum DialogType {
		ON_DEMAND
	}

	public AdController(String mediaCode, Activity activity) {
	}

	public void setCreativeStyle(CreativeStyle style) {
	}

	public void startPreloading() {
	}

	public boolean hasLoadedContent() {
		return false;
	}

	public void showDialog(DialogType type) {
	}
}
