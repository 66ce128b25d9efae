/*
 * Hosts the app's single screen. On creation it starts the analytics and ad services, then may
 * show a review request or a preloaded ad dialog depending on launch counters kept in PrefDAO, and
 * then builds the top view. Views are swapped through changeScene, and SCENE holds the current
 * index, which the back key reads to choose between returning to the top view and showing the exit
 * screen. A background thread waits for the ad to load and hands control back to the main thread
 * through aidHandler. Bitmaps and image views gathered in the shared lists are released by
 * cleanViews when the activity is destroyed.
 */
package org.pelrinix.mirror_komachi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.directtap.DirectTap;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.metaps.Exchanger;
import com.metaps.ExchangerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.live_aid.aid.AdController;

import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.db.PrefDAO;
import org.pelrinix.mirror_komachi.lib.Constants;
import org.pelrinix.mirror_komachi.lib.Util;
import org.pelrinix.mirror_komachi.view.MirrorView;
import org.pelrinix.mirror_komachi.view.TopView;
import org.pelrinix.mirror_komachi.view.ViewBase;

public class MainActivity extends Activity implements ExchangerListener {

    /**
     * Created in onCreate and used in onStart, which the lifecycle runs after onCreate.
     */
    Tracker mTracker;

    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    private static final String GA_PROPERTY_ID = "UA-00000000-0";
    private static final String SCREEN_LABEL = "Home Screen";
    private ProgressDialog progressDialog = null;
	/**
	 * Index of the active view: 0 for TopView and 1 for MirrorView, as mapped in changeScene.
	 * changeScene does not update it, so callers set it first, as onKeyDown does.
	 */
	public int SCENE = 0;
	/**
	 * Bitmaps keyed by int, recycled and emptied by cleanViews in onDestroy.
	 */
	protected SparseArray<Bitmap> mBitmapList = new SparseArray<Bitmap>();
	private ViewBase mCurrentView = null;
	/**
	 * Image views whose drawables and click listeners cleanViews clears on destroy.
	 */
	protected List<ImageView> mImageViewList = new ArrayList<ImageView>();
	private AdController aidAdController;
	private ProgressDialog aidDialog;
	private AlertDialog alert_dialog;
	/**
	 * Raw sound resource ids filled in onCreate; playButtonSound picks one at random, from six
	 * "on" sounds or two "off" sounds.
	 */
	int [] sound_on;
	int [] sound_off;
	/**
	 * Last player made by playButtonSound; each call replaces it, and onDestroy releases the one
	 * still held.
	 */
	MediaPlayer mp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* Google Analytics */
        mTracker = GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID);

		/* AID */
		aidAdController = new AdController("YOUR_AID_MEDIA_CODE", this);
		aidAdController.setCreativeStyle(AdController.CreativeStyle.POPUP_IMAGE);
		aidAdController.startPreloading();

		/* DirectTap */
		new DirectTap.Starter(this, Constants.directtap_applicationCode).setTestMode(Constants.test_directtap).start();

		setContentView(R.layout.activity_main);

		sound_on = new int[6];
		sound_on[0] = R.raw.on_01;
		sound_on[1] = R.raw.on_02;
		sound_on[2] = R.raw.on_03;
		sound_on[3] = R.raw.on_04;
		sound_on[4] = R.raw.on_05;
		sound_on[5] = R.raw.on_06;

		sound_off = new int[2];
		sound_off[0] = R.raw.off_01;
		sound_off[1] = R.raw.off_02;

        // askReview runs before showAid, so it reads the AID counter before showAid advances it
        // for this launch.
        askReview();

        /* AIDを出す */
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
        	showAid();
        }

		// Static sizes are set before the first view is set up.
		Util.SUPPORTSIZEX = 720;
		Util.SUPPORTSIZEY = Util.getDisplayHeight(this);

		
		if (mCurrentView != null) {
			mCurrentView.destroy();
			mCurrentView = null;
		}
		mCurrentView = new TopView();
		mCurrentView.setup(this);

		Util.setTimer(this);

		Exchanger.start(this, Constants.exchanger_applicationCode, 2, Constants.test_mode);

	}

    /**
     * Shows the ad dialog on every third launch, starting with the first, using a stored counter
     * that cycles 1, 2, 3. For example, a stored 1 shows the dialog and stores 2, a stored 2
     * stores 3, and a stored 3 wraps to 1 without showing. An unset counter reads as 1, so the
     * first launch shows it.
     */
    private void showAid() {
    	int cnt = PrefDAO.getAidCount(this);

    	if(cnt%3 == 1){
    		cnt++;
	    	showAidDialog();
			PrefDAO.setAidCount(this, cnt);
    	} else {
    		if (cnt == 3) {
    			cnt = 1;
    		} else {
        		cnt++;
    		}
			PrefDAO.setAidCount(this, cnt);
    	}
		return;
	}

    /**
     * Shows a spinner and starts AidProgress, which waits for the preloaded ad off the main
     * thread; aidHandler later closes the spinner.
     */
    private void showAidDialog() {
    	aidDialog = new ProgressDialog(MainActivity.this);
		aidDialog.setMessage("Now Loading...");
		aidDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		aidDialog.show();

		Thread thread = new Thread(new AidProgress());
		thread.start();
	}

    /**
     * Built with the no-argument constructor while the activity is constructed, so messages from
     * AidProgress are handled on the main thread, where the dialogs may be touched. The ad is
     * shown only if it loaded within the wait; otherwise the spinner just closes.
     */
    Handler aidHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			aidDialog.dismiss();
			if (aidAdController.hasLoadedContent()) {
				aidAdController.showDialog(AdController.DialogType.ON_DEMAND);
			}
		};
	};

    /**
     * Returns one of two drawable ids at random for the review dialog image; the index from
     * Util.getRandomID must lie in 0 to MAX_INT-1, or the array access throws.
     */
    private int getImageCharacter() {
    	// 画像のindex
		int id = 0;
		// ダイアログのタイトル用画像宣言
		final int RES_TITLE[] = { R.drawable.onegai_komachi01,
								  R.drawable.onegai_komachi02};

		// 現在のdrawableに登録されている画像数
		final int MAX_INT = RES_TITLE.length;
		id = Util.getRandomID(MAX_INT);

		return RES_TITLE[id];	// ランダム画像取得
	}
    
	/**
	 * Counts launches and shows the review dialog once the count reaches 3 while the AskReview
	 * flag is true, storing 0; otherwise it stores the new count. For example, a stored 2 gives n
	 * = 3, so the dialog shows and 0 is stored, and the next launch counts 1 again.
	 */
	private void askReview() {
		// 今回の起動を含めた起動回数
		int n = PrefDAO.getBootCount(this) + 1;
		// AskReviewフラグの取得
		boolean b = PrefDAO.getAskReview(this);

		// 日本語の場合はAIDのカウントに応じて起動回数を1に戻す
		if (Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
			// Reads the same AID key with default 0, so an unset value can be told apart. The
			// first launch, and every launch where showAid will show its ad (counter mod 3 equal
			// to 1), restart the count at 1, so the review and ad dialogs never appear together.
			int aidCount = PrefDAO.getZeroAidCount(this);
			if (aidCount == 0) {
				n = 1;
			} else if (n >= 3 && aidCount % 3 == 1) {
				n = 1;
			}
		}

		if (n >= 3 && b) {
			// 3回以上起動していてAskReviewフラグがtrue
			View v = LayoutInflater.from(this).inflate(R.layout.review_dialog,
							null);

			ImageView img = (ImageView)v.findViewById(R.id.imageCharacter);
			img.setImageResource(getImageCharacter());

			Dialog d = new Dialog(this, R.style.ReviewDialog);
			d.setContentView(v);

			// ダイアログが表示された時のロジック
			// ①起動回数を0に
			PrefDAO.setBootCount(this, 0);

			Button btn = (Button)v.findViewById(R.id.buttonReview);
			btn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					//AskReviewの更新をする
					PrefDAO.setAskReview(MainActivity.this, false);

					// Google Playへ移動
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_link)));
					MainActivity.this.startActivity(intent);
					d.dismiss();
				}
			});

			btn = (Button)v.findViewById(R.id.buttonReviewLater);
			btn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					d.dismiss();
				}
			});

			// Both Review and No clear AskReview, which stops the dialog for good, since the check
			// above needs the flag to be true.
			btn = (Button)v.findViewById(R.id.buttonNoReview);
			btn.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					//AskReviewの更新をする
					PrefDAO.setAskReview(MainActivity.this, false);
					d.dismiss();
				}
			});

			d.show();
		} else {
			// 起動回数を保存
			PrefDAO.setBootCount(this, n);
		}
	}

	/**
	 * Destroys the current view and builds the one for the given index; any other index only
	 * destroys the current view.
	 */
	public void changeScene(int scene) {
		if (mCurrentView != null) {
			mCurrentView.destroy();
		}
	
		switch(scene) {
		case 0:
			mCurrentView = new TopView();
			mCurrentView.setup(this);
			break;
		case 1:
			mCurrentView = new MirrorView();
			mCurrentView.setup(this);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Settings.publishInstallAsync(this, Constants.FACEBOOK_ID);
	}

	/**
	 * Releases the held player, the current view and the tracked bitmaps and image views.
	 */
	@Override
	public void onDestroy() {
		if (mp != null) {
			mp.release();
			mp = null;
		}

		super.onDestroy();
		if (mCurrentView != null) {
			mCurrentView.destroy();
			mCurrentView = null;
		}
		cleanViews();
		System.gc();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onStart() {
	  super.onStart();

	  // "&cd" sets the screen name on the tracker, so the app view hit sent below carries it.
	  mTracker.set("&cd", SCREEN_LABEL);

      // Get the intent that started this activity.
      Intent intent = getIntent();
      Uri data = intent.getData();
	  // Measure a view of the app launched by the campaign and its attribution parameters.
      mTracker.send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(data)).build());

	  EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Builds campaign fields from the launching intent's data URI. A null URI gives an empty map,
	 * and a URI with a utm_source parameter is parsed for its campaign fields. Otherwise, a URI
	 * with authority h gives medium "referral" and source h, and one with neither adds nothing.
	 */
	Map<String,String> getReferrerMapFromUri(Uri uri) {
	    MapBuilder parametersBuilder = new MapBuilder();

	    // If no data is passed to the entry activity, we do not attempt to read campaign data.
	    if (uri == null) {
	      return parametersBuilder.build();
	    }

	    // Use the campaign parameters from the URI when they are present.
	    if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
	      parametersBuilder.setCampaignParamsFromUrl(uri.toString());
	    } else if (uri.getAuthority() != null) {
	      // Otherwise construct a referrer from the host,
	      // with source being the host & medium being "referral".
	      parametersBuilder
	          .set("&cm", "referral")  // Campaign medium.
	          .set("&cs", uri.getAuthority());  // Campaign source.
	    }

	    return parametersBuilder.build();
	  }
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Back on scene 0 shows the exit screen, and on any other scene returns to the top view.
	 * Volume keys change the music stream and show the system volume UI. These three keys are
	 * consumed by returning true; other keys get default handling.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SCENE == 0) {
				Exchanger.showFinishScreen(this, this, false);			
			} else {
				SCENE = 0;
				changeScene(SCENE);
			}
		 } else {
		        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
		        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
		        	mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		        } else {
		        	flag = super.onKeyDown(keyCode, event);
		        }
		 }
		 return flag;
		}

	/**
	 * Recycles each bitmap not already recycled, then drops each image view's drawable and click
	 * listener; both lists end empty.
	 */
	protected void cleanViews() {
		for (int i = 0; i < mBitmapList.size(); i++) {
			int id = mBitmapList.keyAt(i);
			Bitmap bitmap = mBitmapList.get(id);
			if(!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmapList.clear();
		
		for (int i = 0; i < mImageViewList.size(); i++) {
			ImageView imageView = mImageViewList.get(i);
			imageView.setImageDrawable(null);
			imageView.setOnClickListener(null);
		}
		mImageViewList.clear();
	}

	/**
	 * Passes a null listener, so this activity's waiting callbacks are not registered for this
	 * screen.
	 */
	public void showFullScreenWithout(View v) {
		Exchanger.showFullScreen(this, null, false);
	}

	/**
	 * Passes this activity as listener, so the callbacks below show and hide a progress dialog
	 * around the screen.
	 */
	public void showFullScreenWith(View v) {
		Exchanger.showFullScreen(this, this, false);
	}

	/**
	 * Creates the spinner only when none is showing, so repeated calls don't stack dialogs. It
	 * cannot be cancelled, so onShow or onShowNotPossible must dismiss it.
	 */
	@Override
	public void onStartWaiting(Activity activity) {
		// プログレスダイアログの表示
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onDismiss(Activity activity, int dismissType) {
	}

	@Override
	public void onShow(Activity activity) {
		// プログレスダイアログの非表示
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onShowNotPossible(Activity activity, int showNotPossibleType) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		return false;
	}

	/**
	 * Polls every 500 ms until the ad has loaded or about 10 seconds pass. It then posts to
	 * aidHandler whatever the outcome, even after an interruption, so the spinner is closed.
	 */
	private class AidProgress implements Runnable {

		public void run() {
			try {
				// 広告の読み込みを最大10秒待つ
				long startTime = System.currentTimeMillis();
				while (!aidAdController.hasLoadedContent() && (startTime + 10000 >= System.currentTimeMillis())) {
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			aidHandler.sendEmptyMessage(0);
		}
	}
	/**
	 * Plays a random clip: true picks among the six "on" sounds, since Math.random()*6 truncates
	 * to 0..5, and false picks among the two "off" sounds. The completion listener releases the
	 * player that finished.
	 */
	public void playButtonSound(boolean mode) {
		int sound_no;
		if (mode) {
			sound_no = (int)(Math.random()*6);
			mp = MediaPlayer.create(this, sound_on[sound_no]);
		} else {
			sound_no = (int)(Math.random()*2);
			mp = MediaPlayer.create(this, sound_off[sound_no]);
		}

		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		mp.start();
		mp.setLooping(false);
	}
}
