/*
 * Two static helpers post a scroll to the scroll view's message queue: one to the content's bottom
 * plus an extra distance, one to the top.
 */
package com.valrotia.android.stock.custom;

import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll helpers of TryRefreshableView; they run after the layout pass the caller has just
 * triggered, so the sizes they read are the new ones.
 */
public class TryPullToRefreshScrollView {
	/**
	 * Scrolls so that the bottom of the content, plus the given extra distance, is at the bottom of
	 * the scroll view.
	 */
	public static void scrollToBottom(final ScrollView scrollView, final View inner, final int extra) {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// Content 800 px tall in a 500 px view with extra 0 scrolls to 300; content
				// shorter than the view clamps to 0.
				int offset = inner.getMeasuredHeight() - scrollView.getHeight() + extra;
				if (offset < 0)
					offset = 0;
				scrollView.scrollTo(0, offset);
			}
		});
	}

	public static void scrollToTop(final ScrollView scrollView) {
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, 0);
			}
		});
	}
}
