/*
 * A transparent overlay that fills a view group with the progress layout and absorbs the key and
 * touch events that reach it, so the views beneath cannot be used while it is attached. Callers
 * attach it to a view group or to an activity's decor view, and detach it later. Each attach and
 * detach call does nothing if the overlay is already in that state. Attaching records the group's
 * current size, and onMeasure then uses that size exactly.
 */
package com.pelrezo.gotya.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelrezo.gotyalite.R;

import org.holoeverywhere.widget.FrameLayout;

public class FullScreenProgress extends FrameLayout {
	/**
	 * Shared by every instance. It is used both as the view's own layout params and when the view
	 * is added to a group.
	 */
	protected final static android.widget.FrameLayout.LayoutParams matchParams = new android.widget.FrameLayout.LayoutParams(
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
	
	private int width;
	private int height;

	public FullScreenProgress(Context context) {
		this(context, null);
	}

	public FullScreenProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutParams(matchParams);
		setBackgroundColor(Color.TRANSPARENT);
		// Focusable so it can take key focus, which lets dispatchKeyEvent absorb key presses.
		setFocusable(true);
		
		inflate(context, R.layout.view_progress, this);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes every key event that reaches this view, so views beneath it
		// never receive one.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Once attachToGroup has recorded a positive size, the overlay measures to exactly that
		// size (for example 480x800) and ignores the parent's specs. Before that it measures as
		// the parent asks.
		if(width > 0 && height > 0) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void attachToGroup(ViewGroup view) {
		// The size is read only on the first attach. If the group has not been laid out yet, its
		// size is 0, and onMeasure falls back to the parent's specs.
		if(getParent() == null) {
			width = view.getWidth();
			height = view.getHeight();
			
			view.addView(this, matchParams);
		}
	}
	
	public void detachFromGroup(ViewGroup view) {
		if(getParent() != null) {
			view.removeView(this);
		}
	}
	
	public void attachToActivity(Activity activity) {
		if(getParent() == null) {
			attachToGroup((ViewGroup) activity.getWindow().getDecorView());
		}
	}
	
	public void detachFromActivity(Activity activity) {
		if(getParent() != null) {
			detachFromGroup((ViewGroup) activity.getWindow().getDecorView());
		}
	}
}
