package com.pelrezo.gotya.ui;

import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.holoeverywhere.app.Activity;

/**
 * Activity whose content sits above a SlidingMenu: setContentView puts the layout into the menu's
 * content, and the menu becomes the activity's content; setBehindContentView sets the menu view.
 */
public abstract class SlidingFragmentActivity extends Activity {
    private SlidingMenu slidingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        slidingMenu.setContent(view);
        super.setContentView(slidingMenu);
    }

    public void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * The action bar is the window's own and stays above the content the menu slides, whether or
     * not it is asked to slide along.
     */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }
}
