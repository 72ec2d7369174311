package com.zalrotec.meetup.uiwidgets;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {

  private View[] swipeableChildren;

  public MultiSwipeRefreshLayout(Context context) {
    super(context);
  }

  public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Set the children which are allowed to trigger a refresh by swiping down.
   * @param swipeableChildrenResIds The resource ids of the children.
   */
  public void setSwipeableChildren(int... swipeableChildrenResIds) {
    // Ids resolve among current descendants, so call this after they exist and before the first
    // touch; canChildScrollUp reads every entry.
    swipeableChildren = new View[swipeableChildrenResIds.length];
    for (int i = 0; i < swipeableChildrenResIds.length; i++)
      swipeableChildren[i] = findViewById(swipeableChildrenResIds[i]);
  }

  /**
   * Returning true blocks the pull-to-refresh gesture; false lets it start.
   */
  @Override
  public boolean canChildScrollUp() {
    // Don't allow a swipe when the refresh indicator is already showing.
    if (isRefreshing()) return true;

    // Allow a swipe if any shown swipeable child is scrolled to the top.
    for (View view : swipeableChildren)
      if (view.isShown() && !canViewScrollUp(view))
        return false;

    // No shown child is at the top, don't allow a swipe
    return true;
  }

  /**
   * @return true if the view can scroll upward
   */
  private static boolean canViewScrollUp(View view) {
    // -1 asks about scrolling upward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return ViewCompat.canScrollVertically(view, -1);
    } else {
      if (view instanceof AbsListView) {
        final AbsListView listView = (AbsListView) view;
        // Before API 14, a list can scroll up if its first item is off-screen or partly above the
        // top padding; an empty list counts as at the top.
        return listView.getChildCount() > 0
            && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
            .getTop() < listView.getPaddingTop());
      } else {
        // Any positive scroll offset means the view is not at its top.
        return view.getScrollY() > 0;
      }
    }
  }

}
