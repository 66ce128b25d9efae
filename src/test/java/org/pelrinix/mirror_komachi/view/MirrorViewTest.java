/*
 * Robolectric tests of the mirror screen. With one front-facing camera registered, MainActivity is
 * launched, its start button opens the mirror, and the preview surface is reported created, so
 * CameraPreview opens and starts the camera. The tests then push synthetic NV21 frames through the
 * camera's preview callback and dispatch taps and two-finger pinches to SurfaceLayout. They check
 * the static flags, SV2's visibility, the overlay frame and the Bitmap that CP2 holds, which is
 * read by reflection.
 */
package org.pelrinix.mirror_komachi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.activities.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MirrorViewTest {

	/**
	 * Frame size the tests take the shadow camera's preview to have; the layout and bitmap size
	 * checks depend on it.
	 */
	private static final int W = 640;
	private static final int H = 480;

	private MainActivity activity;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, info);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.mirror_button).performClick();
		// Idling lets the mirror screen finish building before its surface is reported.
		ShadowLooper.idleMainLooper();
		surface(MirrorView.SV, true);
	}

	/** The host's part: the preview surface comes or goes. */
	private static void surface(SurfaceView view, boolean created) {
		// No real surface is ever created here, so the test calls each registered callback the way
		// the system would.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	private static Camera camera() {
		return ReflectionHelpers.getField(MirrorView.CP, "mCamera");
	}

	private static Bitmap held() {
		return ReflectionHelpers.getField(MirrorView.CP2, "mBitmap");
	}

	/** A frame whose sensor rows above the middle are white and the rest black. */
	private static void frame() {
		// NV21 size: W*H luma bytes plus half as many chroma bytes.
		byte[] data = new byte[W * H * 3 / 2];
		// The first half of the luma plane, sensor rows 0..H/2-1, is white, and the rest stays 0,
		// black.
		Arrays.fill(data, 0, W * H / 2, (byte) 255);
		// Chroma 128 carries no colour, so every pixel converts to pure white or pure black.
		Arrays.fill(data, W * H, data.length, (byte) 128);
		shadowOf(camera()).invokePreviewCallback(data);
	}

	/** Whether the picture on the second surface is mirrored, as the front preview shows it. */
	private static boolean heldIsMirrored() {
		Bitmap bitmap = held();
		int y = bitmap.getHeight() / 2;
		int left = bitmap.getPixel(10, y);
		int right = bitmap.getPixel(bitmap.getWidth() - 10, y);
		assertTrue(left != right);
		// Upright, the sensor rows run across the width, so the white rows land on one side:
		// mirror mode reads the last sensor row at the left, which makes the left black and the
		// right white.
		return right == Color.WHITE;
	}

	private int overlay() {
		ImageView view = (ImageView) activity.findViewById(R.id.mirror_overlay);
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	private void tap() {
		View area = activity.findViewById(R.id.SurfaceLayout);
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, count as a click on the area.
		area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Two fingers on the mirror area, their distance going through the given spans. */
	private void pinch(float... spans) {
		View area = activity.findViewById(R.id.SurfaceLayout);
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].y = coords[1].y = 200;
		for (int i = 0; i < spans.length; i++) {
			// Both fingers sit symmetrically about x = 160, so their distance equals the given
			// span.
			coords[0].x = 160 - spans[i] / 2;
			coords[1].x = 160 + spans[i] / 2;
			if (i == 0) {
				area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			// The first step adds the second finger with POINTER_DOWN at index 1, which
			// CameraPreview turns into a cancel of the tap; later steps are moves that change the
			// span.
			int action = (i == 0) ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			area.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		long end = now + 20 * spans.length;
		// Lifting the second finger and then the first ends the gesture.
		area.dispatchTouchEvent(MotionEvent.obtain(now, end, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		area.dispatchTouchEvent(MotionEvent.obtain(now, end, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mirrorOpensFrontCameraAndPreviews() {
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(90, shadowOf(camera()).getDisplayOrientation());
		int height = activity.findViewById(R.id.SurfaceLayout).getHeight();
		assertEquals(height, MirrorView.SV.getLayoutParams().height);
		// Width follows the 640x480 preview turned upright: height * 480 / 640.
		assertEquals(height * H / W, MirrorView.SV.getLayoutParams().width);
		assertEquals(R.drawable.mirrorframe1, overlay());
		// SV2 is hidden while the live preview is moving, mirrored and unzoomed.
		assertEquals(View.INVISIBLE, MirrorView.SV2.getVisibility());
	}

	@Test
	public void tapHoldsTheMirroredPictureAndAnotherLetsItMove() {
		frame();
		tap();
		assertEquals(1, CameraPreview.STOP_FLG);
		assertEquals(R.drawable.mirrorframe2, overlay());
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
		Bitmap bitmap = held();
		// The held picture is the frame turned upright at 1x, 480 wide and 640 high.
		assertEquals(H, bitmap.getWidth());
		assertEquals(W, bitmap.getHeight());
		assertTrue(heldIsMirrored());
		frame();
		// A frame that arrives while held is ignored, so CP2 keeps the very same Bitmap.
		assertSame(bitmap, held());

		tap();
		assertEquals(0, CameraPreview.STOP_FLG);
		assertEquals(R.drawable.mirrorframe1, overlay());
		assertEquals(View.INVISIBLE, MirrorView.SV2.getVisibility());
	}

	@Test
	public void modeButtonShowsThePictureAsOthersSeeIt() {
		ImageView mode = (ImageView) activity.findViewById(R.id.mode_button);
		mode.performClick();
		assertEquals(1, CameraPreview.MODE_FLG);
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
		assertEquals(R.drawable.mirror_change_off, shadowOf(((BitmapDrawable) mode.getDrawable()).getBitmap()).getCreatedFromResId());
		frame();
		// Reverse mode puts the white on the left, unmirrored.
		assertTrue(!heldIsMirrored());

		mode.performClick();
		assertEquals(0, CameraPreview.MODE_FLG);
		assertEquals(View.INVISIBLE, MirrorView.SV2.getVisibility());
		assertEquals(R.drawable.mirror_change_on, shadowOf(((BitmapDrawable) mode.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void brightnessButtonsStepWithinTheCamerasRange() {
		activity.findViewById(R.id.tasu_button).performClick();
		// Starting from 0, the plus button raises the compensation to 1.
		assertEquals(1, camera().getParameters().getExposureCompensation());

		Camera.Parameters params = camera().getParameters();
		params.setExposureCompensation(params.getMaxExposureCompensation());
		camera().setParameters(params);
		activity.findViewById(R.id.tasu_button).performClick();
		// At the maximum a further step is refused, not wrapped round.
		assertEquals(params.getMaxExposureCompensation(), camera().getParameters().getExposureCompensation());

		params.setExposureCompensation(params.getMinExposureCompensation());
		camera().setParameters(params);
		activity.findViewById(R.id.hiku_button).performClick();
		assertEquals(params.getMinExposureCompensation(), camera().getParameters().getExposureCompensation());
		params.setExposureCompensation(0);
		camera().setParameters(params);
		activity.findViewById(R.id.hiku_button).performClick();
		// From 0 the minus button lowers it to -1.
		assertEquals(-1, camera().getParameters().getExposureCompensation());
	}

	@Test
	public void pinchZoomsThePictureAndPinchingBackEndsIt() {
		// Spans of 200, 240 and 300 scale by 1.5, above 1x, so scale mode starts without holding
		// the picture.
		pinch(200, 240, 300);
		assertEquals(1, MirrorView.CP.getScaleMode());
		assertEquals(0, CameraPreview.STOP_FLG);
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
		frame();
		// The zoomed crop is 480 / 1.5 = 320 wide, narrower than the full 480.
		assertTrue(held().getWidth() < H);

		// Spans of 300, 260 and 180 multiply the scale by 0.6, to 0.9, which is clamped to 1 and
		// ends scale mode.
		pinch(300, 260, 180);
		assertEquals(0, MirrorView.CP.getScaleMode());
		assertEquals(0, CameraPreview.STOP_FLG);
		assertEquals(View.INVISIBLE, MirrorView.SV2.getVisibility());
	}

	@Test
	public void secondSurfaceStaysWhileHeldReversedOrZoomed() {
		// SV2 must stay visible while any of hold, reverse or zoom is still on; each block turns
		// one on, toggles another and then checks the surface.
		frame();
		tap();
		activity.findViewById(R.id.mode_button).performClick();
		activity.findViewById(R.id.mode_button).performClick();
		// Reverse turned on and off while held: the hold alone still needs SV2.
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
		tap();
		// Releasing the hold with nothing else on hides it.
		assertEquals(View.INVISIBLE, MirrorView.SV2.getVisibility());

		activity.findViewById(R.id.mode_button).performClick();
		tap();
		tap();
		// Holding and releasing while reversed keeps SV2.
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
		activity.findViewById(R.id.mode_button).performClick();

		pinch(200, 240, 300);
		tap();
		tap();
		// Holding and releasing while zoomed keeps it too.
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
		activity.findViewById(R.id.mode_button).performClick();
		activity.findViewById(R.id.mode_button).performClick();
		// Reverse turned on and off while zoomed keeps it as well.
		assertEquals(View.VISIBLE, MirrorView.SV2.getVisibility());
	}

	@Test
	public void losingTheSurfaceReleasesTheCameraAndItsReturnReopensIt() {
		Camera first = camera();
		tap();
		// Destroying the surface releases the camera. Recreating it must open a new camera and
		// start moving again, even though the picture was held before.
		surface(MirrorView.SV, false);
		assertTrue(shadowOf(first).isReleased());

		surface(MirrorView.SV, true);
		Camera second = camera();
		assertNotNull(second);
		assertNotSame(first, second);
		assertTrue(shadowOf(second).isPreviewing());
		assertEquals(0, CameraPreview.STOP_FLG);
		assertEquals(R.drawable.mirrorframe1, overlay());
	}
}
