// Stand-in for HoloEverywhere (not served): a support FragmentActivity that hands out the HoloEverywhere inflater.
package org.holoeverywhere.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.holoeverywhere.LayoutInflater;

public class Activity extends FragmentActivity {
    private LayoutInflater inflater;

    // The app runs on a Holo framework theme, so the framework action bar is the one shown.
    public android.app.ActionBar getSupportActionBar() {
        return getActionBar();
    }

    protected final View getWindowDecorView() {
        return getWindow().getDecorView();
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            // The window takes its inflater from here too, so setContentView also builds HoloEverywhere widgets.
            if (inflater == null) {
                inflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
