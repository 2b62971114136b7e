package com.pelrezo.gotya.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A RelativeTimeView drawn a quarter turn, so its text runs vertically; measure, frame and draw
 * all work with width and height swapped.
 */
public class VerticalRelativeTimeView extends RelativeTimeView {
	final boolean rotateClockwise;

	public VerticalRelativeTimeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		int myGravity = getGravity();

		// Bottom gravity selects counter-clockwise rotation and is stored as top gravity, keeping
		// the horizontal bits; every other gravity rotates clockwise.
		if (Gravity.isVertical(myGravity)
				&& (myGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// swap top/bottom
			setGravity((myGravity & Gravity.HORIZONTAL_GRAVITY_MASK)
					| Gravity.TOP);
			rotateClockwise = false;
		} else {
			rotateClockwise = true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// width and height are swapped because the view is drawn rotated
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// we want horizontal measurements rather than vertical ones
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected boolean setFrame(int left, int top, int right, int bottom) {
		// frame size is swapped to match the rotated measurements
		return super.setFrame(left, top, bottom - top + left, right - left
				+ top);
	}

	@Override
	public void draw(Canvas canvas) {
		// we're writing from bottom to top or top to bottom,
		// so rotate to be left to right or right to left
		if (rotateClockwise) {
			// The translation keeps the rotated content at non-negative coordinates; rotating
			// alone would push it off the canvas.
			canvas.translate(getHeight(), 0);
			canvas.rotate(90);
		} else {
			canvas.translate(0, getWidth());
			canvas.rotate(-90);
		}
		// clip canvas to the rotated bounds
		canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);

		super.draw(canvas);
	}
}
