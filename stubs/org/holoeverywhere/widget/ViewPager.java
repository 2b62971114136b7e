// Stand-in for HoloEverywhere (not served): the support ViewPager under the HoloEverywhere name.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
