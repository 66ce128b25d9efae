// Stand-in for the DirectTap ad SDK's icon row: a view with no icons, as no ad server exists here.
package com.directtap;

import android.content.Context;
import android.view.View;

public class DirectTapIcon extends View {
	public DirectTapIcon(Context context) {
		super(context);
	}
}
