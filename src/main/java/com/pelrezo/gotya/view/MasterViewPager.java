package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.holoeverywhere.widget.ViewPager;

/**
 * A view pager that lets nested view pagers page through
 * their items before it pages itself.
 */
public class MasterViewPager extends ViewPager {
	public MasterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Reports a nested view pager as scrollable while it still has
	 * items in the direction of the drag.
	 */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
    	if (v instanceof ViewPager && v != this) { 
    		int idx = ((ViewPager)v).getCurrentItem();
    		// Nested pagers need an adapter. An empty adapter gives max -1, which only the idx > 0
    		// test can satisfy.
    		int max = ((ViewPager)v).getAdapter().getCount()-1;
    		// Negative dx means dragging toward the next item. The nested pager keeps the drag
    		// unless it is on its last item that way, or on its first the other way. dx == 0
    		// counts as backward.
    		if ((dx < 0 && idx < max) || (dx >= 0 && idx > 0)) {
    			return true;
    		}
    	}
    	return super.canScroll(v, checkV, dx, x, y);
    }
}
