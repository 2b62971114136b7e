/*
 * Runs an ObjectAnimator on an image button and can replay it a set number of times, or without
 * end, with a pause between runs. start() clears any earlier run, hangs a RepeatListener on the
 * animator and plays it at once only if the button is visible and attached. mRunning records that
 * the button should animate, so the attach and visibility callbacks cancel the animator when the
 * button goes out of sight and start it again when it returns. setAnimator must be called before
 * start, stop or any of those callbacks touch mAnimator.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

import org.holoeverywhere.widget.ImageButton;

/**
 * An image button that runs an animator, optionally repeating it after a period.
 */
public class AnimatedImageButton extends ImageButton {

    /**
     * Repeat counts for setRepeat and start: NO_REPEAT plays once, and INFINITE keeps replaying
     * because counting down from -1 never reaches 0.
     */
    public static final int NO_REPEAT = 0;
    public static final int INFINITE = -1;
    private ObjectAnimator mAnimator;
    private int mRepeat;
    private long mPeriod;
    /**
     * Delay before the first run only; each repeat takes the period as its delay instead, and a
     * restart after hiding reuses whichever delay was set last.
     */
    private long mStartDelay;
    private boolean mAttachedToWindow;
    private boolean mRunning;

    public AnimatedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedImageButton(Context context) {
        super(context);
    }

    public void setAnimator(ObjectAnimator animator) {
        mAnimator = animator;
    }

    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    public void setRepeat(int repeat, long period) {
        mRepeat = repeat;
        mPeriod = period;
    }

    public void start() {
        start(mRepeat, mPeriod);
    }

    public void start(int repeat, long period) {
        // stop() first drops the listener of any earlier run, so two RepeatListeners never count
        // down on the same animator at once.
        stop();
        mRunning = true;
        mAnimator.setStartDelay(mStartDelay);
        mAnimator.addListener(new RepeatListener(repeat, period));
        // When the button is not visible yet, the run stays pending in mRunning and the attach or
        // visibility callback starts it.
        if (isVisible()) {
            mAnimator.start();
        }
    }

    public void stop() {
        mRunning = false;
        // Listeners are removed before cancel, so the cancel and end callbacks reach no
        // RepeatListener and no repeat is posted.
        mAnimator.removeAllListeners();
        mAnimator.cancel();
    }

    public boolean isRunning() {
        return mRunning;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        if (isRunning() && isVisible()) {
            mAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        mAnimator.cancel();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            if (isRunning()) {
                mAnimator.start();
            }
        } else {
            // Cancelling keeps mRunning set, so becoming visible again replays the animation.
            mAnimator.cancel();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    @Override
    protected void onVisibilityChanged(View v, int visibility) {
        super.onVisibilityChanged(v, visibility);
        if (v == this) {
            if (isRunning() && visibility == View.VISIBLE) {
                mAnimator.start();
            } else {
                mAnimator.cancel();
            }
        }
    }

    private boolean isVisible() {
        return getVisibility() == View.VISIBLE && mAttachedToWindow;
    }

    private class RepeatListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

        /**
         * Runs still to come. For example, repeat 2 gives three runs: counts 2 and 1 each post a
         * repeat and drop by one, and the end at 0 calls stop().
         */
        private int repeatCount;
        private long period;
        private boolean cancelled;

        RepeatListener(int repeatCount, long period) {
            this.repeatCount = repeatCount;
            this.period = period;
        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
            // A cancelled run (hidden or detached) neither repeats nor stops; showing it again
            // restarts it. Each repeat is posted to the view's queue and uses the period as its
            // start delay.
            if (cancelled) {
                cancelled = false;
            } else if (repeatCount != NO_REPEAT) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Stopped, hidden or detached before the repeat came up: nothing starts.
                        if (!isRunning() || !isVisible()) {
                            return;
                        }
                        mAnimator.setStartDelay(period);
                        mAnimator.start();
                        // Counted only when a repeat actually starts, so a repeat skipped while
                        // hidden does not use up the count.
                        repeatCount--;
                    }
                });
            } else {
                stop();
            }
        }

        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {
        }

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {
            // The end callback that follows skips both the repeat and stop().
            cancelled = true;
        }
    }

}
