package org.pelrinix.mirror_komachi.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.directtap.DirectTapIcon;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrinix.mirror_komachi.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void launchShowsTopScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(0, activity.SCENE);
		for (int id : new int[] { R.id.header_mirror, R.id.mirror_info, R.id.info_button, R.id.mirror_button, R.id.mirror_fire }) {
			assertNotNull(((ImageView) activity.findViewById(id)).getDrawable());
		}
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_layout)).getChildAt(0) instanceof DirectTapIcon);
		assertTrue(((LinearLayout) activity.findViewById(R.id.ad_footer)).getChildAt(0) instanceof AdView);
	}
}
