/*
 * Text span that measures and draws text in a font loaded from the app's fonts asset folder, with
 * a horizontal text scale. Typefaces sit in a static cache shared by every span, keyed by asset
 * name and holding 12 before the least recently used one is evicted.
 */
package com.pelrezo.gotya.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSpan extends MetricAffectingSpan {
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    private Typeface typeface;
    private float textScaleX;


    public FontSpan(Context context, String asset, float textScaleX) {
        this.typeface = typefaceCache.get(asset);
        if (this.typeface == null) {
            AssetManager assets = context.getApplicationContext().getAssets();
            this.typeface = Typeface.createFromAsset(assets, String.format("fonts/%s", asset));
            typefaceCache.put(asset, this.typeface);
        }
        this.textScaleX = textScaleX;
    }


    /**
     * Measure and draw apply the same typeface, scale and subpixel flag, so measured widths match
     * the drawn text; OR-ing the flag keeps the paint's other flags.
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);

        p.setTextScaleX(textScaleX);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setTextScaleX(textScaleX);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
