package com.pelrezo.gotya.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Row of three panes: the left pane, then two fragment containers. The panes that show something
 * (the left pane unless hidden, a container while it holds a view) share the width equally.
 */
public class ThreePaneLayout extends LinearLayout {

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public boolean isLeftPaneShown() {
        return getChildAt(0).getVisibility() == VISIBLE;
    }

    public void showLeftPane() {
        getChildAt(0).setVisibility(VISIBLE);
    }

    public void hideLeftPane() {
        getChildAt(0).setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 1; i < getChildCount(); i++) {
            View container = getChildAt(i);
            LayoutParams params = (LayoutParams) container.getLayoutParams();
            params.width = 0;
            params.weight = ((ViewGroup) container).getChildCount() > 0 ? 1 : 0;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
