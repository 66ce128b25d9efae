/*
 * Base for views that hold ImageViews and Bitmaps, which subclasses fill in setup; cleanViews
 * detaches every view, then recycles each live bitmap and empties both collections.
 */
package org.pelrinix.mirror_komachi.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewBase {
	/**
	 * Walked by index through keyAt, so gaps between int keys don't matter.
	 */
	protected SparseArray<Bitmap> mBitmapList;
	protected List<ImageView> mImageViewList;

	public ViewBase() {
		mBitmapList = new SparseArray<Bitmap>();
		mImageViewList = new ArrayList<ImageView>();
	}

	public abstract void setup(Activity act);

	protected void cleanViews() {
		for (int i = 0, size = mImageViewList.size(); i < size; i++) {
			ImageView iv = mImageViewList.get(i);
			iv.setImageDrawable(null);
			iv.setOnClickListener(null);
		}
		mImageViewList.clear();
		// Views are detached first, so no ImageView still shows a bitmap once it is recycled.
		for (int i = 0, size = mBitmapList.size(); i < size; i++) {
			Bitmap bmp = mBitmapList.get(mBitmapList.keyAt(i));
			if (bmp != null && !bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		mBitmapList.clear();
	}

	public void destroy() {
		cleanViews();
	}
}
