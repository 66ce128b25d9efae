// Stand-in for the nend ad SDK's banner: no ad server exists here, so every request fails.
package net.nend.android;

import android.content.Context;
import android.view.View;

public class NendAdView extends View {

	public enum NendError {
		FAILED_AD_REQUEST("Failed to ad request."),
		FAILED_AD_DOWNLOAD("Failed to ad download."),
		AD_SIZE_TOO_LARGE("Ad size is too large.");

		private final String message;

		NendError(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	private NendAdListener listener;
	private NendError error;

	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
	}

	/** An empty banner takes no room. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setListener(NendAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		error = NendError.FAILED_AD_REQUEST;
		if (listener != null) {
			listener.onFailedToReceiveAd(this);
		}
	}

	public NendError getNendError() {
		return error;
	}
}
