/*
 * Wraps a scroll view in a LinearLayout that turns pull-down and pull-up gestures into
 * previous-page and next-page requests. Pages hold 20 items, totalCount gives the item count, and
 * GlobalParams.portfolioType serves as the current page index. initView puts a header as child 0,
 * held off-screen by a negative top margin. onInterceptTouchEvent claims moves when the content
 * sits at its top or bottom. onTouchEvent then passes them to onPullMove, which grows the header
 * top margin or the footer bottom margin and updates the tips. On release, handlePullRelease
 * either starts a refresh that calls the RefreshListener or slides back. Header movement runs
 * through the Scroller, which computeScroll applies each frame. Callers must assign the public
 * footer widgets and scrollView before touches arrive, and call finishRefresh once loading ends.
 */
package com.valrotia.android.stock.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import com.valrotia.android.stock.GlobalParams;
import com.valrotia.android.stock.ReferenceData;
import com.valrotia.iTradeCIMB.stock.R;

public class TryRefreshableView extends LinearLayout {
  private Context context;
  public int pullDirection = -1;  // 0= header pull, 1= footer pull
  private boolean isTouchTracking;
  private View headerView;
  public View footerView;
  private int lastTouchY;
  /**
   * Negative margin that hides the header above the layout; computeScroll never lets the header
   * margin go below it.
   */
  public int headerHiddenTopMargin;
  private ImageView headerArrowImageView;
  public ImageView footerArrowImageView;
  private TextView headerTipsTextView;
  public TextView footerTipsTextView;
  public TextView headerStatusTextView;
  public TextView footerStatusTextView;
  public ProgressBar footerProgressBar;
  public ImageView headerInfoImageView;
  /**
   * Total item count; with 20 items per page, 45 items give pages 0 to 2.
   */
  public int totalCount;
  /**
   * Mirrors the footer's bottom margin after each upward drag; handlePullRelease reads it to
   * decide the outcome.
   */
  public int footerPullDistance;
  public ScrollView scrollView;
  private RotateAnimation flipUpAnimation, flipDownAnimation;
  public int headerState;
  public int footerState;
  private RefreshListener refreshListener;
  public Scroller scroller;
  private boolean pendingReset = false;
  // Final constants.
  private static final int PULL_TO_REFRESH = 1;
  /**
   * RELEASE_TO_REFRESH_FOOTER also marks a header dragged past its 20-pixel threshold.
   */
  private static final int RELEASE_TO_REFRESH = 2;
  private static final int RELEASE_TO_REFRESH_FOOTER = 3;
  private static final int REFRESHING = 4;

  /**
   * Scales 34 dp to pixels and negates the result. For example, densityDpi 480 gives a factor of
   * 3.0, so 102 pixels and a margin of -102.
   */
  public static int computeHeaderHiddenMargin(final TryRefreshableView contextInstance) {
    DisplayMetrics dm = contextInstance.getResources().getDisplayMetrics();
    float density = dm.densityDpi / 160.0f;
    int topmargin = (int) Math.round(34 * density);
    topmargin *= -1;
    ReferenceData.debugLog("getTopMargin: " + topmargin + " on screen dpi of " + dm.densityDpi);
    return topmargin;
  }

  public interface RefreshListener {
    void onRefresh();
  }

  /**
   * This constructor does not call initView, so headerView, scroller and the animations stay null.
   */
  public TryRefreshableView(final Context context) {
    super(context);
    this.context = context;
  }

  /**
   * Returns true when the parent should take the gesture from the content. Moves of under 10
   * pixels are ignored, and while either side is refreshing every larger move is taken. The
   * content is child 1 because the header is child 0. For a ListView, the first row must be within
   * 3 pixels of the list padding top.
   */
  private boolean shouldInterceptPull(int deltaY) {
    LayoutParams headerLayoutParams = (LayoutParams) headerView.getLayoutParams();
    View firstChild = getChildAt(1);

    // only allow trigger pull down/up event when mouse move/scroll more than 10px
    if (-10 < deltaY && deltaY < 10)
      return false;

    if (pendingReset) {
      resetHeader();
      pendingReset = false;
    }

    if (headerState != REFRESHING && footerState != REFRESHING) {
      // the content view (list view or scroll view) follows the header view
      if (getChildCount() > 1) {
        firstChild = getChildAt(1);
      } else
        return false;

      if (firstChild instanceof ListView) {
        ListView mListView = (ListView) firstChild;
        int top = mListView.getChildAt(0).getTop() - mListView.getListPaddingTop();
        return Math.abs(top) < 3 && mListView.getFirstVisiblePosition() == 0;
      } else if (firstChild instanceof ScrollView) {
        ScrollView childScrollView = (ScrollView) firstChild;
        // at the top, a downward pull moves the header
        if (childScrollView.getScrollY() == 0 && deltaY > 0) {
          pullDirection = 0;
          return true;
        } else if ((childScrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) == scrollView
            .getScrollY()) {
          // disable pull up on the last page
          if (((int) Math.ceil(totalCount / 20.0) - 1 == GlobalParams.portfolioType)) {
            return false;
          }
          pullDirection = 1;
          return true;
        }
      }
      return false;
    }

    // keep intercepting while a refresh is running
    return true;
  }

  /**
   * A header dragged below margin 0 starts a refresh; otherwise it slides back. A footer pulled at
   * least 40 pixels and armed starts loading and notifies the listener. Any other non-negative
   * pull hides the footer, and a negative pull also scrolls the content back by that distance.
   */
  private void handlePullRelease() {
    if (pullDirection == 0 && headerState != REFRESHING) {
      LayoutParams headerViewLayoutParams = (LayoutParams) headerView.getLayoutParams();
      if (headerViewLayoutParams.topMargin > 0) {
        startHeaderRefresh();
      } else {
        resetHeader();
      }
    } else if (pullDirection == 1 && footerState != REFRESHING) {
      // start the footer refresh once it was pulled far enough
      if (footerPullDistance >= 40 && footerState == RELEASE_TO_REFRESH_FOOTER) {
        footerState = REFRESHING;
        startFooterRefresh();
        notifyRefreshListener();
      } else if (footerPullDistance >= 0) {
        resetFooter();
      } else {
        // reverse down the footer
        resetFooter();
        footerState = PULL_TO_REFRESH;
        TryPullToRefreshScrollView.scrollToBottom(scrollView, scrollView.getChildAt(0), -footerPullDistance);
      }

    }
  }

  /**
   * Sets up two 250 ms arrow flips about the image centre that keep their end pose. It then adds
   * the header with the hidden margin, so it becomes child 0 ahead of any content.
   */
  private void initView() {
    flipUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    flipUpAnimation.setInterpolator(new LinearInterpolator());
    flipUpAnimation.setDuration(250);
    flipUpAnimation.setFillAfter(true);
    flipDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    flipDownAnimation.setInterpolator(new LinearInterpolator());
    flipDownAnimation.setDuration(250);
    flipDownAnimation.setFillAfter(true);
    scroller = new Scroller(context);
    headerView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, null);
    headerArrowImageView = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
    headerInfoImageView = (ImageView) headerView.findViewById(R.id.information_imageview);
    headerTipsTextView = (TextView) headerView.findViewById(R.id.head_tipsTextView);
    headerHiddenTopMargin = computeHeaderHiddenMargin(this);
    headerView.setMinimumHeight(30);
    LayoutParams lp = new LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    lp.topMargin = headerHiddenTopMargin;
    lp.gravity = Gravity.CENTER;
    addView(headerView, lp);
    isTouchTracking = false;
    headerState = PULL_TO_REFRESH;
    footerState = PULL_TO_REFRESH;
  }

  /**
   * Update header view to show progressing at middle.
   */
  private void startHeaderRefresh() {
    // Scrolls the header margin from its current value to 10. For example, from 60 the scroller
    // moves by -50, leaving a small strip visible while the listener loads.
    headerState = REFRESHING;
    final LayoutParams headerViewLayoutParams = (LayoutParams) headerView.getLayoutParams();
    final int deltaHeightToPit = headerViewLayoutParams.topMargin;
    headerArrowImageView.setVisibility(View.GONE);
    headerArrowImageView.setImageDrawable(null);
    headerInfoImageView.setVisibility(View.VISIBLE);
    headerTipsTextView.setText("refreshing");
    scroller.startScroll(0, deltaHeightToPit, 0, 0 - deltaHeightToPit + 10);
    invalidate();
    // callback
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
  }

  /**
   * Hide footer area.
   */
  private void resetFooter() {
    // Halves the footer's bottom margin, for example from 80 to 40, hides the footer and pins the
    // content to its bottom.
    LayoutParams lp = (LayoutParams) footerView.getLayoutParams();
    lp.bottomMargin /= 2;
    footerView.setVisibility(View.GONE);
    footerView.setLayoutParams(lp);
    TryPullToRefreshScrollView.scrollToBottom(scrollView, scrollView.getChildAt(0), 0);
  }

  /**
   * Scroll smoothly to the top of pit.
   */
  private void resetHeader() {
    // Scrolls the margin by headerHiddenTopMargin from where it is. From 30 with a hidden margin
    // of -102, the target is -72; from -50 the target of -152 is clamped to -102 by computeScroll.
    headerState = PULL_TO_REFRESH;
    final LayoutParams headerViewLayoutParams = (LayoutParams) headerView.getLayoutParams();
    final int deltaHeightToTop = headerViewLayoutParams.topMargin;
    scroller.startScroll(0, deltaHeightToTop, 0, headerHiddenTopMargin);
    invalidate();
  }

  /**
   * Update footer view to show progressing at middle.
   */
  public void startFooterRefresh() {
    // Resets the footer first so its margin shrinks before the loading indicator shows.
    resetFooter();
    footerArrowImageView.setVisibility(View.GONE);
    footerArrowImageView.setImageDrawable(null);
    footerProgressBar.setVisibility(View.VISIBLE);
    footerTipsTextView.setText("Loading...");
    footerState = REFRESHING;
  }

  /**
   * Updates pullDirection, then drags the header or the footer by a fraction of the finger
   * movement and flips the arrows and tips whenever a threshold is crossed.
   */
  public void onPullMove(int offsetY) {
    // Highest page index; a partial last page still counts, e.g. 45 items give index 2.
    double maxPageIndex = Math.ceil(totalCount / 20.0) - 1;
    if (pendingReset) {
      resetHeader();
      pendingReset = false;
    }
    final LayoutParams headerViewLayoutParams = (LayoutParams) headerView.getLayoutParams();

    // A downward move at the top selects the header, but only while no footer pull is open.
    if (scrollView.getScrollY() == 0 && offsetY > 0 && footerPullDistance <= 0) {
      pullDirection = 0;
    }


    if ((scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) == scrollView.getScrollY()
        && offsetY < 0) {
      pullDirection = 1;
    }

    // The header drags only when portfolioType is above 0, so there is no previous page to pull
    // toward from page 0.
    if (pullDirection == 0 && headerState != REFRESHING && GlobalParams.portfolioType > 0) {
      // Adds 30 percent of the move, truncated to an int; a move of 50 pixels raises the margin by
      // 15.
      headerViewLayoutParams.topMargin += offsetY * 0.3f;
      if (headerViewLayoutParams.topMargin >= headerHiddenTopMargin) {
        headerView.setLayoutParams(headerViewLayoutParams);
      }
      headerView.invalidate();
      invalidate();
      headerTipsTextView.setVisibility(View.VISIBLE);
      headerArrowImageView.setVisibility(View.VISIBLE);
      headerInfoImageView.setVisibility(View.GONE);
      // Past 20 pixels the tip shows the previous page's range; portfolioType 2 gives "21-40". The
      // arrow animates only when the state changes.
      if (headerViewLayoutParams.topMargin > 20 && headerState != RELEASE_TO_REFRESH_FOOTER) {
        if (GlobalParams.portfolioType > 0) {
          headerTipsTextView.setText("Release to Go to Previous Page [" + (((GlobalParams.portfolioType - 1) * 20) + 1)
              + "-" + (((GlobalParams.portfolioType - 1) * 20) + 20) + "]");
        } else {
          headerTipsTextView.setText("Release to Go to Previous Page ");
        }

        headerArrowImageView.clearAnimation();
        headerArrowImageView.startAnimation(flipUpAnimation);
        headerState = RELEASE_TO_REFRESH_FOOTER;
      } else if (headerViewLayoutParams.topMargin <= 20 && headerState != RELEASE_TO_REFRESH) {
        headerTipsTextView.setText("Pull Down to Go to Previous Page");
        if (headerState != PULL_TO_REFRESH) {
          headerArrowImageView.clearAnimation();
          headerArrowImageView.startAnimation(flipDownAnimation);
        }

        headerState = RELEASE_TO_REFRESH;
      }
    } else if (pullDirection == 1 && footerState != REFRESHING && GlobalParams.portfolioType < maxPageIndex) {
      LayoutParams scrollViewLayoutParam = (LayoutParams) scrollView.getLayoutParams();
      LayoutParams footerViewLayoutParam = (LayoutParams) footerView.getLayoutParams();
      footerView.setVisibility(VISIBLE);
      // Adds 20 percent of the upward move; a move of -100 pixels grows the margin by 20.
      footerPullDistance = footerViewLayoutParam.bottomMargin += (int) (-offsetY * 0.2f);
      footerView.setLayoutParams(footerViewLayoutParam);
      TryPullToRefreshScrollView.scrollToBottom(scrollView, scrollView.getChildAt(0), 0);
      headerArrowImageView.setVisibility(View.VISIBLE);
      if (footerViewLayoutParam.bottomMargin >= 50 && footerState != RELEASE_TO_REFRESH_FOOTER) {
        footerArrowImageView.clearAnimation();
        footerArrowImageView.startAnimation(flipUpAnimation);
        // When the next page is the last one and is partial, the range ends at the remainder. For
        // example, 45 items on page 1 give "41-45"; a full next page from page 0 gives "21-40".
        if (totalCount % 20 > 0 && maxPageIndex == GlobalParams.portfolioType + 1) {
          footerTipsTextView.setText("Release to Go to Next Page[" + (((GlobalParams.portfolioType + 1) * 20) + 1)
              + "-" + (((GlobalParams.portfolioType + 1) * 20) + (totalCount % 20)) + "]");
        } else if (maxPageIndex == GlobalParams.portfolioType) {
          footerTipsTextView.setText("Release to Go to Next Page");
        } else {
          footerTipsTextView.setText("Release to Go to Next Page[" + (((GlobalParams.portfolioType + 1) * 20) + 1)
              + "-" + (((GlobalParams.portfolioType + 1) * 20) + 20) + "]");
        }

        footerState = RELEASE_TO_REFRESH_FOOTER;
      } else if (footerViewLayoutParam.bottomMargin < 50 && footerState != RELEASE_TO_REFRESH) {
        footerArrowImageView.clearAnimation();
        footerArrowImageView.startAnimation(flipDownAnimation);
        footerTipsTextView.setText("Pull Up to Go to Next Page");
        footerState = RELEASE_TO_REFRESH;
      }
    }
  }

  @Override
  public void computeScroll() {
    // first call startScroll() will cause computeScrollOffset() return true
    if (scroller.computeScrollOffset()) {
      // Each frame copies the scroller's Y into the header margin, clamped at the hidden margin,
      // and invalidate keeps frames coming until the scroll ends.
      final int currY = scroller.getCurrY();
      LayoutParams headerViewLayoutParam = (LayoutParams) headerView.getLayoutParams();
      headerViewLayoutParam.topMargin = Math.max(currY, headerHiddenTopMargin);
      headerView.setLayoutParams(headerViewLayoutParam);
      headerView.invalidate();
      invalidate();
    }
  }

  public void finishRefresh() {
    if (headerState != PULL_TO_REFRESH) {
      headerState = PULL_TO_REFRESH;
      final LayoutParams headerViewLayoutParams = (LayoutParams) headerView.getLayoutParams();
      final int deltaHeightToTop = headerViewLayoutParams.topMargin;
      headerArrowImageView.setImageResource(R.drawable.pull_down);
      headerArrowImageView.clearAnimation();
      headerInfoImageView.setVisibility(View.GONE);
      // Scrolls from 0 to twice the hidden margin, and the clamp in computeScroll stops it at the
      // hidden margin; for example, -204 is clamped to -102.
      scroller.startScroll(0, 0, 0, headerHiddenTopMargin * 2);
      invalidate();
    }

    if (footerState != PULL_TO_REFRESH) {
      finishFooterRefresh();
    }
  }

  public void notifyRefreshListener() {
    if (refreshListener != null) {
      refreshListener.onRefresh();
    }
  }

  /**
   * Restores the footer arrow, scrolls the content to its top for the new page, and sets the
   * footer margin to 0 after resetFooter has halved it.
   */
  public void finishFooterRefresh() {
    footerProgressBar.setVisibility(View.GONE);
    footerArrowImageView.setVisibility(View.VISIBLE);
    footerState = PULL_TO_REFRESH;

    resetFooter();
    footerArrowImageView.setImageResource(R.drawable.pull_up);
    footerArrowImageView.clearAnimation();
    TryPullToRefreshScrollView.scrollToTop(scrollView);
    LayoutParams footerViewLayoutParams = (LayoutParams) footerView.getLayoutParams();
    footerViewLayoutParams.bottomMargin = 0;
    footerView.setLayoutParams(footerViewLayoutParams);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // lastTouchY is not updated on move here, so each offset is measured from the down point until
    // the gesture is intercepted.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (!isTouchTracking) {
          lastTouchY = (int) event.getRawY();
          isTouchTracking = true;
        }

        break;
      case MotionEvent.ACTION_MOVE:
        final int offsetY = ((int) event.getRawY()) - lastTouchY;
        if (shouldInterceptPull(offsetY)) {
          // Returning true routes the rest of the gesture to onTouchEvent.
          return true;
        }

        break;
      case MotionEvent.ACTION_UP:
        isTouchTracking = false;
        break;
    }

    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int currentY = (int) event.getRawY();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (!isTouchTracking) {
          lastTouchY = currentY;
          isTouchTracking = true;
        }

        break;
      case MotionEvent.ACTION_MOVE:
        final int offsetY = currentY - lastTouchY;
        // Small moves return without updating lastTouchY, so they add up until they pass 10
        // pixels.
        if (-10 < offsetY && offsetY < 10) {
          return false;
        }

        onPullMove(offsetY);
        lastTouchY = currentY;
        break;
      case MotionEvent.ACTION_UP:
        handlePullRelease();
        footerView.setVisibility(View.GONE);
        isTouchTracking = false;
        break;
    }

    // Returning true keeps the move and up events coming to this view.
    return true;
  }

  public void setRefreshListener(final RefreshListener listener) {
    this.refreshListener = listener;
  }

  /**
   * The attribute-set constructor, used when inflating from a layout file, calls initView to build
   * the header.
   */
  public TryRefreshableView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initView();
  }
}
