package com.soldenor.mlplayer.ui;

import android.util.SparseArray;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers of the list rows: a child-view lookup cached on the row, and a time stamp.
 */
public class WebImageCache {

	/** Finds a child of root by id, keeping the result in root's tag for later calls. */
	@SuppressWarnings("unchecked")
	public static View get(View root, int id) {
		if (root.getTag() != null && !(root.getTag() instanceof SparseArray))
			return root.findViewById(id);
		SparseArray<View> views = (SparseArray<View>) root.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			root.setTag(views);
		}
		View view = views.get(id);
		if (view == null) {
			view = root.findViewById(id);
			views.put(id, view);
		}
		return view;
	}

	/** The current local time in the given pattern, "yyyy-MM-dd HH:mm:ss" when it is empty. */
	public static String createTimestamp(String pattern) {
		return new SimpleDateFormat(pattern == null || pattern.length() == 0 ? "yyyy-MM-dd HH:mm:ss" : pattern,
				Locale.getDefault()).format(new Date());
	}
}
