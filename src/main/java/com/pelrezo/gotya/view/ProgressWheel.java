/*
 * Draws a circular progress indicator on top of a centered text label: a rim ring, an arc bar and
 * a filled inner circle. In indeterminate mode, a handler message loop advances `progress` by one
 * step per frame and redraws, so a bar of fixed length turns around the ring. In determinate mode,
 * `progress` holds the swept angle in degrees and the bar grows clockwise from the top, while a
 * handler frame writes the percentage as text. Attach, detach and visibility callbacks start and
 * stop the loop, and the loop only reschedules itself while the view is attached. Sizes and colors
 * come from styled attributes and are turned into paints when the size changes.
 */
package com.pelrezo.gotya.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.pelrezo.gotyalite.R;

import java.lang.ref.WeakReference;

import org.holoeverywhere.widget.TextView;

public class ProgressWheel extends TextView {

	// Sizes (with defaults)
	private int barLength = 60;
	/**
	 * Stroke width of the bar in pixels; it also sets how far the filled inner circle reaches
	 * toward the ring.
	 */
	private int barWidth = 20;
	private int rimWidth = 20;
	private int textSize = 20;

	// Colors (with defaults)
	private int barColor = 0xAA000000;
	private int circleColor = 0x00000000;
	private int rimColor = 0xAADDDDDD;
	private int textColor = 0xFF000000;

	// Paints
	private Paint barPaint = new Paint();
	private Paint circlePaint = new Paint();
	private Paint rimPaint = new Paint();
	private Paint textPaint = new Paint();

	// Rectangles
	private RectF circleBounds = new RectF();

	// Animation
	// Roughly the number of milliseconds for one full turn when indeterminate
	private int spinSpeed = 1000;

	/**
	 * When true, the bar spins and `progress` is its rotation offset; when false, `progress` is
	 * the swept angle.
	 */
	private boolean indeterminate = true;
	/**
	 * Gates all wheel drawing in onDraw; the text drawn by the superclass still shows when this is
	 * false.
	 */
	private boolean wheelVisible = true;

	// The number of milliseconds to wait in between each frame when indeterminate
	private int animationResolution = 83;

	/**
	 * Every frame uses message what 0, so removeMessages(0) and hasMessages(0) manage the one
	 * pending frame.
	 */
	private Handler handler = new WheelHandler(this);
	
	/**
	 * Holds the wheel only through a weak reference, so delayed frames in the queue do not keep
	 * the view reachable; a frame that finds the wheel collected does nothing.
	 */
	private static class WheelHandler extends Handler {

		private WeakReference<ProgressWheel> wheelRef;

		public WheelHandler(ProgressWheel wheel) {
			wheelRef = new WeakReference<ProgressWheel>(wheel);
		}

		@Override
		public void handleMessage(Message msg) {
			ProgressWheel wheel = wheelRef.get();
			if (wheel == null) {
				return;
			}
			if (wheel.indeterminate) {
				wheel.invalidate();

				// 360 degrees in a circle
				wheel.progress += (wheel.animationResolution * 360 / wheel.spinSpeed) + 1;

				// Resets to 0 instead of subtracting 360, e.g. 330 + 30 = 360 is kept and drawn
				// (same as 0), and the next step to 390 drops back to 0.
				if (wheel.progress > 360) {
					wheel.progress = 0;
				}

				// Once the message is delivered and handled,
				// schedule the next frame
				if (wheel.attached){
					// Rescheduling only while attached ends the loop after detach, in addition to
					// the messages removed by stopSpinning.
					sendEmptyMessageDelayed(0, wheel.animationResolution);
				}
			} else {
				// Determinate progress is stored in whole degrees: 180 shows "50%". Rounding gives
				// back the percent that was set (1% is stored as 3 degrees).
				wheel.setText(Math.round(wheel.progress * 100 / 360f) + "%");
			}

		}
	}

	private boolean attached;
	/**
	 * Whether the view last reported VISIBLE; only onAttachedToWindow reads it to decide whether
	 * to start spinning.
	 */
	private boolean visible;

	/**
	 * Angle in degrees, 0 to 360.
	 */
	int progress = 0;

	@SuppressLint("Recycle")
	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ProgressWheel);

		// Reads bar and rim widths, spin speed, colors, bar length, frame delay and mode; textSize
		// and textColor keep their defaults here. loadAttrs also recycles the array, which is why
		// the Recycle lint warning is suppressed.
		loadAttrs(a);

		// Gravity
	     setGravity(Gravity.CENTER);
	    
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first frame is queued before attached is set true, but the looper handles it only
		// after this callback returns, so the reschedule check in the handler already sees true.
		if (indeterminate && visible) {
			startSpinning();
		}
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		if (indeterminate) {
			stopSpinning();
		}
		super.onDetachedFromWindow();
		attached = false;
	}

	@Override
	public void setVisibility(int vis) {
		// This and onVisibilityChanged can both react to one change; startSpinning first removes
		// any pending frame, so starting twice does not double the frame rate.
		if (getVisibility() != vis) {
			super.setVisibility(vis);
			visible = vis == VISIBLE;
			if (indeterminate) {
				if (vis == GONE || vis == INVISIBLE) {
					stopSpinning();
				} else {
					startSpinning();
				}
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int vis) {
		super.onVisibilityChanged(changedView, vis);
		// Also called when an ancestor's visibility changes, with that ancestor's value in vis.
		visible = vis == VISIBLE;
		if (indeterminate) {
			if (vis == GONE || vis == INVISIBLE) {
				stopSpinning();
			} else {
				startSpinning();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int old_w, int old_h) {
		super.onSizeChanged(w, h, old_w, old_h);

		// Paints are rebuilt only here, so color and width setters called after layout show up
		// only after the next size change.
		setupPaints();
		
		updateCircleBounds(w, h);

		invalidate();
	}

	private void setupPaints() {
		barPaint.setColor(barColor);
	    barPaint.setAntiAlias(true);
	    barPaint.setStyle(Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Style.FILL);
        
        textPaint.setColor(textColor);
        textPaint.setStyle(Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
	}

	private int radius;
	private void updateCircleBounds(int w, int h) {
		// Largest square inside the padding, e.g. 200x120 with 10 px padding on each side gives
		// min(180, 100) = 100, radius 50. The bounds start at 0 because onDraw translates by the
		// padding.
		int size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
		radius = size / 2;
		float left   = 0;
		float top    = 0;
		float bottom = size;
		float right  = size;
		
		circleBounds = new RectF(left, top, right, bottom);
	}
	
	private void loadAttrs(TypedArray a) {

		barWidth = (int) a.getDimension(R.styleable.ProgressWheel_barWidth,
				barWidth);

		rimWidth = (int) a.getDimension(R.styleable.ProgressWheel_rimWidth,
				rimWidth);

		spinSpeed = a.getInteger(R.styleable.ProgressWheel_spinSpeed,
				spinSpeed);

		barColor = a.getColor(R.styleable.ProgressWheel_barColor,
				barColor);

		barLength = a.getInteger(R.styleable.ProgressWheel_barLength,
				barLength);

		animationResolution = a
				.getInteger(R.styleable.ProgressWheel_animationResolution,
						animationResolution);

		indeterminate = a.getBoolean(R.styleable.ProgressWheel_indeterminate,
				indeterminate);

		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor,
				rimColor);
		
		circleColor = a.getColor(R.styleable.ProgressWheel_circleColor,
				circleColor);

		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (wheelVisible) {
			
			canvas.save();
			
			canvas.translate(getPaddingLeft(), getPaddingTop());
			
			// A full 360-degree sweep draws the whole rim ring; start angle 360 is the same as 0.
			canvas.drawArc(circleBounds, 360, 360, false, rimPaint);
			
			// Draw the arc
			if (indeterminate) {
				// Canvas angles start at three o'clock and run clockwise, so subtracting 90 puts
				// progress 0 at the top.
				canvas.drawArc(circleBounds, progress - 90, barLength, false,
							   barPaint);
			} else {
				// Sweeps clockwise from the top, e.g. progress 180 fills the right half.
				canvas.drawArc(circleBounds, -90, progress, false, barPaint);
			}
			
			// Strokes are centered on the oval edge, so radius minus half the bar width stops the
			// fill at the inner edge of the bar.
			canvas.drawCircle(radius, radius, radius - barWidth/2, circlePaint);
			
			canvas.restore();
		
		}
	}

	protected void stopSpinning() {
		// Resetting to 0 makes the next spin start from the top.
		progress = 0;
		handler.removeMessages(0);
	}

	protected void startSpinning() {
		// Clearing first keeps at most one frame pending.
		handler.removeMessages(0);
		handler.sendEmptyMessage(0);
	}

	/**
	 * Starts or stops the loop only while attached; otherwise onAttachedToWindow acts on the new
	 * mode later.
	 */
	public void setIndeterminate(boolean indeterminate) {
		if (this.indeterminate != indeterminate) {
			this.indeterminate = indeterminate;
			if (attached) {
				if (indeterminate) {
					startSpinning();
				} else {
					stopSpinning();
				}
			}
		}
	}

	/**
	 * Set the progress to a specific value
	 */
	public void setProgress(int i) {
		if (i < 0) {
			setIndeterminate(true);
		} else {
			// A negative value switches to indeterminate. Otherwise percent becomes degrees (50 ->
			// 180). A frame is queued only if the degrees changed or the wheel was spinning, and
			// that frame sets the percentage text.
			boolean start = progress != i * 360 / 100;
			// Setting progress also shows the wheel again after setWheelVisibility(false).
			wheelVisible = true;
			if (indeterminate) {
				start = true;
			}
			indeterminate = false;
			progress = i * 360 / 100;
			
			// Start spinning
			if (attached && start && !handler.hasMessages(0)) {
				// If a spinning frame is already queued, none is added; that frame now finds
				// indeterminate false, sets the text and does not reschedule, which ends the spin
				// loop.
				handler.sendEmptyMessage(0);
			}
		}
	}

    /**
     * Hiding stops the loop and resets progress; the text label remains.
     */
    public void setWheelVisibility(boolean v){
        wheelVisible = v;

        if (!v) {
            stopSpinning();
        } else {
            if (indeterminate && attached) {
                startSpinning();
            }
        }
    	
    	invalidate();
    	
    }
	
    @SuppressWarnings("unused")
	public int getBarLength() {
		return barLength;
	}

	public void setBarLength(int barLength) {
		// Read on each indeterminate draw, so it takes effect on the next frame.
		this.barLength = barLength;
	}

	@SuppressWarnings("unused")
	public int getBarWidth() {
		return barWidth;
	}

	@SuppressWarnings("unused")
	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
	}

	public int getBarColor() {
		return barColor;
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
	}

	@SuppressWarnings("unused")
	public int getCircleColor() {
		return circleColor;
	}

	public void setCircleColor(int circleColor) {
		this.circleColor = circleColor;
	}

	@SuppressWarnings("unused")
	public int getRimColor() {
		return rimColor;
	}

    @SuppressWarnings("unused")
	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
	}

    @SuppressWarnings("unused")
	public Shader getRimShader(){
        return rimPaint.getShader();
    }

    public void setRimShader(Shader shader) {
        this.rimPaint.setShader(shader);
    }

    @SuppressWarnings("unused")
	public int getTextColor() {
        return textColor;
    }

    @Override
    public void setTextColor(int color) {
        textColor = color;
    }

    @SuppressWarnings("unused")
	public int getSpinSpeed() {
		return spinSpeed;
	}

	@SuppressWarnings("unused")
	public void setSpinSpeed(int spinSpeed) {
		// Enters the per-frame step on the next frame; it must not be zero, since it is the
		// divisor there.
		this.spinSpeed = spinSpeed;
	}

	@SuppressWarnings("unused")
	public int getRimWidth() {
		return rimWidth;
	}

	@SuppressWarnings("unused")
	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
	}

	@SuppressWarnings("unused")
	public int getAnimationResolution() {
		return animationResolution;
	}

	@SuppressWarnings("unused")
	public void setAnimationResolution(int animationResolution) {
		// Both the delay between frames and a factor in the step size.
		this.animationResolution = animationResolution;
	}

	@SuppressWarnings("unused")
	public boolean getWheelVisibility() {
        return wheelVisible;
    }

}
