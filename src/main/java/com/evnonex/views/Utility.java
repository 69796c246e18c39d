package com.evnonex.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * View helpers.
 */
public class Utility {

	/**
	 * Sets the list's height to the sum of its rows' heights and of the dividers between them, so
	 * that a list inside a ScrollView shows every row. The rows are measured at the list's width,
	 * so the height is set once the list has been laid out (a row may wrap to more lines there).
	 */
	public static void setListViewHeightBasedOnChildren(final ListView listView) {
		listView.post(new Runnable() {
			public void run() {
				ListAdapter adapter = listView.getAdapter();
				int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
				int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int totalHeight = 0;
				for (int i = 0; i < adapter.getCount(); i++) {
					View row = adapter.getView(i, null, listView);
					row.measure(widthSpec, heightSpec);
					totalHeight += row.getMeasuredHeight();
					if (i > 0)
						totalHeight += listView.getDividerHeight();
				}
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				params.height = totalHeight;
				listView.setLayoutParams(params);
			}
		});
	}
}
