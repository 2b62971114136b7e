package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelrezo.gotya.ui.anim.BounceAnimator;

import java.lang.ref.WeakReference;

/**
 * Image button that bounces to draw attention and can show a hint popup.
 * @see AnimatedImageButton
 */
public class LookAtMeImageButton extends AnimatedImageButton {
	private GotItPopup mPopup;
	
	public LookAtMeImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setup(context, attrs, defStyle);
	}
	
	private void setup(Context context, AttributeSet attrs, int defStyle) {
		// Only the bounce of 5.0 is configured here; attrs and defStyle are not read.
		setAnimator(BounceAnimator.createBounce(this, 5.0F));
	}

	public LookAtMeImageButton(Context context) {
		super(context);
		setup(context, null, 0);
	}

	public LookAtMeImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs, 0);
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Every listener is wrapped, so a click also marks the hint dismissed and stops the
		// bounce. The wrapper holds the button weakly. Passing null still installs a wrapper.
		super.setOnClickListener(new WeakClickListener(this, l));
	}
	
	/**
	 * Accepts a resource id to look up the text for the hint.
	 * Dismisses the hint if it's showing and overrides it.
	 * @param resId String resource id
	 * @return this, for chaining
	 */
	public LookAtMeImageButton setHint(int resId) {
		return setHint(getContext().getString(resId));
	}
	
	/**
	 * Creates a hint for the user from the supplied text.
	 * Dismisses the current hint if it's showing and overrides it.
	 * @param text The text to display
	 * @return this, for chaining
	 */
	public LookAtMeImageButton setHint(CharSequence text) {
		if(mPopup != null && mPopup.isBalloonShowing()) {
			mPopup.hide();
		}
		// Cleared even when text is null, so setHint(null) removes any hint.
		mPopup = null;
		if(text != null) {
			// Only a String is accepted here; any other CharSequence fails the cast.
			mPopup = new GotItPopup(getContext(), (String) text);
		}
		return this;
	}
	
	/**
	 * @return true if the hint is showing
	 */
	public boolean isShowing() {
		if (mPopup == null) {
			return false;
		}
		return mPopup.isBalloonShowing();
	}
	
	/**
	 * Shows the hint if there is one that was not dismissed, stations it at this view.
	 * @return true if the hint was shown
	 */
	public boolean maybeShow() {
		// Once a click marks the hint dismissed, it is not shown again until setHint creates a new
		// one.
		if (mPopup == null || mPopup.isDismissed()) {
			return false;
		}
		mPopup.show(this);
		start();
		return true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Hides the balloon when the button leaves its window so the hint does not stay on screen
		// without its anchor.
		if(mPopup != null && mPopup.isBalloonShowing()) {
			mPopup.hide();
		}
	}
	
	private static final class WeakClickListener implements OnClickListener {
		WeakReference<LookAtMeImageButton> button;
		OnClickListener listener;

		public WeakClickListener(LookAtMeImageButton button, OnClickListener listener) {
			this.button = new WeakReference<LookAtMeImageButton>(button);
			this.listener = listener;
		}
		
		@Override
		public void onClick(View v) {
			// Order on click: mark the hint dismissed, run the caller's listener, then stop
			// bouncing.
			LookAtMeImageButton btn = button.get();
			if(btn != null) {
				if(btn.mPopup != null) {
					btn.mPopup.setDismissed(true);
				}
				if(listener != null) {
					listener.onClick(v);
				}
				btn.stop();
			}
		}
	}
}
