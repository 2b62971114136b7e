package com.pelrezo.gotya.ui;

import org.holoeverywhere.app.Fragment;

/**
 * An activity that shows fragments on its fragments' behalf.
 */
public interface FragmentHost {
    void showFragment(Fragment fragment);
}
