/*
 * Takes over a vertical drag from the scroll view once it becomes a pull and turns it into visual
 * feedback and, on release, a refresh. onInterceptTouchEvent records where the touch starts and
 * claims the gesture on the first move that isPull accepts; from then on onTouchEvent adds up the
 * travel and onPullMove translates the scroll view or grows the footer margin. Up or cancel goes
 * to handlePullRelease, which may call the listener and then always calls completeRefresh.
 * pullDirection, lastTouchY and pullDistance are the state shared by these steps, and the public
 * views must be assigned before the first touch.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrotia.iTradeCIMB.stock.R;

/**
 * Pull view of the time & sales page (pull_to_refresh_timesales): it holds the trades' scroll view,
 * whose content ends with the footer. A downward pull at the top of the scroll view sets topState,
 * an upward pull at its bottom grows the footer and sets bottomState; released far enough, the state
 * is REFRESHING (4) and the listener is called, which loads older or newer trades and calls
 * completeRefresh(). StockActivity assigns the footer views and the scroll view.
 */
public class TimeSalesPullToRefresh extends LinearLayout {
  public View footerView;
  public ImageView bottomArrowImage;
  public ProgressBar bottomProgressBar;
  public ScrollView scrollView;
  public TextView tryRefreshText;
  public int topState;
  public int bottomState;
  private RefreshListener refreshListener;
  private int pullDirection = -1; // 0= top pull, 1= bottom pull
  /**
   * Raw screen Y of the last handled event, the base for each move's delta.
   */
  private int lastTouchY;
  /**
   * Signed finger travel since ACTION_DOWN, downward positive; moves seen only by
   * onInterceptTouchEvent do not update lastTouchY, so the first onTouchEvent move still counts
   * from the down point.
   */
  private int pullDistance;
  // Final constants.
  private static final int PULL_TO_REFRESH = 1;
  private static final int RELEASE_TO_REFRESH = 2;
  private static final int REFRESHING = 4;

  public interface RefreshListener {
    void onRefresh();
  }

  public TimeSalesPullToRefresh(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    topState = PULL_TO_REFRESH;
    bottomState = PULL_TO_REFRESH;
  }

  /**
   * A drag of deltaY pixels is a pull when the scroll view already shows its top (downward) or its
   * bottom (upward), so it could not scroll that way; it sets pullDirection.
   */
  private boolean isPull(int deltaY) {
    if (scrollView == null || footerView == null) {
      return false;
    }
    if (deltaY > 0 && scrollView.getScrollY() == 0) {
      pullDirection = 0;
      return true;
    } else if (deltaY < 0 && scrollView.getScrollY() >= scrollView.getChildAt(0).getHeight() - scrollView.getHeight()) {
      pullDirection = 1;
      return true;
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Reset per gesture so direction and distance from an earlier pull do not carry over.
        lastTouchY = (int) event.getRawY();
        pullDistance = 0;
        pullDirection = -1;
        break;
      case MotionEvent.ACTION_MOVE:
        // taken before the scroll view claims the drag (it does past its touch slop)
        if (isPull(((int) event.getRawY()) - lastTouchY)) {
          // Returning true sends the rest of the gesture to onTouchEvent, and the scroll view
          // receives a cancel.
          return true;
        }
        break;
    }
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int currentY = (int) event.getRawY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_MOVE:
        pullDistance += currentY - lastTouchY;
        lastTouchY = currentY;
        onPullMove();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        handlePullRelease(event.getAction() == MotionEvent.ACTION_UP);
        break;
    }
    // Always consumes; if no pull direction is set, moves change nothing and release only resets.
    return true;
  }

  /**
   * The scroll view follows a downward pull at 30% of the finger, armed past 20 px; the footer's
   * bottom margin grows at 20% of an upward pull, armed at 50 px.
   */
  private void onPullMove() {
    if (pullDirection == 0) {
      // A 70 px downward pull shows 21 px and arms; 66 px shows 19 and does not. Pulling back
      // above the start clamps to 0.
      int offset = Math.max(0, (int) (pullDistance * 0.3f));
      scrollView.setTranslationY(offset);
      topState = offset > 20 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
    } else if (pullDirection == 1) {
      LayoutParams footerViewLayoutParams = (LayoutParams) footerView.getLayoutParams();
      // Upward travel is negative, hence the minus: 250 px up gives a 50 px margin and arms.
      footerViewLayoutParams.bottomMargin = Math.max(0, (int) (-pullDistance * 0.2f));
      footerView.setLayoutParams(footerViewLayoutParams);
      // Keeps the growing footer in sight by scrolling to the new bottom after the layout pass.
      TryPullToRefreshScrollView.scrollToBottom(scrollView, scrollView.getChildAt(0), 0);
      // The state changes only when the 50 px mark is crossed, so the icon and text are set once
      // per crossing, not on every move.
      if (footerViewLayoutParams.bottomMargin >= 50 && bottomState != RELEASE_TO_REFRESH) {
        bottomArrowImage.setImageResource(R.drawable.pull_down);
        tryRefreshText.setText(R.string.pull_refresh_release_up);
        bottomState = RELEASE_TO_REFRESH;
      } else if (footerViewLayoutParams.bottomMargin < 50 && bottomState == RELEASE_TO_REFRESH) {
        bottomArrowImage.setImageResource(R.drawable.pull_up);
        tryRefreshText.setText(R.string.pull_refresh_pull_up);
        bottomState = PULL_TO_REFRESH;
      }
    }
  }

  /**
   * An armed pull released becomes REFRESHING and calls the listener (which shows its own progress
   * dialog); then, or when it was not armed, the pull is undone. A listener that starts no load (no
   * newer trades announced yet) leaves the state at REFRESHING: it is undone as well.
   */
  private void handlePullRelease(boolean released) {
    // A cancel passes false, so it never refreshes and only resets.
    if (released && pullDirection == 0 && topState == RELEASE_TO_REFRESH) {
      topState = REFRESHING;
    } else if (released && pullDirection == 1 && bottomState == RELEASE_TO_REFRESH) {
      bottomState = REFRESHING;
    }
    pullDirection = -1;
    // Either armed pull calls the same listener; topState and bottomState are public and still
    // REFRESHING during the call, which is how the two can be told apart.
    if ((topState == REFRESHING || bottomState == REFRESHING) && refreshListener != null) {
      refreshListener.onRefresh();
    }
    // Runs as soon as the listener returns, before any load it started finishes; a later call sets
    // the same rest values again.
    completeRefresh();
  }

  /** Returns both states to PULL_TO_REFRESH and the scroll view and footer to rest. */
  public void completeRefresh() {
    topState = PULL_TO_REFRESH;
    bottomState = PULL_TO_REFRESH;
    if (scrollView != null) {
      scrollView.setTranslationY(0);
    }
    if (footerView != null) {
      LayoutParams footerViewLayoutParams = (LayoutParams) footerView.getLayoutParams();
      footerViewLayoutParams.bottomMargin = 0;
      footerView.setLayoutParams(footerViewLayoutParams);
      // bottomProgressBar, bottomArrowImage and tryRefreshText must be assigned whenever
      // footerView is, since only footerView is checked for null.
      bottomProgressBar.setVisibility(View.GONE);
      bottomArrowImage.setImageResource(R.drawable.pull_up);
      bottomArrowImage.setVisibility(View.VISIBLE);
      tryRefreshText.setText(R.string.pull_refresh_pull_up);
    }
  }

  public void setRefreshListener(final RefreshListener listener) {
    this.refreshListener = listener;
  }
}
