/*
 * Builds the mirror screen. setup inflates the mirror layout into the container, opens the
 * front-facing camera and decodes overlay and button bitmaps into mBitmapList. It also registers a
 * global-layout listener that creates the two preview objects once the surface layout has a
 * height. Taps on the surface, mode and exposure buttons then drive the static CP preview, showing
 * or hiding the second SurfaceView SV2 and swapping the overlay between mirrorframe1 and
 * mirrorframe2. CP, CP2, SV and SV2 are static, so every instance shares them; destroy removes the
 * listeners setup registered and must run while mActivity is still set.
 */
package org.pelrinix.mirror_komachi.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.directtap.DirectTap;
import com.directtap.DirectTapIcon;

import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.activities.MainActivity;
import org.pelrinix.mirror_komachi.lib.Util;

public class MirrorView extends ViewBase {
	
	/**
	 * Index of the front-facing camera found by the scan in setup or cameraSetup; it stays 999
	 * when no camera faces front, and that value is what Camera.open then receives.
	 */
	private int frontCameraId = 999;
	private MainActivity			mActivity		= null;			//親Activity
	/**
	 * Camera opened by setup or cameraSetup; it is null when opening failed or after removeCamera,
	 * and a null value stops setup from wiring buttons and stops the layout listener from building
	 * previews.
	 */
	private Camera  		mCamera = null;
	/**
	 * Static, so it outlives one MirrorView; every click handler calls it, and destroy resets it
	 * to null.
	 */
	public static CameraPreview CP = null;				//カメラプレビュー
	public static CameraPreview2 CP2 = null;
	public static SurfaceView SV = null;
	public static SurfaceView SV2 = null;
	/**
	 * Stays 0 until the layout listener has built CP and CP2, then becomes 1, so repeated
	 * global-layout passes build the previews only once.
	 */
	private int 	mPreview_flg			= 0;			//最初のカメラ表示でSurfaceViewのサイズを取得・設定するためのフラグ
	private int numberOfCameras = 0;
	
	
	private ViewTreeObserver.OnGlobalLayoutListener ogll = null;
	/**
	 * 0 while CP is in mirror mode, 1 after the mode button switched it to reverse mode; only that
	 * button's handler toggles it.
	 */
	private int currentMode = 0;
	
	
	/*
	 * カメラプレビューのリリース処理.
	 */
	private void releaseCameraPreview(){
		mActivity.findViewById(R.id.SurfaceLayout).setOnTouchListener(null);
		mActivity.findViewById(R.id.SurfaceLayout).setOnClickListener(null);
	}
	
	
	
	/*
	 * 露出マイナスボタン押下用のリリース処理.
	 */
	private void releaseHiku_button(){
		mActivity.findViewById(R.id.hiku_button).setOnClickListener(null);
	}
	
	
	
	/*
	 * ミラーモード切り替えボタン押下用のリリース処理.
	 */
	private void releaseMode_button(){
		mActivity.findViewById(R.id.mode_button).setOnClickListener(null);
	}
	
	
	
	/*
	 * サーフェスレイアウトのリリース処理.
	 */
	private void releaseSurfaceLayout(){
		// Removes the same ogll instance that setupSurfaceLayout added, so ogll must not be
		// replaced between the two calls.
		mActivity.findViewById(R.id.SurfaceLayout).getViewTreeObserver().removeGlobalOnLayoutListener(ogll);
	}
	
	
	/*
	 * 露出プラスボタン押下用のリリース処理.
	 */
	private void releaseTasu_button(){
		mActivity.findViewById(R.id.tasu_button).setOnClickListener(null);
	}
	
	
	
	
	
	/****************************************************
	 * セットアップ処理.
	 ***************************************************/
	/*
	 * カメラプレビューのセットアップ処理.
	 */
	private void setupCameraPreview(){
		View preview_button = mActivity.findViewById(R.id.SurfaceLayout);
		// Platform click sounds are off because each handler plays its own through
		// playButtonSound.
		preview_button.setSoundEffectsEnabled(false);
		preview_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mActivity.playButtonSound(true);
				ImageView overlayView = (ImageView)mActivity.findViewById(R.id.mirror_overlay);
				// STOP_FLG is read before CP.switchPreview runs, so it reflects the state before
				// this tap: 0 shows mirrorframe2 and SV2; otherwise mirrorframe1 is shown and SV2
				// is hidden only when the scale mode is 0 and MODE_FLG is 0.
				if(CameraPreview.STOP_FLG == 0){
					// The frames come from mBitmapList, so setup must have decoded mirrorframe1
					// and mirrorframe2 before the first tap.
					overlayView.setImageBitmap(mBitmapList.get(R.drawable.mirrorframe2));
					SV2.setVisibility(View.VISIBLE);
				}else{
					overlayView.setImageBitmap(mBitmapList.get(R.drawable.mirrorframe1));
					if(CP.getScaleMode() == 0 && CameraPreview.MODE_FLG == 0){
						SV2.setVisibility(View.INVISIBLE);
					}
				}
				CP.switchPreview();
			}
		});
	}
	
	/**
	 * Gives the screen its paused look without calling the preview: the overlay switches to
	 * mirrorframe1, and SV2 is hidden under the same scale-mode and MODE_FLG test as the surface
	 * tap.
	 */
	public void setupPauseStatus(){
		
		ImageView overlayView = (ImageView)mActivity.findViewById(R.id.mirror_overlay);
		overlayView.setImageBitmap(mBitmapList.get(R.drawable.mirrorframe1));
		if(CP.getScaleMode() == 0 && CameraPreview.MODE_FLG == 0){
			SV2.setVisibility(View.INVISIBLE);
		}
			
	}
	
	
	
	/*
	 * 露出マイナスボタン押下用のセットアップ処理.
	 */
	private void setupHiku_button(){
		View minus_button = mActivity.findViewById(R.id.hiku_button);
		minus_button.setSoundEffectsEnabled(false);
		minus_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mActivity.playButtonSound(false);
				CP.setMinusExposureCompensation();
			}
		});
	}
	
	
	
	/*
	 * ミラーモード切り替えボタン押下用のセットアップ処理.
	 */
	private void setupMode_button(){
		ImageView mode_button = (ImageView)mActivity.findViewById(R.id.mode_button);
		mode_button.setSoundEffectsEnabled(false);
		mode_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mActivity.playButtonSound(true);
				
				// Example: the first tap, with currentMode 0, calls setReverseMode, shows SV2 and
				// sets the mirror_change_off icon; the next tap calls setMirrorMode and restores
				// mirror_change_on.
				if(currentMode == 0){
					CP.setReverseMode();
					SV2.setVisibility(View.VISIBLE);
					currentMode = 1;
					((ImageView)view).setImageBitmap(mBitmapList.get(R.drawable.mirror_change_off));

				}else{
					CP.setMirrorMode();
					// SV2 stays visible when the preview is scaled or STOP_FLG is not 0.
					if(CP.getScaleMode() == 0 && CameraPreview.STOP_FLG == 0){
						SV2.setVisibility(View.INVISIBLE);
					}
					currentMode = 0;
					((ImageView)view).setImageBitmap(mBitmapList.get(R.drawable.mirror_change_on));
				}
			}
		});
	}
	
	
	/*
	 * サーフェスレイアウトのセットアップ処理.
	 */
	private void setupSurfaceLayout(){
		
		(mActivity.findViewById(R.id.SurfaceLayout)).getViewTreeObserver().
		addOnGlobalLayoutListener(ogll);
	}
	
	
	
	/*
	 * 露出プラスボタン押下用のセットアップ処理.
	 */
	private void setupTasu_button(){
		View plus_button = mActivity.findViewById(R.id.tasu_button);
		plus_button.setSoundEffectsEnabled(false);
		plus_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mActivity.playButtonSound(true);
				CP.setPlusExposureCompensation();
			}
		});
	}
	
	
	/**************************************************************
	 * オーバーライド処理・システム関連.
	 *************************************************************/
	
	/*
	 * オーバーライド:自画面リソース破棄処理.
	 */
	@Override
	public void destroy() {
		// Base cleanup runs first; the release helpers below still use mActivity, so it is nulled
		// only at the end.
		super.destroy();
		
		releaseSurfaceLayout();
		releaseCameraPreview();
		
		releaseMode_button();
		releaseTasu_button();
		releaseHiku_button();
		
		// Removes the subtree inflated from R.layout.mirror, found by its child_container id, so
		// the container is empty for the next screen.
		ViewGroup local = (ViewGroup)mActivity.findViewById(R.id.child_container);
		((ViewGroup)mActivity.findViewById(R.id.container)).removeView(local);
		
		mActivity = null;
		CP = null;
		CP2 = null;
	}

	/*
	 * オーバーライド:自画面セットアップ処理.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setup(Activity activity) {
		
		mActivity = (MainActivity) activity;
		Resources res = activity.getResources();
		
		// Inflates and attaches to container in one step, so the ids used below resolve through
		// the activity.
		View.inflate(activity, R.layout.mirror, (ViewGroup) activity.findViewById(R.id.container));
		
		// Camera.getNumberOfCameras and getCameraInfo exist only from API level 9, so older
		// devices get only a toast and no camera setup.
		if (Build.VERSION.SDK_INT >= 9) {
			numberOfCameras = Camera.getNumberOfCameras();
			CameraInfo cameraInfo = new CameraInfo();
			// When several cameras face front, the loop keeps the last matching index.
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraId = i;
				}
			}
			// カメラの起動
			try {
				// Camera.open throws RuntimeException when the camera cannot be opened; the catch
				// leaves mCamera null, so the buttons below are not wired.
				mCamera = Camera.open(frontCameraId);
			} catch (RuntimeException e) {
				Toast.makeText(activity, "フロントカメラがありません。", Toast.LENGTH_LONG).show();
				mCamera = null;
			}
			
			SV = (SurfaceView) activity.findViewById(R.id.camera_preview);
			SV2 = (SurfaceView) activity.findViewById(R.id.camera_preview2);
			
			mPreview_flg			= 0;
			
			ogll = new ViewTreeObserver.OnGlobalLayoutListener() {
				
				public void onGlobalLayout(){
					// Global layout fires on every layout pass; the flag limits preview creation
					// to the first pass that has both the activity and the camera, and reading the
					// height here takes it after layout.
					if( mPreview_flg == 0 && mActivity != null && mCamera != null){
						int h = mActivity.findViewById(R.id.SurfaceLayout).getHeight();
						CP = new CameraPreview(mActivity, SV, h, mCamera, MirrorView.this);
						CP2 = new CameraPreview2(mActivity, SV2);
						mPreview_flg = 1;
					}
				}
			};
			
			
			//-----------------------------------------------
			// AD 設定
			DisplayMetrics outMetrics = new DisplayMetrics();
		    activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		    
			float density = outMetrics.density;
			// Seven icons span the screen width: at 1080 px and density 3.0, iconSizePx is 154 and
			// iconSize is (int)(51.33 + 0.5) = 51, the rounded dp value given to setIconSize.
			int iconSizePx = outMetrics.widthPixels/7;
			int iconSize = (int) (iconSizePx/density + 0.5f);
			
			LinearLayout ad_layout = (LinearLayout)activity.findViewById(R.id.ad_footer);
	        	                
	        // アイコンの生成
	        DirectTap.Icon dIcon = new DirectTap.Icon(activity);
	        dIcon.setIconNumber(7);
	        dIcon.setIconSize(iconSize);
	        dIcon.setRefreshTimeInterval(20000L);
	        DirectTapIcon icon3 = dIcon.build();
	        
	        // 広告アイコンをレイアウトに追加
	        ad_layout.addView(icon3, outMetrics.widthPixels, iconSizePx);
			
			
			//-----------------------------------------------
			// 画像系セットアップ
			
			// footer
			setImageViewBitmap(res, activity, R.id.footer_mirror, 0, 720, 112, 0, 0);
			
			// 全面ミラー
			setImageViewBitmap(res, activity, R.id.mirror_overlay, R.drawable.mirrorframe2, 720, 854, 0, 0);
			
			// ↓↓↓ 上部 ↓↓↓
			setImageViewBitmap(res, activity, R.id.mode_button, R.drawable.mirror_change_on, 170, 80, 534, 18);
			setImageViewBitmap(res, activity, R.id.tasu_button, 0, 85, 80, 18, 18);
			// A bottom of 0 still repositions light_view because left is nonzero.
			setImageViewBitmap(res, activity, R.id.light_view, R.drawable.light3, 85, 80, 121, 0);
			setImageViewBitmap(res, activity, R.id.hiku_button, 0, 85, 80, 224, 13);
			
			//画像insert
			insertBitmap(res,R.drawable.light1_off);
			insertBitmap(res,R.drawable.light2_off);
			insertBitmap(res,R.drawable.mirrorframe1);
			insertBitmap(res,R.drawable.mirrorframe2);
			insertBitmap(res,R.drawable.mirror_change_off);
			
			// Every handler calls CP, which exists only after the layout listener ran with an open
			// camera, so nothing is wired when the camera failed to open.
			if( mCamera != null){
				setupSurfaceLayout();
				setupCameraPreview();
				setupMode_button();
				setupTasu_button();
				setupHiku_button();
			}
		} else {
			Toast.makeText(activity, "カメラがありません。", Toast.LENGTH_LONG).show();
		}	
	}
	
	private void setImageViewBitmap(Resources res, Activity activity, int imgID, int drawableID, int w, int h, int left, int bottom ){
		ImageView _img_view;
		Bitmap _bmp;
		_img_view= ((ImageView) activity.findViewById(imgID));
		// Each view passed in is recorded in mImageViewList, even one given no bitmap.
		mImageViewList.add(_img_view);
		
		if(drawableID > 0){
			_bmp = insertBitmap(res, drawableID);
			_img_view.setImageBitmap(_bmp);
		}
		Util.setImageSize(activity, _img_view,w,h);
		
		// Position is applied when either offset is nonzero; 0, 0 leaves the position from the
		// layout XML.
		if(left != 0 || bottom != 0){
			Util.setPositionB(activity, _img_view, left, bottom);
		}
	}
	
	private Bitmap insertBitmap(Resources res, int drawableID){
		Bitmap _bmp = BitmapFactory.decodeResource(res, drawableID);
		// Keyed by the drawable id, so handlers fetch it with mBitmapList.get(R.drawable...).
		mBitmapList.put(drawableID, _bmp);
		
		return _bmp;
	}
	
	/**
	 * Builds fresh CP and CP2 for a camera opened elsewhere, replacing the static previews; prevH
	 * is the height handed to CameraPreview.
	 */
	public void startPreview(Camera camera, int prevH)
	{
		if (camera == null) {
			Toast.makeText(mActivity, "フロントカメラがありません。", Toast.LENGTH_LONG).show();
		} else {
			CP = new CameraPreview(mActivity, SV, prevH, camera, this);
			CP2 = new CameraPreview2(mActivity, SV2);
		}
	}
	
	public void removeCamera(){
		// Drops only the reference; the Camera itself is not released here.
		mCamera = null;
	}
	@SuppressWarnings("deprecation")
	public Camera cameraSetup(){
		// Repeats the front-camera scan from setup, but Camera.open here has no catch, so a
		// failure reaches the caller as an exception.
		numberOfCameras = Camera.getNumberOfCameras();
		CameraInfo camInfo = new CameraInfo();
		for(int i = 0; i < numberOfCameras; i++){
			Camera.getCameraInfo(i, camInfo);
			if(camInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
				frontCameraId = i;
			}
		}
		
		this.mCamera = Camera.open(frontCameraId);
		if( this.mCamera == null){
			Toast.makeText(mActivity, "フロントカメラがありません。",Toast.LENGTH_LONG).show();
		}
		return this.mCamera;
	}
	
}
