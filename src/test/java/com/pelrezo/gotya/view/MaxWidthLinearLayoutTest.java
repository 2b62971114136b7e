/*
 * Checks that the layout caps its measured width at the maxWidth attribute only when the parent
 * gives an AT_MOST limit.
 */
package com.pelrezo.gotya.view;

import static org.junit.Assert.assertEquals;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxWidthLinearLayoutTest {

    @Test
    public void capsOnlyAtMostWidthsAtTheMaxWidthAttribute() {
        MaxWidthLinearLayout layout = new MaxWidthLinearLayout(
                Robolectric.setupActivity(android.app.Activity.class),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxWidth, "300px").build());
        // The large minimum width would otherwise raise the result, so the cap has to win over it:
        // an AT_MOST limit of 800 becomes 300.
        layout.setMinimumWidth(2000);

        layout.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(300, layout.getMeasuredWidth());

        layout.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // An exact width of 800 is kept even though it is above the cap.
        assertEquals(800, layout.getMeasuredWidth());
    }
}
