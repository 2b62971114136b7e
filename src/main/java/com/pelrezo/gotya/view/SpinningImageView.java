/*
 * Rotates the image continuously with the rotate animation resource, set to repeat forever. The
 * view counts as spinning only while its current animation is that instance, so starting twice
 * does not restart it.
 */
package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelrezo.gotyalite.R;

public class SpinningImageView extends ImageView {

    private Animation animation;

    public SpinningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        animation.setRepeatCount(Animation.INFINITE);
    }

    public boolean isSpinning() {
        return getAnimation() == animation;
    }

    public void startSpinning() {
        if (!isSpinning()) {
            startAnimation(animation);
        }
    }

    public void stopSpinning() {
        clearAnimation();
        // Clearing the animation reference makes isSpinning report false.
        setAnimation(null);
    }
}
