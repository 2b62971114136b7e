/*
 * A Google Maps MapView that stops its parent from intercepting gestures while a finger is down.
 * It also hands every touch first to a listener set through setOnTouchListener.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MapView extends com.google.android.gms.maps.MapView {
	private OnTouchListener touchListener;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// The listener is stored rather than passed to super, so dispatchTouchEvent can call it
		// before the map does. If it returns true, the map never sees the event.
		touchListener = l;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// On down, the parent is told not to intercept, so a scrolling parent cannot take over
			// a drag on the map. The up event removes that restriction.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			break;
		}
		
		if(touchListener != null && touchListener.onTouch(this, ev)) {
			return true;
		}
		
		return super.dispatchTouchEvent(ev);
	}
}
