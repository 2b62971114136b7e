// Stand-in for HoloEverywhere (not served): a support Fragment whose view is created with the HoloEverywhere inflater.
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

/**
 * Passes onCreateView to an overload taking the HoloEverywhere inflater, built from the activity
 * when another arrives.
 */
public class Fragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflater instanceof LayoutInflater) {
            return onCreateView((LayoutInflater) inflater, container, savedInstanceState);
        }
        return onCreateView(LayoutInflater.from(getActivity()), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public MenuInflater getMenuInflater() {
        return getActivity().getMenuInflater();
    }
}
