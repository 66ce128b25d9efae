/*
 * Builds the start screen. setup inflates the top layout into the container, decodes header and
 * button bitmaps into mBitmapList, and sizes and positions the views through Util. It also wires
 * the start and info buttons and adds an icon ad row plus a footer banner chosen by device
 * language. The start button moves MainActivity to scene 1. The info button opens a dialog whose
 * single-choice list edits the notification choice, which is saved under NOTIFY_NO and followed by
 * Util.setTimer on OK. The class is also the nend listener and logs failed loads; destroy removes
 * the button listeners and the inflated child_container before dropping mActivity.
 */
package org.pelrinix.mirror_komachi.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.directtap.DirectTap;
import com.directtap.DirectTapIcon;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.activities.MainActivity;
import org.pelrinix.mirror_komachi.lib.Constants;
import org.pelrinix.mirror_komachi.lib.Util;
import org.pelrinix.mirror_komachi.lib.db.PrefBase;

public class TopView extends ViewBase implements NendAdListener {

	/**
	 * Preference key for the chosen notification index, 0 to 5, matching the six rows of the
	 * dialog list.
	 */
	private final String 	NOTIFY_NO				= "NnotifyNo";

	public Activity 		mActivity				= null;			//親Activity
	/**
	 * Selection being edited in the open dialog; it is seeded from preferences when the dialog
	 * opens and written back only on OK.
	 */
	private int 			mNotifyNo				= 0;
	
	/*
	 * 設定ボタン押下用のリリース処理.
	 */
	private void releaseSettingButton(){
		mActivity.findViewById(R.id.info_button).setOnClickListener(null);
	}
	
	/*
	 * 開始ボタン押下用のリリース処理.
	 */
	private void releaseStartButton(){
		mActivity.findViewById(R.id.mirror_button).setOnClickListener(null);
	}
	
	
	
	/****************************************************
	 * セットアップ処理.
	 ***************************************************/

	
	/*
	 * 設定ボタン押下用のセットアップ処理.
	 */
	private void setupSettingButton(){
		ImageView alarm_button = (ImageView)mActivity.findViewById(R.id.info_button);
		alarm_button.setSoundEffectsEnabled(false);
		alarm_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Time List
				final MainActivity ma = (MainActivity)mActivity;
						
				final SharedPreferences settings = PrefBase.getSettings(ma);				
				// Defaults to 5 when nothing was saved, which selects the sixth row, notify_off.
				final int i = settings.getInt(NOTIFY_NO, 5);
				mNotifyNo = i;
				// A row's position in this array is the number stored under NOTIFY_NO, so
				// reordering entries changes what saved values mean.
				final String[] alertTimeList = {ma.getString(R.string.notify_01),
										  ma.getString(R.string.notify_02),
										  ma.getString(R.string.notify_03),
										  ma.getString(R.string.notify_04),
										  ma.getString(R.string.notify_05),
										  ma.getString(R.string.notify_off)};
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(ma);
				
                // Inflated without a parent; the dialog's buttons are therefore looked up through
                // custom_view rather than the activity.
                final View custom_view = LayoutInflater.from(mActivity).inflate(R.layout.notice_dialog, null);
                alertDlg.setView(custom_view);
                
                final ListView listView = (ListView) custom_view.findViewById(R.id.time_list);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // In single-choice mode, checking row i further down unchecks this row, so the
                // saved choice is the one shown selected.
                listView.setItemChecked(0, true);
				
                // getCount returns the array length, six, and getView forces black text at size 17
                // on the platform single-choice row layout.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, alertTimeList) {
							
							@Override
							public int getCount() {
								return alertTimeList.length;
							}
							
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View view = super.getView(position, convertView, parent);
								final TextView textView = (TextView) view.findViewById(android.R.id.text1);
								textView.setTextColor(Color.BLACK);
								
								// TextView.setTextSize(float) takes scaled pixels.
								textView.setTextSize(17);
								
								return view;
							}
				        };
				        
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Only the field changes here; nothing is saved until OK, so Cancel or
						// dismissing leaves the stored value untouched.
						mNotifyNo = position;
					}
				});
				listView.setItemChecked(i, true);
				
				final AlertDialog alert_dialog = alertDlg.create();
				
				// Must come before show(), which builds the dialog's window content.
				alert_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				Window window = alert_dialog.getWindow();
				window.setGravity(Gravity.CENTER);
				alert_dialog.show();
				
				// Looked up after show(); these are buttons of the custom layout, not the
				// AlertDialog's own buttons.
				final Button ok_btn = (Button) custom_view.findViewById(R.id.ok_button);
				ok_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ma.playButtonSound(true);
						SharedPreferences.Editor pref = PrefBase.getEditor(ma);
						// Example: choosing the third row stores 2, and commit writes it
						// synchronously before Util.setTimer runs.
						pref.putInt(NOTIFY_NO, mNotifyNo);
						pref.commit();
						
						// 登録
						Util.setTimer(ma);
						
						// Closes the dialog the same way as the Cancel button.
						alert_dialog.cancel();
					}
				});
				final Button cancel_btn = (Button) custom_view.findViewById(R.id.cancel_button);
				cancel_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ma.playButtonSound(false);
						alert_dialog.cancel();
					}
				});
			}
		});
	}
	
	/*
	 * 開始ボタン押下用のセットアップ処理.
	 */
	private void setupStartButton(){
		ImageView start_button = (ImageView)mActivity.findViewById(R.id.mirror_button);
		start_button.setSoundEffectsEnabled(false);
		// The listener goes on the view fetched again by id, which is the same view as
		// start_button.
		mActivity.findViewById(R.id.mirror_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				MainActivity ma = (MainActivity)mActivity;
				ma.playButtonSound(true);
				// Stores the scene number on the activity before changeScene is asked to switch to
				// it.
				ma.SCENE = 1;
				ma.changeScene(ma.SCENE);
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
		// Listeners are released while mActivity is still set; it is nulled last.
		super.destroy();
		
		releaseStartButton();
		releaseSettingButton();
		
		
		// Removes the subtree inflated from R.layout.top, found by its child_container id, leaving
		// the container empty for the next screen.
		ViewGroup local = (ViewGroup)mActivity.findViewById(R.id.child_container);
		((ViewGroup)mActivity.findViewById(R.id.container)).removeView(local);
		
		mActivity = null;
	}

	/*
	 * オーバーライド:自画面セットアップ処理.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void setup(Activity activity) {
		mActivity = activity;
		Resources res = mActivity.getResources();
		
		View.inflate(mActivity, R.layout.top, (ViewGroup) mActivity.findViewById(R.id.container));
		
		//-----------------------------------------------
		// ↓↓↓ top画面 ↓↓↓
		// ヘッダー画像
		ImageView headerImgView = (ImageView) mActivity.findViewById(R.id.header_mirror);
		// Each block decodes a bitmap into mBitmapList keyed by drawable id and adds the view to
		// mImageViewList.
		Bitmap headerBmp = BitmapFactory.decodeResource(res, R.drawable.komachimirror_logo);
		mBitmapList.put(R.drawable.komachimirror_logo, headerBmp);
		mImageViewList.add(headerImgView);
		headerImgView.setImageBitmap(headerBmp);
		// Fixed sizes and offsets go to Util: the logo is 180 by 80 at 18, 18.
		Util.setImageSize(mActivity, headerImgView,180,80);
		Util.setPosition(activity,headerImgView, 18, 18);

		// ヘッダー背景画像
		ImageView mirror_info = (ImageView) mActivity.findViewById(R.id.mirror_info);
		Bitmap mirror_info_bmp = BitmapFactory.decodeResource(res, R.drawable.app_caption);
		mBitmapList.put(R.drawable.app_caption, mirror_info_bmp);
		mImageViewList.add(mirror_info);
		mirror_info.setImageBitmap(mirror_info_bmp);
		Util.setImageSize(mActivity, mirror_info,720,80);
		
		View header_layout = mActivity.findViewById(R.id.header_layout);
		Util.setImageSize(mActivity, header_layout, 720, 111);
		
		// 情報ボタン画像
		ImageView settingBtn = (ImageView) mActivity.findViewById(R.id.info_button);
		Bitmap settingBmp = BitmapFactory.decodeResource(res, R.drawable.info_btn1);
		mBitmapList.put(R.drawable.info_btn1, settingBmp);
		// Both info_btn1 and info_btn2 are stored through the reused local, and neither is set on
		// the button here.
		settingBmp = BitmapFactory.decodeResource(res, R.drawable.info_btn2);
		mBitmapList.put(R.drawable.info_btn2, settingBmp);
		mImageViewList.add(settingBtn);
		Util.setImageSize(mActivity, settingBtn,180,80);
		Util.setPosition(mActivity, settingBtn,519, 18);

		// 中央部画像
		ImageView mirror_fire = (ImageView) mActivity.findViewById(R.id.mirror_fire);
		Bitmap koukoku_frameheader = BitmapFactory.decodeResource(res, R.drawable.koukoku_frameheader);
		mBitmapList.put(R.drawable.koukoku_frameheader, koukoku_frameheader);
		mImageViewList.add(mirror_fire);
		// mirror_fire is sized but gets no bitmap here; koukoku_frameheader is only stored.
		Util.setImageSize(mActivity, mirror_fire,720,70);
		
		//開始ボタン
		ImageView mirrorImgView = (ImageView) mActivity.findViewById(R.id.mirror_button);
		Bitmap mirrorBmp = BitmapFactory.decodeResource(res, R.drawable.mirror_btn1);
		mBitmapList.put(R.drawable.mirror_btn1, mirrorBmp);
		mirrorBmp = BitmapFactory.decodeResource(res, R.drawable.mirror_btn2);
		mBitmapList.put(R.drawable.mirror_btn2, mirrorBmp);
		mImageViewList.add(mirrorImgView);
		Util.setImageSize(mActivity, mirrorImgView,490,490);
		
		// Buttons are wired only after their views exist in the inflated layout.
		setupStartButton();
		setupSettingButton();
		
		
		//-----------------------------------------------
		// AD 設定
		DisplayMetrics outMetrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    
		float density = outMetrics.density;
		// Same icon sizing as the mirror screen: 720 px at density 2.0 gives iconSizePx 102 and
		// iconSize (int)(51 + 0.5) = 51.
		int iconSizePx = outMetrics.widthPixels/7;
		int iconSize = (int) (iconSizePx/density + 0.5f);
		
		LinearLayout ad_layout = (LinearLayout)activity.findViewById(R.id.ad_layout);
        	                
        // アイコンの生成
        DirectTap.Icon dIcon = new DirectTap.Icon(activity);
        dIcon.setIconNumber(7);
        dIcon.setIconSize(iconSize);
        dIcon.setRefreshTimeInterval(20000L);
        DirectTapIcon icon3 = dIcon.build();
        
        // 広告アイコンをレイアウトに追加
        ad_layout.addView(icon3, outMetrics.widthPixels, iconSizePx);
	    
        // Advertisement Setup
        String current_lang = Locale.getDefault().getLanguage();
        // getLanguage returns a lowercase ISO code such as "ja"; Japanese-language devices get a
        // nend banner and all others an AdMob banner.
        if(current_lang.equalsIgnoreCase("ja"))
        {
    		// For nend
    		NendAdView nendAdView = new NendAdView(activity.getApplicationContext(), Constants.nend_spotID, Constants.nend_apiKey);
    		// Registers this object so the four NendAdListener callbacks below receive the
    		// banner's events.
    		nendAdView.setListener(this);
    		
    		LinearLayout ad_footer_layout = (LinearLayout)activity.findViewById(R.id.ad_footer);
		    // Keeps the nend banner at the bottom center of the footer.
		    ad_footer_layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		    LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		    
		    // ad layout add
		    ad_footer_layout.addView(nendAdView, lp);
		    
		    // Execute loading ad
		    nendAdView.loadAd();
        } else {
        	AdView ad_footer_view = new AdView(activity);
        	// ID AdMob
        	ad_footer_view.setAdUnitId(Constants.admob_unitID);
        	// AdSize.BANNER is the standard 320x50 dp size.
        	ad_footer_view.setAdSize(AdSize.BANNER);
            
            // view add
            LinearLayout ad_footer_layout = (LinearLayout)activity.findViewById(R.id.ad_footer);
            ad_footer_layout.addView(ad_footer_view);

            // admob
            AdRequest adRequest = new AdRequest.Builder().build();
            // Loading starts at once with a default request built with no extra options.
            ad_footer_view.loadAd(adRequest);
        }
	}
	
	
	/*
	 * NendAdListener.onReceiveAd()コールバックメッセージ.
	 * 広告データを受け取った場合に呼び出されます。
	 * @param adView 広告を受け取ったAdViewインスタンスです。
	 */
	@Override
    public void onReceiveAd(NendAdView adView)
    {
    }

	/*
	 * NendAdListener.onFailedToReceiveAd()コールバックメッセージ.
	 * 広告データを受け取ることができなかった場合に呼び出されます。
	 * @param adView 広告を受け取ることができなかったAdViewインスタンスです。
	 */
	@Override
    public void onFailedToReceiveAd(NendAdView adView)
    {
        
        // Reads the error held by the view that failed to load.
        NendAdView.NendError err = adView.getNendError();
        String msg = "****" + err.getMessage();
        // Each case, named or not, falls through to default, so every error kind is logged the
        // same way under the tag "***".
        switch(err) {
            case FAILED_AD_REQUEST:
            case FAILED_AD_DOWNLOAD:
            case AD_SIZE_TOO_LARGE:
            default:
            	
                Log.e("***", msg);
        }
        
    }

	/*
	 * NendAdListener.onClick()コールバックメッセージ.
	 * 広告（画像・文字列）をタップしてリンク遷移した際に呼び出されます。
	 * @param adView タップされたAdViewインスタンスです。
	 */
	@Override
    public void onClick(NendAdView adView)
    {

    }

	/* 
	 * NendAdListener.onDismissScreen()コールバックメッセージ.
	 * 広告詳細画面が閉じられた際に呼び出されます。
	 * @param adView 閉じられた詳細画面を表示したAdViewインスタンスです。
	 */
	@Override
    public void onDismissScreen(NendAdView adView)
    {

    }
}
