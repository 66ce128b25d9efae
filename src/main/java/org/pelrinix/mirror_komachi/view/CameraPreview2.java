/*
 * Draws the last Bitmap handed to it, stretched over the whole second surface, and draws it again
 * whenever that surface is created or resized, so the picture survives the surface coming back.
 * Media-overlay Z order places this surface above the preview's SurfaceView.
 */
package org.pelrinix.mirror_komachi.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.pelrinix.mirror_komachi.activities.MainActivity;

/**
 * Second surface above the live preview: it shows the picture made from the camera's frames
 * while the preview is held, reversed or zoomed.
 */
public class CameraPreview2 implements SurfaceHolder.Callback {

	private SurfaceHolder	mHolder	= null;
	/** 最後に渡された画像. */
	Bitmap					mBitmap	= null;

	public CameraPreview2(MainActivity activity, SurfaceView sv) {
		sv.setZOrderMediaOverlay(true);
		mHolder = sv.getHolder();
		mHolder.addCallback(this);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		draw();
	}

	/*
	 * 画像をサーフェス全体に描画. Nothing is drawn while the surface has no canvas.
	 */
	private void draw() {
		if (mBitmap == null) {
			return;
		}
		Canvas canvas = mHolder.lockCanvas();
		if (canvas == null) {
			return;
		}
		// A null source rect takes the whole bitmap and scales it to the canvas whatever its
		// aspect, so a 320x426 zoomed crop fills the same area as the full 480x640 picture.
		canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		mHolder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		draw();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
