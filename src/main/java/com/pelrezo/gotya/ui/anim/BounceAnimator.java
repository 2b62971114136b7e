package com.pelrezo.gotya.ui.anim;

import android.view.View;

import com.b.a.h;
import com.b.a.j;
import com.b.a.l;

public class BounceAnimator {
	
	/**
	 * Creates "bounce" animation
	 * 
	 * @param target view to animate
	 * @param yMovementScale multiplier for the rotation angle
	 */
	public static j createBounce(View target, final float yMovementScale) {
		// scaleX and scaleY use identical values that start and end at 1.0; change both together
		// or the view's proportions distort.
		final l scaleX = l.a("scaleX", h.a(0.0F, 1.0F), h.a(0.1F, 0.9F), h.a(0.2F, 0.9F), h.a(0.3F, 1.1F),
                h.a(0.4F, 1.1F), h.a(0.5F, 1.1F), h.a(0.6F,1.1F), h.a(0.7F, 1.1F),
                h.a(0.8F,1.1F), h.a(0.9F, 1.1F), h.a(1.0F,1.0F));
		
		final l scaleY = l.a("scaleY", h.a(0.0F, 1.0F), h.a(0.1F, 0.9F), h.a(0.2F, 0.9F), h.a(0.3F, 1.1F),
                h.a(0.4F, 1.1F), h.a(0.5F, 1.1F), h.a(0.6F, 1.1F), h.a(0.7F, 1.1F), 
                h.a(0.8F, 1.1F), h.a(0.9F, 1.1F), h.a(1.0F, 1.0F));
				
		// Rotation swings between -r and r and ends at 0, so the view finishes upright: a
		// yMovementScale of 1 gives ±3, 2 gives ±6, 0 gives none.
		final float r = 3 * yMovementScale;
		final l rotation = l.a("rotation", h.a(0.0F, 0), h.a(0.1F, -r), h.a(0.2F, -r), h.a(0.3F, r), h.a(0.4F, -r), h.a(0.5F, r),
				h.a(0.6F, -r),h.a(0.7F, r), h.a(0.8F, -r), h.a(0.9F, r), h.a(1.0F, 0));
		
		final j z = j.a(target, scaleX, scaleY, rotation);
		z.a(1000);
		return z;
	}
}
