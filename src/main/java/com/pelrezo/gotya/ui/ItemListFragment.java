package com.pelrezo.gotya.ui;

import android.widget.ListAdapter;

import org.holoeverywhere.app.ListFragment;

/**
 * List fragment of the app's item lists.
 */
public class ItemListFragment extends ListFragment {

    public void setAdapter(ListAdapter adapter) {
        setListAdapter(adapter);
    }
}
