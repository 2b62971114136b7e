/*
 * Slides a view out of sight while a list scrolls away from one end, and slides it back when the
 * list reaches that end again. It is registered as the list's scroll listener. Each onScroll call
 * is routed by the chosen style to a handler, which compares the list position with the stored
 * state and starts a show or hide translation animation only when that state changes. The state
 * starts as null, so nothing is hidden until the end has been reached once.
 */
package com.pelrezo.gotya.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Helper to hide certain views on scrolling ListViews.
 */
public class HideOnScrollHelper implements AbsListView.OnScrollListener {

  private enum State {
    VISIBLE, EXITING, ENTERING, INVISIBLE
  }

  public enum Style {
    ENTER_ON_TOP, ENTER_ON_BOTTOM
  };

  /**
   * Delays and durations are in milliseconds, as passed to the animator.
   */
  private int showDelay = 200;
  private int showDuration = 500;

  private int hideDelay = 200;
  private int hideDuration = 500;

  private Style style;

  private View view;
  private State state;
  private Interpolator showInterpolator = new AccelerateInterpolator();
  private Interpolator hideInterpolator = new AccelerateInterpolator();

  /**
   * True moves the hidden view up by twice its height; false moves it down.
   */
  private boolean translateUpward;

  public HideOnScrollHelper(View view, boolean translateUpward, Style style) {
    this.view = view;
    this.translateUpward = translateUpward;
    this.style = style;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    switch (style) {
      case ENTER_ON_BOTTOM:
        handleBottomScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        break;
      case ENTER_ON_TOP:
        handleTopScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        break;
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

  }

  private void handleBottomScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // True when the last item is on screen, e.g. first item 5 plus 10 visible equals a total of
    // 15.
    if (firstVisibleItem + visibleItemCount == totalItemCount) {
      if (state == State.INVISIBLE) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.view, "translationY", 0.0F);
        animator.setStartDelay(showDelay);
        animator.setInterpolator(showInterpolator);
        animator.setDuration(showDuration);
        animator.start();
      }

      // Set even when no animation ran, so the first call at the end enables hiding without
      // animating.
      state = State.VISIBLE;

    } else {
      if (state == State.VISIBLE) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(this.view, "translationY",
            translateUpward ? this.view.getHeight() * -2 : this.view.getHeight() * 2);
        animator.setStartDelay(hideDelay);
        animator.setInterpolator(hideInterpolator);
        animator.setDuration(hideDuration);
        animator.start();

        state = State.INVISIBLE;
      }

    }
  }

  private void handleTopScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    // Reads the position from the list rather than from the firstVisibleItem argument.
    if (view.getFirstVisiblePosition() == 0) {
      if (state == State.INVISIBLE) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this.view, "translationY", 0.0F);
        animator.setStartDelay(showDelay);
        animator.setInterpolator(showInterpolator);
        animator.setDuration(showDuration);
        animator.start();
      }

      state = State.VISIBLE;

    } else {
      if (state == State.VISIBLE) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(this.view, "translationY",
            translateUpward ? this.view.getHeight() * -2 : this.view.getHeight() * 2);
        animator.setStartDelay(hideDelay);
        animator.setInterpolator(hideInterpolator);
        animator.setDuration(hideDuration);
        animator.start();

        state = State.INVISIBLE;
      }

    }
  }

  /**
   * The setters return this so that calls can be chained after construction.
   */
  public HideOnScrollHelper setShowDelay(int delay) {
    this.showDelay = delay;
    return this;
  }

  public HideOnScrollHelper setHideDelay(int delay) {
    this.hideDelay = delay;
    return this;
  }

  public HideOnScrollHelper setShowInterpolator(Interpolator interpolator) {
    this.showInterpolator = interpolator;
    return this;
  }

}
