// Stand-in for HoloEverywhere (not served): an Application that hands out the HoloEverywhere inflater.
package org.holoeverywhere.app;

import android.content.Context;

import org.holoeverywhere.LayoutInflater;

public class Application extends android.app.Application {
    private LayoutInflater inflater;

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = new LayoutInflater((android.view.LayoutInflater) super.getSystemService(name), this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }
}
