/*
 * Replaces an ImageView's picture with a cross-fade lasting the duration given at construction.
 * The old drawable and the new bitmap become the two layers of a TransitionDrawable, which is
 * installed and then started.
 */
package com.pelrezo.gotya.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Cross-fades an ImageView from its current image to a new bitmap.
 */
public class ImageFader {
    private final int durationMs;

    public ImageFader(int durationMs) {
        this.durationMs = durationMs;
    }

    /**
     * An ImageView without an image fades in from transparent.
     */
    public void setImageWithFade(Bitmap bitmap, ImageView imageView) {
        Drawable current = imageView.getDrawable();
        if (current == null) {
            // This gives the transition a first layer when the view is empty, so the bitmap fades
            // in from nothing.
            current = new ColorDrawable(Color.TRANSPARENT);
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                current, new BitmapDrawable(imageView.getResources(), bitmap)});
        transition.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transition);
        transition.startTransition(durationMs);
    }
}
