/*
 * Draws a seek bar track from a list of ComboSeekBar.Tick values. Each tick gets a dot at its
 * position on a horizontal line and a text label, and the selected tick gets a bold label. A thick
 * line runs from the first tick to a selected one, and a thin line runs from there to the last
 * tick. All lines sit at half of getIntrinsicHeight. The tick list is kept by reference, so
 * changes the seek bar makes to it show up on the next draw. baseDrawable only receives the bounds
 * and is never painted here.
 */
package com.pelrezo.gotya.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.List;

public class TickLabelDrawable extends Drawable {
	private final Paint labelPaint;
	private boolean alternateLabels;
	private Paint highlightPaint;
	private Paint selectedPaint;
	private int textSize;
	private int textHeight;
	private float baseHeight;
	private List<ComboSeekBar.Tick> ticks;
	private final ComboSeekBar seekBar;
	private final Drawable baseDrawable;
	private final Paint axisPaint;
	private Paint dotPaint;
	private float dotRadius;
	private float gap;

	public TickLabelDrawable(Drawable baseDrawable, ComboSeekBar seekBar,
			float baseHeight,
			List<ComboSeekBar.Tick> ticks, int color, int textSize, boolean alternateLabels) {
		this.alternateLabels = alternateLabels;
		this.seekBar = seekBar;
		this.baseDrawable = baseDrawable;
		this.ticks = ticks;
		this.textSize = textSize;
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(color);
		labelPaint.setAlpha(0xff);
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		selectedPaint.setColor(color);
		selectedPaint.setAlpha(0xff);
		this.baseHeight = baseHeight;
		axisPaint = new Paint();
		axisPaint.setColor(color);
		// The axis is 1dp thick and the highlight 3dp; the highlight stroke also adds to the
		// intrinsic height when labels alternate.
		axisPaint.setStrokeWidth(dpToPx(1));
		highlightPaint = new Paint();
		highlightPaint.setColor(color);
		highlightPaint.setStrokeWidth(dpToPx(3));
		dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dotPaint.setColor(color);

		// textHeight is the height of a bold "M" at twice the label size, for example measured at
		// 40 for a text size of 20, before both paints are set back to the real size; this leaves
		// spare room for the label rows.
		Rect textBounds = new Rect();
		selectedPaint.setTextSize(this.textSize * 2);
		selectedPaint.getTextBounds("M", 0, 1, textBounds);
		labelPaint.setTextSize(this.textSize);
		selectedPaint.setTextSize(this.textSize);
		textHeight = textBounds.height();
		dotRadius = dpToPx(5);
		gap = dpToPx(3);
	}

	/**
	 * Converts using the seek bar's display metrics, so 5dp at a density of 2 gives 10px.
	 */
	private float dpToPx(int dp) {
		Resources r = seekBar.getContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
		return px;
	}

	protected final void onBoundsChange(Rect rect) {
		baseDrawable.setBounds(rect);
	}

	/**
	 * Redraws on every state change, but returns false, which reports that the drawable's look did
	 * not change.
	 */
	protected final boolean onStateChange(int[] state) {
		invalidateSelf();
		return false;
	}

	public final boolean isStateful() {
		return true;
	}

	public final void draw(Canvas canvas) {
		// The centre comes from the intrinsic height, not from the bounds, so the line ignores the
		// bounds' top offset.
		int centerY = getIntrinsicHeight() / 2;

		// An empty list still shows a full-width axis line across the bounds.
		if (ticks.size() == 0) {
			// no ticks, just draw a section line
			canvas.drawLine(0, centerY, getBounds().right, centerY,
					axisPaint);
			return;
		}

		// draw each tick
		for (ComboSeekBar.Tick p : ticks) {
			drawLabel(canvas, p, p.position, centerY);
			// If no tick is selected, only dots and labels are drawn, with no line joining them.
			if (p.selected) {
				// draw the selection line from the left to the selected value
				ComboSeekBar.Tick firstTick = ticks.get(0);
				canvas.drawLine(firstTick.position, centerY, p.position, centerY,
						highlightPaint);
				// draw the axis line from the selected value to the end
				ComboSeekBar.Tick lastTick = ticks.get(ticks.size() - 1);
				canvas.drawLine(p.position, centerY, lastTick.position, centerY,
						axisPaint);
			}
			// Dots are painted after the lines so they sit on top of them.
			canvas.drawCircle(p.position, centerY, dotRadius, dotPaint);
		}
	}

	private void drawLabel(Canvas canvas, ComboSeekBar.Tick tick, float centerX,
			float centerY) {
		Rect bounds = new Rect();
		// Every label is measured with the bold paint, so centring uses the bold width even for
		// plain labels.
		selectedPaint.getTextBounds(tick.label, 0, tick.label.length(), bounds);
		float x;
		// The last label is right-aligned to the drawable's width and the first starts at 0, so
		// the end labels stay inside the bounds; the others are centred on their tick. This relies
		// on tick.index matching the tick's place in the list.
		if (tick.index == ticks.size() - 1) {
			x = getBounds().width() - bounds.width();
		} else if (tick.index == 0) {
			x = 0;
		} else {
			x = centerX - bounds.width() / 2;
		}
		// With dotRadius 10, gap 6 and centerY 40: alternating even labels get baseline 24, above
		// the dots, and odd ones get 40 + textHeight, below them; without alternation every
		// baseline is 40 - 20 + 6 = 26.
		float y = alternateLabels ? (tick.index % 2 == 0) ? centerY - gap
				- dotRadius : textHeight + centerY : centerY - 2 * dotRadius
				+ gap;

		if (tick.selected) {
			canvas.drawText(tick.label, x, y, selectedPaint);
		} else {
			canvas.drawText(tick.label, x, y, labelPaint);
		}
	}

	/**
	 * At a density of 2 with textHeight 30, alternating labels give 6 + 10 + 60 + 6 = 82px, one
	 * text row above the line and one below.
	 */
	public final int getIntrinsicHeight() {
		return alternateLabels ? (int) (highlightPaint.getStrokeWidth()
				+ dotRadius + textHeight * 2 + gap) : (int) (baseHeight + gap
				+ textHeight + dotRadius);
	}

	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha and colour filters are ignored; the paints keep their own colours.
	 */
	@Override
	public void setAlpha(int alpha) {
		// unsupported
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// unsupported
	}
}
