/*
 * Shows a popup window holding a balloon whose arrow points at an anchor view. show posts its work
 * to the anchor's queue. That work places the window below the anchor, or above it if the window
 * would pass the bottom of the screen, then picks an animation style and registers a scroll
 * listener that repositions the window. The inner FrameLayout places the arrow during layout,
 * using the anchor center that computePosition stores in it. Touches on the balloon dismiss it.
 * Outside touches dismiss it only when dismissOnOutside is true, and other window touches go to
 * touchListener.
 */
package com.pelrezo.gotya.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrezo.gotyalite.R;

import java.lang.ref.WeakReference;

/**
 * Popup window showing a balloon with an arrow pointing at an anchor view.
 */
public class PopupBalloon {
	private String className = getClass().getSimpleName();

	private Context context;
	/**
	 * Weak, so the balloon never keeps the anchor alive. A null reference also means no show is
	 * pending or active.
	 */
	private WeakReference<View> anchorView;
	private ViewGroup contentContainer;
	/**
	 * addContent may replace this with a view from added content.
	 */
	private TextView textView;

	private FrameLayout balloonView;
	private PopupWindow popupWindow;

	private boolean dismissOnOutside;

	private View.OnTouchListener touchListener;

	/**
	 * Installed as the window's touch interceptor. It holds the balloon only weakly.
	 */
	private View.OnTouchListener outsideTouchListener = new OutsideTouchListener(
			this);

	/**
	 * Added in attachTo and removed in detachScrollListener. While it is registered, each scroll
	 * in the anchor's view tree moves the popup.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			updatePosition();
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PopupBalloon(Context context) {
		this.context = context;

		balloonView = (FrameLayout) LayoutInflater.from(context).inflate(
				R.layout.view_balloon, null);
		// A touch that reaches the balloon body's onTouchEvent dismisses the popup.
		balloonView.setTouchInterceptor(new DismissTouchListener(this));

		textView = (TextView) balloonView.findViewById(R.id.text);
		contentContainer = (ViewGroup) balloonView.findViewById(R.id.content);

		popupWindow = new PopupWindow(context);
		// The transparent window background leaves only the balloon layout visible.
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Split touch exists only from Honeycomb, hence the version check and the TargetApi
			// annotation.
			popupWindow.setSplitTouchEnabled(true);
		}
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(outsideTouchListener);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setContentView(balloonView);
	}

	public PopupBalloon setText(CharSequence charSequence) {
		textView.setText(charSequence);
		textView.setVisibility(View.VISIBLE);
		return this;
	}

	public View addContent(View contentView) {
		contentContainer.addView(contentView);
		// If the added content has its own view with the text id, later setText calls write to
		// that view instead of the default one.
		if (contentView.findViewById(R.id.text) != null) {
			textView = (TextView) contentView.findViewById(R.id.text);
		}
		return contentView;
	}

	public View inflateContent(int resId) {
		// Inflated with no parent, so the root tag's layout params are not applied; addContent
		// adds the view with the container's default params.
		return addContent(LayoutInflater.from(context).inflate(resId, null));
	}

	public void dismiss() {
		// Clears anchorView, so a show still waiting in the anchor's queue finds null and does
		// nothing.
		detachScrollListener();
		// Any throwable from dismissing the window is ignored, so dismiss can be called in any
		// state.
		try {
			popupWindow.dismiss();
		} catch (Throwable t) {
			// ignore
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Calculates popup position. It's dependent on both anchor and screen
	 * dimensions.
	 * 
	 * @param anchorView
	 * @param point
	 *            populated with the popupX and popupY
	 * @return true when popup is placed above the anchor
	 */
	protected boolean computePosition(View anchorView, Point point) {
		int popupX, popupY;
		boolean showAbove;

		int[] location = new int[2];
		Resources r = context.getResources();
		// Shifts the popup's left edge 30dp left of the anchor's center. At density 2 that is
		// -60px, so an anchor at x 100 with width 80 gives popupX 80.
		int horizontalOffset = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, -30.0F,
				r.getDisplayMetrics());
		int windowWidth = r.getDisplayMetrics().widthPixels;
		int windowHeight = r.getDisplayMetrics().heightPixels;

		anchorView.getLocationOnScreen(location);

		popupX = horizontalOffset + (location[0] + anchorView.getWidth() / 2);

		// Prepare the popup containing the balloon.
		// Calculate the popup position.
		popupY = location[1] + anchorView.getHeight();

		// Stores the anchor's center in screen coordinates; FrameLayout.onLayout reads it to aim
		// the arrow.
		balloonView.setAnchor(location[0] + anchorView.getWidth() / 2,
				location[1] + anchorView.getHeight() / 2);
		// Measured against the screen size with AT_MOST, so the balloon wraps its content but fits
		// on screen. The measured sizes read next depend on this step.
		balloonView.measure(View.MeasureSpec.makeMeasureSpec(
				windowWidth, View.MeasureSpec.AT_MOST), 
				View.MeasureSpec.makeMeasureSpec(
				windowHeight, View.MeasureSpec.AT_MOST));

		int popupHeight = balloonView.getMeasuredHeight();
		int popupWidth = balloonView.getMeasuredWidth();

		// Check for overflow.
		// If the view goes off-bounds,
		if (popupX + popupWidth > windowWidth) {
			// Keeps the right edge on screen. For example, window 720, width 300 and popupX 500
			// gives popupX 420.
			popupX = windowWidth - popupWidth;
		}

		// Check if we need to put the popup up top.
		if (popupY + popupHeight > windowHeight) {
			showAbove = true;
			popupY = location[1] - popupHeight;
		} else {
			showAbove = false;
		}

		point.x = popupX;
		point.y = popupY;

		return showAbove;
	}

	public void show(final View anchorView) {
		// Hides any previous window and stops tracking its anchor before the new anchor is
		// recorded.
		dismiss();
		// Cleared by a dismiss before the posted show runs, which then shows nothing.
		this.anchorView = new WeakReference<View>(anchorView);

		// Deferred to the anchor's queue, so the anchor's size and screen location are read later
		// on the UI thread rather than during the caller's code.
		anchorView.post(new Runnable() {
			@Override
			public void run() {
				if (PopupBalloon.this.anchorView == null) {
					return;
				}
				// Registers the scroll listener on this anchor's view tree and records the anchor
				// again.
				attachTo(anchorView);
				try {
					Point point = new Point();
					computePosition(anchorView, point);

					applyAnimationStyle(anchorView, point.x, point.y);
					popupWindow.showAtLocation(anchorView, Gravity.LEFT
							| Gravity.TOP, point.x, point.y);
				} catch (Throwable t) {
					// If placing or showing throws, scroll tracking stops, so updatePosition does
					// not run for a window that never appeared.
					detachScrollListener();
				}
			}
		});
	}

	private void applyAnimationStyle(View anchor, int popupX, int popupY) {
		// Relies on computePosition having measured balloonView first.
		int rootWidth = balloonView.getMeasuredWidth();

		// Determine whether popup is left or right of center.
		// Above or below?
		boolean pLeft = false; 
		boolean pUp = false; 

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// True when the popup's center lies left of the anchor's center. For example, popupX 80
		// and width 200 give a center of 180; against an anchor center of 140, pLeft stays false.
		if(popupX + rootWidth / 2 < location[0] + anchor.getWidth() / 2)
			pLeft = true;
		if(popupY < location[1])
			pUp = true;

		// When the popup's center is at or right of the anchor's center, the Left styles are
		// chosen; otherwise the Right styles are. The Up variant is used when the popup's top is
		// above the anchor.
		if (!pLeft) {
			popupWindow.setAnimationStyle(pUp ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
		} else {
			popupWindow.setAnimationStyle(pUp ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
		}
	}

	/**
	 * Attaches popup to anchor view and listens for its scrolling.
	 * 
	 * @param anchor
	 */
	private void attachTo(View anchor) {
		detachScrollListener();
		anchorView = new WeakReference<View>(anchor);
		ViewTreeObserver vto = anchor.getViewTreeObserver();
		if (vto != null) {
			vto.addOnScrollChangedListener(scrollListener);
		}
	}

	/**
	 * Detaches anchor view listener.
	 */
	private void detachScrollListener() {
		// Handles a balloon that was never shown and an anchor that has been collected. Nulling
		// anchorView here is what cancels a pending show.
		View anchor = anchorView != null ? anchorView.get() : null;
		if (anchor != null) {
			anchor.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		}
		anchorView = null;
	}

	/**
	 * Runs on each scroll of the anchor's tree and does nothing once no anchor is held.
	 */
	public void updatePosition() {
		View anchor = anchorView != null ? anchorView.get() : null;
		if (anchor != null && popupWindow != null) {
			Point point = new Point();
			computePosition(anchor, point);

			// Force a new layout of the balloon so its arrow is repositioned
			balloonView.requestLayout();

			applyAnimationStyle(anchor, point.x, point.y);

			// Width and height of -1 keep the current size; true forces the update even when the
			// position is unchanged.
			popupWindow.update(point.x, point.y, -1, -1, true);
		}
	}

	private static class OutsideTouchListener implements View.OnTouchListener {
		private WeakReference<PopupBalloon> reference;

		OutsideTouchListener(PopupBalloon balloon) {
			reference = new WeakReference<PopupBalloon>(balloon);
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			PopupBalloon balloon = reference.get();
			if (balloon == null) {
				return false;
			}
			// ACTION_OUTSIDE reports a touch outside the window. The event is consumed only when
			// the balloon dismissed itself.
			if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
				if (balloon.dismissOnOutside) {
					balloon.dismiss();
				}
				return balloon.dismissOnOutside;
			} else {
				// Every other window touch goes to touchListener when one is set; returning false
				// lets the window handle it normally.
				if (balloon.touchListener != null) {
					return balloon.touchListener.onTouch(view, motionEvent);
				} else {
					return false;
				}
			}
		}
		
	}
	
	private static class DismissTouchListener implements View.OnTouchListener {
		private WeakReference<PopupBalloon> reference;

		DismissTouchListener(PopupBalloon balloon) {
			reference = new WeakReference<PopupBalloon>(balloon);
		}

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			PopupBalloon balloon = reference.get();
			if (balloon == null) {
				return false;
			}
			// Any event reaching the body, including the first down, dismisses the balloon and is
			// consumed.
			balloon.dismiss();
			return true;
		}
	}

	/**
	 * The root class of the balloon layout, since balloonView is cast to it. It adds a touch
	 * interceptor and places the arrow at the anchor on each layout.
	 */
	public static class FrameLayout extends android.widget.FrameLayout {
		OnTouchListener touchInterceptor;

		public FrameLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setTouchInterceptor(OnTouchListener l) {
			touchInterceptor = l;
		}

		@Override
		public boolean onTouchEvent(android.view.MotionEvent ev) {
			// The interceptor sees the event first; returning true skips the default handling.
			if (touchInterceptor != null && touchInterceptor.onTouch(this, ev))
				return true;
			return super.onTouchEvent(ev);
		}

		ImageView arrowUp;
		ImageView arrowDown;

		/**
		 * Screen coordinates that the next onLayout reads. computePosition sets them before it
		 * measures the balloon.
		 */
		void setAnchor(int xCenter, int yCenter) {
			anchorX = xCenter;
			anchorY = yCenter;
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();

			// Both arrow ids must exist in the layout, because onLayout uses both views without
			// checks.
			arrowUp = (ImageView) findViewById(R.id.arrow_up);
			arrowDown = (ImageView) findViewById(R.id.arrow_down);
		}

		private int anchorX;
		private int anchorY;

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			int arrowLeftMargin = 0;

			int x, y;
			
			try {
				int[] location = new int[2];
				this.getLocationOnScreen(location);
				x = location[0];
				y = location[1];
			} catch (NullPointerException n) {
				x = y = 0;
			}
			
			// Centers the arrow on the anchor, measured from the balloon's left edge. For example,
			// anchor center 140, balloon x 80 and arrow width 20 give a margin of 50. The up
			// arrow's width is used for both arrows.
			arrowLeftMargin = anchorX - x
					- arrowUp.getMeasuredWidth()
					/ 2;
			
			// If the balloon's top is above the anchor's center, the balloon sits above the anchor
			// and the down arrow is shown. For example, y 750 is less than anchorY 1050.
			boolean showDown = (y < anchorY);

			// Show the correct arrow.
			ImageView arrow = showDown ? arrowDown : arrowUp;
			ViewGroup.MarginLayoutParams arrowLayout = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

			arrow.setVisibility(View.VISIBLE);

			if (showDown) {
				arrowUp.setVisibility(View.GONE);
			} else {
				arrowDown.setVisibility(View.GONE);
			}

			// Layout params are reset only when the margin changes, since setLayoutParams requests
			// another layout.
			if (arrowLayout.leftMargin != arrowLeftMargin) {
				arrowLayout.leftMargin = arrowLeftMargin; 
				arrow.setLayoutParams(arrowLayout);
			}

			// Children are laid out after the arrow's margin and visibility have been adjusted, so
			// the new values take effect in this pass.
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
