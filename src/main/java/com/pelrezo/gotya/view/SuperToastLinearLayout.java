/*
 * Linear layout that measures to zero height while it has no children, by replacing the parent's
 * height spec with an exact 0. It reports that it can scroll horizontally in either direction.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;

import org.holoeverywhere.widget.LinearLayout;

public class SuperToastLinearLayout extends LinearLayout {

    public SuperToastLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return true;
    }
}
