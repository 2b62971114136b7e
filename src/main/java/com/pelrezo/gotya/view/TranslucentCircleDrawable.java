/*
 * Draws one filled circle, 15dp in radius, in the given colour with its alpha forced to a fixed
 * translucent level. The intrinsic size is a square as wide as the circle. In draw the circle's
 * centre is one radius to the right of the bounds' centre, so its left edge touches the bounds'
 * horizontal centre.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class TranslucentCircleDrawable extends Drawable {
	private Paint paint;
	private Context context;
	private float radius;

	public TranslucentCircleDrawable(Context context, int color) {
		this.context = context;
		// The radius is fixed in pixels at construction: 15dp at a density of 2 is 30px, giving a
		// 60px intrinsic size.
		radius = dpToPx(15);
		setColor(color);
	}

	public void setColor(int color) {
		// A fresh paint is built on each call and invalidateSelf asks for a redraw with it.
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Keeps the RGB bits and sets alpha to 0xA0 (160 of 255), so 0xFF3366CC becomes
		// 0xA03366CC; the masked colour cannot carry into the alpha byte.
		paint.setColor(0xA0000000 + (0xffffff & color));
		invalidateSelf();
	}

	public float getRadius() {
		return radius;
	}

	/**
	 * Any state change triggers a redraw, yet false is returned since the look does not depend on
	 * state.
	 */
	protected final boolean onStateChange(int[] state) {
		invalidateSelf();
		return false;
	}

	public final boolean isStateful() {
		return true;
	}

	public final void draw(Canvas canvas) {
		int centerY = getBounds().centerY();
		int centerX = getBounds().centerX();

		canvas.drawCircle(centerX + radius, centerY, radius, paint);
	}

	public int getIntrinsicHeight() {
		return (int) (2 * radius);
	}

	public int getIntrinsicWidth() {
		return (int) (2 * radius);
	}

	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// unsupported
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// unsupported
	}

	private float dpToPx(int dp) {
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
		return px;
	}
}
