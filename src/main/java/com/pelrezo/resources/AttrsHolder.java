package com.pelrezo.resources;

import com.pelrezo.gotyalite.R;

/**
 * Styleable attribute arrays of the custom views, in the index order the views read.
 */
public final class AttrsHolder {

    public static final class StyleableAttributes {
        public static final int[] CardLinearLayout = R.styleable.CardLinearLayout;
        public static final int[] ProgressWheel = R.styleable.ProgressWheel;
        public static final int[] TitledLinearLayout = R.styleable.TitledLinearLayout;
    }
}
