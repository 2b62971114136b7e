// Stand-in for SlidingMenu (not served): a layout holding a content view above a menu view; showing the menu moves the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    private View content;
    private View menu;
    // Width of the content still visible beside the open menu.
    private int behindOffset;
    private boolean menuShowing;
    private OnOpenListener openListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        update();
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        // Index 0 puts the menu behind the content.
        addView(view, 0, params);
        update();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = (int) getResources().getDimension(resId);
        if (menu != null) {
            LayoutParams params = (LayoutParams) menu.getLayoutParams();
            params.rightMargin = behindOffset;
            menu.setLayoutParams(params);
        }
        update();
    }

    public void setFadeEnabled(boolean enabled) {
        // The menu appears at once, without sliding, so there is no fade to switch.
    }

    public void setSelectorDrawable(int resId) {
        // The selector marks a selected view beside the menu; no view is ever selected here, so nothing is drawn.
    }

    public void setSelectorEnabled(boolean enabled) {
        // See setSelectorDrawable.
    }

    public void setTouchModeAbove(int mode) {
        // The menu opens only through toggle() and showMenu(); there is no swipe for the mode to limit.
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        update();
        if (openListener != null) {
            openListener.onOpen();
        }
    }

    public void showContent() {
        menuShowing = false;
        update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The content offset depends on the width, which is known only after layout.
        update();
    }

    private void update() {
        if (menu != null) {
            menu.setVisibility(menuShowing ? VISIBLE : GONE);
        }
        if (content != null) {
            content.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
        }
    }
}
