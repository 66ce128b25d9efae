/*
 * Runs the front camera's live preview on the SurfaceView and keeps the latest frame, so that
 * whenever the picture is held, reversed or zoomed it can be rebuilt as a Bitmap and pushed to
 * MirrorView.CP2 on SV2. The surface callbacks own the camera's life: surfaceCreated attaches,
 * sizes and starts it, asking MirrorView for a camera if none is held, and surfaceDestroyed stops
 * and releases it. STOP_FLG, MODE_FLG and mScaleMode are the state every path checks, and each
 * change to them ends in showFrame so CP2 is refreshed at once. Touches on SurfaceLayout feed a
 * pinch detector that drives setScale.
 */
package org.pelrinix.mirror_komachi.view;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.activities.MainActivity;

/**
 * Live preview of the front camera on SV. The preview shows the user mirrored, as the front
 * camera's preview does; wherever that can't show the picture (held, reverse mode, zoomed) the
 * latest frame is turned into a Bitmap for MirrorView.CP2.
 */
public class CameraPreview implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/** 0: 動いている 1: 停止中. */
	public static int STOP_FLG = 0;
	/** 0: ミラーモード(鏡像) 1: 反転モード(人から見た姿). */
	public static int MODE_FLG = 0;

	/** 縦画面用のプレビューの回転. */
	private static final int DISPLAY_ORIENTATION = 90;
	/** ピンチでの最大倍率. */
	private static final float MAX_SCALE = 3.0f;

	private SurfaceView		mSurfaceView = null;
	private int				mHeight		= 0;
	private Camera			mCamera		= null;
	private MirrorView		mMirrorView	= null;

	/** 最新のプレビューフレーム(NV21)とそのサイズ. */
	private byte[]	mFrame	= null;
	private int		mFrameW	= 0;
	private int		mFrameH	= 0;

	private float	mScale		= 1.0f;
	private int		mScaleMode	= 0;
	private ScaleGestureDetector mScaleDetector;

	@SuppressWarnings("deprecation")
	public CameraPreview(MainActivity activity, SurfaceView sv, int h, Camera camera, MirrorView mirrorView) {
		mSurfaceView = sv;
		mHeight = h;
		mCamera = camera;
		mMirrorView = mirrorView;
		// The flags are static and outlive this object, so a new preview resets them to moving and
		// mirror mode.
		STOP_FLG = 0;
		MODE_FLG = 0;

		SurfaceHolder holder = sv.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mScaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors multiply from event to event: spans going 200, 240, 300 give 1.2 * 1.25
				// = 1.5 times the scale, which setScale then clamps.
				setScale(mScale * detector.getScaleFactor());
				return true;
			}
		});
		// A second finger cancels the tap on the mirror area, so a pinch does not hold the
		// picture; a tap passes on to MirrorView's click listener.
		activity.findViewById(R.id.SurfaceLayout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Every event reaches the detector first; returning false lets the view's own
				// handling, including its click, run as well.
				mScaleDetector.onTouchEvent(event);
				if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// ACTION_CANCEL clears the view's pressed state, so lifting the fingers fires
					// no click.
					view.onTouchEvent(cancel);
					cancel.recycle();
				}
				return false;
			}
		});
	}

	/*
	 * 倍率変更. Scale mode lasts while the picture is zoomed beyond 1x.
	 */
	private void setScale(float scale) {
		// Clamped to 1..3, so 3.6 becomes 3 and 0.8 becomes 1; exactly 1.0 is reachable, which is
		// what ends scale mode.
		mScale = Math.max(1.0f, Math.min(scale, MAX_SCALE));
		if (mScale > 1.0f && mScaleMode == 0) {
			mScaleMode = 1;
			MirrorView.SV2.setVisibility(View.VISIBLE);
		} else if (mScale == 1.0f && mScaleMode == 1) {
			mScaleMode = 0;
			// SV2 stays visible when leaving scale mode if the picture is still held or reversed,
			// since it shows that picture too.
			if (MODE_FLG == 0 && STOP_FLG == 0) {
				MirrorView.SV2.setVisibility(View.INVISIBLE);
			}
		}
		showFrame();
	}

	public int getScaleMode() {
		return mScaleMode;
	}

	/*
	 * 停止・再開の切り替え. Holding shows the latest frame on CP2 and ignores later frames.
	 */
	public void switchPreview() {
		// Only the flag changes here; SV2's visibility is not touched by this method.
		if (STOP_FLG == 0) {
			STOP_FLG = 1;
			// Draws the frame received before the hold; onPreviewFrame drops later frames, so the
			// held picture stays.
			showFrame();
		} else {
			STOP_FLG = 0;
		}
	}

	public void setReverseMode() {
		MODE_FLG = 1;
		showFrame();
	}

	public void setMirrorMode() {
		MODE_FLG = 0;
		showFrame();
	}

	public void setPlusExposureCompensation() {
		changeExposureCompensation(1);
	}

	public void setMinusExposureCompensation() {
		changeExposureCompensation(-1);
	}

	/*
	 * 露出補正を1段階変更. It stays within the camera's range.
	 */
	private void changeExposureCompensation(int step) {
		Camera.Parameters params = mCamera.getParameters();
		int value = params.getExposureCompensation() + step;
		// A step out of range is ignored rather than clamped: at the maximum, +1 leaves the value
		// as it is.
		if (value < params.getMinExposureCompensation() || value > params.getMaxExposureCompensation()) {
			return;
		}
		params.setExposureCompensation(value);
		mCamera.setParameters(params);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (STOP_FLG == 1) {
			return;
		}
		// Only the reference is kept; the frame is converted right away if the picture is shown.
		mFrame = data;
		showFrame();
	}

	/*
	 * 最新フレームをCP2へ. Only while held, reversed or zoomed, when SV2 shows the picture.
	 */
	private void showFrame() {
		boolean shown = STOP_FLG == 1 || MODE_FLG == 1 || mScaleMode == 1;
		// mFrame is null until the first frame arrives, and CP2 until MirrorView sets it; in
		// either case nothing is drawn.
		if (shown && mFrame != null && MirrorView.CP2 != null) {
			MirrorView.CP2.setBitmap(toBitmap());
		}
	}

	/**
	 * Turns the NV21 frame upright for the portrait screen, mirrored as the preview shows it in
	 * mirror mode and unmirrored in reverse mode, cropped to the zoom around the centre.
	 */
	private Bitmap toBitmap() {
		// 縦画面での幅と高さ
		int portraitW = mFrameH;
		// The sensor frame is landscape, so its height becomes the portrait width: a 640x480 frame
		// gives a 480x640 picture.
		int portraitH = mFrameW;
		// The crop shrinks by the zoom and stays centred: at 1.5x it is 480 / 1.5 = 320 wide,
		// offset by (480 - 320) / 2 = 80.
		int w = (int) (portraitW / mScale);
		int h = (int) (portraitH / mScale);
		int offX = (portraitW - w) / 2;
		int offY = (portraitH - h) / 2;
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Portrait row y reads sensor column mFrameW - 1 - (y + offY), the 90-degree turn that
			// matches DISPLAY_ORIENTATION.
			int rx = mFrameW - 1 - (y + offY);
			for (int x = 0; x < w; x++) {
				int px = x + offX;
				// Mirror mode reads sensor rows from the far end, flipping left and right like the
				// live front preview, and reverse mode reads them in order: with 480 rows,
				// portrait x 0 reads row 479 in mirror mode and row 0 in reverse.
				int ry = (MODE_FLG == 0) ? mFrameH - 1 - px : px;
				pixels[y * w + x] = nv21ToColor(rx, ry);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	private int nv21ToColor(int x, int y) {
		// The full-resolution Y plane comes first, one byte per pixel; & 0xff turns the signed
		// byte into 0..255.
		int luma = mFrame[y * mFrameW + x] & 0xff;
		// Interleaved V,U pairs follow the Y plane, one pair per 2x2 block: y / 2 halves the row
		// and x & ~1 rounds to the pair's even column, so pixel (5, 3) reads index W*H + 1*W + 4.
		int uv = mFrameW * mFrameH + (y / 2) * mFrameW + (x & ~1);
		int v = (mFrame[uv] & 0xff) - 128;
		int u = (mFrame[uv + 1] & 0xff) - 128;
		// BT.601 conversion factors; clamp keeps each channel within a byte. Chroma bytes of 128
		// give u = v = 0, so r = g = b = luma.
		int r = clamp(luma + 1.402f * v);
		int g = clamp(luma - 0.344f * u - 0.714f * v);
		int b = clamp(luma + 1.772f * u);
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	private static int clamp(float value) {
		return (int) Math.max(0, Math.min(255, value));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// After surfaceDestroyed the camera is null, so a returning surface gets a new one through
		// MirrorView.
		if (mCamera == null) {
			mCamera = mMirrorView.cameraSetup();
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// A failure here is only printed, and the preview still starts.
			e.printStackTrace();
		}
		mCamera.setDisplayOrientation(DISPLAY_ORIENTATION);

		// プレビューの比率で高さをmHeightに合わせる
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mFrameW = size.width;
		mFrameH = size.height;
		ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
		lp.height = mHeight;
		// Width follows the preview's portrait ratio: a height of 1000 with a 640x480 preview
		// gives 1000 * 480 / 640 = 750.
		lp.width = mHeight * size.height / size.width;
		mSurfaceView.setLayoutParams(lp);

		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
		// A new start is always moving, whatever the hold state was before the surface went away.
		STOP_FLG = 0;
		mMirrorView.setupPauseStatus();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The callback is cleared before release so no frame arrives for a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mMirrorView.removeCamera();
	}
}
