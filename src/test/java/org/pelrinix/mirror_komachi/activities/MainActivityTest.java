/*
 * Robolectric tests that launch MainActivity and check its views, dialogs, started intents, logs
 * and stored preferences. They cover the top screen, the launch-count review prompt, the loading
 * popup shown on every third Japanese launch, the reminder-time dialog, moving to the mirror
 * screen and back, key handling, campaign tracking of the launch URI and ad placement. Launches
 * within one test share the app's preferences, so each one sees the counts left by the one before.
 * A launch's dialogs are found by comparing the list of shown dialogs before and after it.
 */
package org.pelrinix.mirror_komachi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.directtap.DirectTapIcon;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.nend.android.NendAdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrinix.mirror_komachi.R;
import org.pelrinix.mirror_komachi.db.PrefDAO;
import org.pelrinix.mirror_komachi.lib.db.PrefBase;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Gives every media source a 100 ms duration and no preparation delay, so a MediaPlayer
		// the activity uses can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Launches once and returns the dialogs that this launch showed. */
	private static List<Dialog> launchForDialogs() {
		// ShadowDialog keeps every dialog shown so far; remembering the size lets only this
		// launch's dialogs be returned.
		int shown = ShadowDialog.getShownDialogs().size();
		launch();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Copied because subList is a view backed by the shadow's list.
		return new ArrayList<Dialog>(dialogs.subList(shown, dialogs.size()));
	}

	/** Launches once and returns the review dialog it showed, or null. */
	private static Dialog launchForReview() {
		for (Dialog dialog : launchForDialogs()) {
			// The review dialog is recognised by its review button, since other dialogs may appear
			// in the same launch.
			if (dialog.findViewById(R.id.buttonReview) != null) {
				return dialog;
			}
		}
		return null;
	}

	@Test
	public void launchShowsTopScreen() {
		MainActivity activity = launch();

		assertEquals(0, activity.SCENE);
		for (int id : new int[] { R.id.header_mirror, R.id.mirror_info, R.id.info_button, R.id.mirror_button, R.id.mirror_fire }) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_layout)).getChildAt(0) instanceof DirectTapIcon);
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_footer)).getChildAt(0) instanceof AdView);
	}

	@Test
	public void reviewIsAskedOnThirdLaunchAndReviewOpensStore() {
		// With fresh preferences the first two launches ask nothing and the third asks.
		assertNull(launchForReview());
		assertNull(launchForReview());
		Dialog dialog = launchForReview();
		assertNotNull(dialog);
		// The character image is one of two drawables, so either one is accepted.
		int image = shadowOf(((ImageView) dialog.findViewById(R.id.imageCharacter)).getDrawable()).getCreatedFromResId();
		assertTrue(image == R.drawable.onegai_komachi01 || image == R.drawable.onegai_komachi02);

		dialog.findViewById(R.id.buttonReview).performClick();
		// Started activities are recorded on the application, so the store intent is read from
		// there.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(context.getString(R.string.google_play_link)), intent.getData());
		// After the user picks review, the next three launches do not ask again.
		for (int i = 0; i < 3; i++) {
			assertNull(launchForReview());
		}
	}

	@Test
	public void reviewLaterAsksAgainThreeLaunchesLaterAndNoStops() {
		// A boot count of 2 makes the next launch the third, which asks.
		PrefDAO.setBootCount(context, 2);
		launchForReview().findViewById(R.id.buttonReviewLater).performClick();
		// After Later, the next two launches stay quiet and the third asks again; there No is
		// pressed.
		assertNull(launchForReview());
		assertNull(launchForReview());
		launchForReview().findViewById(R.id.buttonNoReview).performClick();
		// No clears the ask flag, and three more launches confirm nothing is shown.
		assertFalse(PrefDAO.getAskReview(context));
		for (int i = 0; i < 3; i++) {
			assertNull(launchForReview());
		}
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseFirstLaunchCountsAsFirst() {
		// Under Japanese, a launch with a stored count of 2 shows no review and leaves the count
		// at 1, so it is counted as a first launch.
		PrefDAO.setBootCount(context, 2);
		assertNull(launchForReview());
		assertEquals(1, PrefDAO.getBootCount(context));
	}

	/** Whether this launch showed the AID "Now Loading..." dialog. */
	private static ProgressDialog launchForAid() {
		for (Dialog dialog : launchForDialogs()) {
			// The popup is told apart from other progress dialogs by its exact message.
			if (dialog instanceof ProgressDialog && "Now Loading...".equals(shadowOf((ProgressDialog) dialog).getMessage())) {
				return (ProgressDialog) dialog;
			}
		}
		return null;
	}

	@Test
	@Config(qualifiers = "ja")
	public void aidPopupShowsEveryThirdJapaneseLaunch() {
		// The expected stored aid count after each launch runs 2, 3, 1 over and over, while the
		// popup shows on launches 1, 4 and 7, where launch % 3 == 1.
		int[] counts = { 2, 3, 1, 2, 3, 1, 2 };
		for (int launch = 1; launch <= 7; launch++) {
			assertEquals("launch " + launch, launch % 3 == 1, launchForAid() != null);
			assertEquals(counts[launch - 1], PrefDAO.getAidCount(context));
		}
	}

	@Test
	@Config(qualifiers = "ja")
	public void aidPopupIsDismissedAfterTheWait() throws InterruptedException {
		ProgressDialog dialog = launchForAid();
		assertTrue(dialog.isShowing());
		// Waits up to 15 seconds of real time for the dismissal, idling the main looper every 200
		// ms so posted callbacks run.
		long end = System.currentTimeMillis() + 15000;
		while (dialog.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(dialog.isShowing());
	}

	@Test
	public void reminderDialogStoresTheTappedChoiceOnOk() {
		MainActivity activity = launch();

		activity.findViewById(R.id.info_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = (ListView) dialog.findViewById(R.id.time_list);
		// Six rows, the five hours and off; off (5) is checked when nothing is stored.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(5, list.getCheckedItemPosition());
		// Picking row 1 and pressing OK stores index 1 under the key that Util.setTimer reads.
		list.performItemClick(null, 1, 1);
		dialog.findViewById(R.id.ok_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, PrefBase.getSettings(context).getInt("NnotifyNo", 5));

		activity.findViewById(R.id.info_button).performClick();
		dialog = ShadowDialog.getLatestDialog();
		list = (ListView) dialog.findViewById(R.id.time_list);
		// Reopening shows the stored choice checked; picking 3 and then Cancel leaves 1 stored.
		assertEquals(1, list.getCheckedItemPosition());
		list.performItemClick(null, 3, 3);
		dialog.findViewById(R.id.cancel_button).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(1, PrefBase.getSettings(context).getInt("NnotifyNo", 5));
	}

	@Test
	public void startButtonOpensMirrorScreen() {
		MainActivity activity = launch();

		activity.findViewById(R.id.mirror_button).performClick();

		// The start button plays sound and switches SCENE to 1, replacing the top layout with one
		// that has SurfaceLayout and no start button.
		assertTrue(activity.mp.isPlaying());
		assertEquals(1, activity.SCENE);
		assertNotNull(activity.findViewById(R.id.SurfaceLayout));
		assertNull(activity.findViewById(R.id.mirror_button));
	}

	@Test
	public void keysReturnToTopFinishAndStepVolume() {
		MainActivity activity = launch();
		activity.findViewById(R.id.mirror_button).performClick();

		// The first Back on the mirror screen returns to the top screen without finishing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, activity.SCENE);
		assertNotNull(activity.findViewById(R.id.mirror_button));
		assertFalse(activity.isFinishing());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// Starts from volume 3 so that one step either way stays within the music stream's range.
		int volume = 3;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Back on the top screen finishes the activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
	}

	private static String hitFor(String uri) {
		ShadowLog.clear();
		// A VIEW intent carries the URI into the activity; the first message logged under Tracker
		// is returned, or null if there is none.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
			return item.msg;
		}
		return null;
	}

	@Test
	public void launchUriIsSentAsCampaignHit() {
		String hit = hitFor("http://example.com/?utm_source=news&utm_medium=mail");
		// utm_source and utm_medium become the cs and cm fields, with the screen name in cd.
		assertTrue(hit, hit.contains("&cd=Home Screen") && hit.contains("&cs=news") && hit.contains("&cm=mail"));

		hit = hitFor("https://blog.example.org/post");
		// Without utm parameters the hit counts as a referral from the URI's host.
		assertTrue(hit, hit.contains("&cm=referral") && hit.contains("&cs=blog.example.org"));
	}

	@Test
	public void adHeaderShowsAndDismissesProgress() {
		MainActivity activity = launch();

		activity.findViewById(R.id.mirror_fire).performClick();

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Loading...", shadowOf(dialog).getMessage());
		// By the time performClick returns, the progress dialog has been dismissed again.
		assertFalse(dialog.isShowing());
	}

	@Test
	@Config(qualifiers = "ja")
	public void japaneseBannerLogsItsFailure() {
		MainActivity activity = launch();

		// Under Japanese the footer holds a nend banner instead of the AdView of the default
		// locale, and its failed request is the first log under the tag.
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_footer)).getChildAt(0) instanceof NendAdView);
		assertEquals("****" + NendAdView.NendError.FAILED_AD_REQUEST.getMessage(), ShadowLog.getLogsForTag("***").get(0).msg);
	}
}
