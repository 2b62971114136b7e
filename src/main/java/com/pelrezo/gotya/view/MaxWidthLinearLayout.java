/*
 * A LinearLayout whose width is capped by the android:maxWidth attribute whenever its parent
 * offers an AT_MOST width.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelrezo.common.R;

public class MaxWidthLinearLayout extends LinearLayout {
	/**
	 * In pixels. Integer.MAX_VALUE means no cap; it is the value when the attribute is absent or
	 * the view is built from code.
	 */
	private int maxWidth;

	public MaxWidthLinearLayout(Context context) {
		super(context);
		maxWidth = Integer.MAX_VALUE;
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		maxWidth = Integer.MAX_VALUE;
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		maxWidth = a.getDimensionPixelSize(R.styleable.MaxWidthLinearLayout_android_maxWidth, maxWidth);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentMode = MeasureSpec.getMode(widthMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		// Only AT_MOST specs are capped. For example, a parent width of 1200 with a max of 600
		// becomes AT_MOST 600. EXACTLY and UNSPECIFIED specs pass through unchanged.
		if(parentMode ==  MeasureSpec.AT_MOST) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(parentWidth, maxWidth), parentMode);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
