/*
 * Builds a one-second keyframe animation that squashes a view to 90%, swells it to 110% and
 * wobbles its rotation, then returns it to its resting size and angle. The animator is returned
 * unstarted, so the caller must start it.
 */
package com.pelrezo.gotya.ui.anim;

import android.view.View;

import com.nineoldandroids.animation.Keyframe;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

public class BounceAnimator {
	
	/**
	 * Creates "bounce" animation
	 * 
	 * @param target view to animate
	 * @param rotationScale multiplier for the rotation angle
	 */
	public static ObjectAnimator createBounce(View target, final float rotationScale) {
		// Keyframe fractions are shares of the 1000 ms duration, so each step is 100 ms: the view
		// shrinks to 0.9 for the first 200 ms, holds 1.1 from 300 to 900 ms, and ends back at 1.0.
		final PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", Keyframe.ofFloat(0.0F, 1.0F), Keyframe.ofFloat(0.1F, 0.9F), Keyframe.ofFloat(0.2F, 0.9F), Keyframe.ofFloat(0.3F, 1.1F),
                Keyframe.ofFloat(0.4F, 1.1F), Keyframe.ofFloat(0.5F, 1.1F), Keyframe.ofFloat(0.6F,1.1F), Keyframe.ofFloat(0.7F, 1.1F),
                Keyframe.ofFloat(0.8F,1.1F), Keyframe.ofFloat(0.9F, 1.1F), Keyframe.ofFloat(1.0F,1.0F));
		
		// Uses the same keyframes as scaleX, so the view scales uniformly without distorting.
		final PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", Keyframe.ofFloat(0.0F, 1.0F), Keyframe.ofFloat(0.1F, 0.9F), Keyframe.ofFloat(0.2F, 0.9F), Keyframe.ofFloat(0.3F, 1.1F),
                Keyframe.ofFloat(0.4F, 1.1F), Keyframe.ofFloat(0.5F, 1.1F), Keyframe.ofFloat(0.6F, 1.1F), Keyframe.ofFloat(0.7F, 1.1F),
                Keyframe.ofFloat(0.8F, 1.1F), Keyframe.ofFloat(0.9F, 1.1F), Keyframe.ofFloat(1.0F, 1.0F));
				
		// Rotation swings between -r and r and ends at 0, so the view finishes upright: a
		// rotationScale of 1 gives ±3, 2 gives ±6, 0 gives none.
		final float r = 3 * rotationScale;
		final PropertyValuesHolder rotation = PropertyValuesHolder.ofKeyframe("rotation", Keyframe.ofFloat(0.0F, 0), Keyframe.ofFloat(0.1F, -r), Keyframe.ofFloat(0.2F, -r), Keyframe.ofFloat(0.3F, r), Keyframe.ofFloat(0.4F, -r), Keyframe.ofFloat(0.5F, r),
				Keyframe.ofFloat(0.6F, -r),Keyframe.ofFloat(0.7F, r), Keyframe.ofFloat(0.8F, -r), Keyframe.ofFloat(0.9F, r), Keyframe.ofFloat(1.0F, 0));
		
		// All three holders run on one animator, so scale and rotation stay in step over the same
		// timeline.
		final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target, scaleX, scaleY, rotation);
		animator.setDuration(1000);
		return animator;
	}
}
