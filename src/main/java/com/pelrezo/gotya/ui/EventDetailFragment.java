package com.pelrezo.gotya.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.view.EventView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * Shows one event in an EventView, loaded through the provider and rebound when the event
 * changes (e.g. when its attachment has been downloaded).
 */
public class EventDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private EventView eventView;

    public static EventDetailFragment newInstance(long eventId) {
        EventDetailFragment fragment = new EventDetailFragment();
        Bundle args = new Bundle();
        args.putLong("id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        eventView = new EventView(getActivity());
        // The map needs its onCreate before the event is bound, and a restored camera must be
        // known before then too.
        eventView.createMap(savedInstanceState);
        if (savedInstanceState != null) {
            eventView.restoreMap(savedInstanceState);
        }
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(eventView);
        return scrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getLoaderManager().initLoader(0, getArguments(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        eventView.resumeMap();
    }

    @Override
    public void onPause() {
        eventView.pauseMap();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        eventView.restoreMap(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        eventView.lowMemoryMap();
    }

    @Override
    public void onDestroyView() {
        eventView.destroyMap();
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                ContentUris.withAppendedId(Contract.Events.CONTENT_URI, args.getLong("id")),
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A deleted event leaves the last binding in place.
        if (cursor != null && cursor.moveToFirst()) {
            eventView.bindCursor(cursor);
            // The app has shown the user something, so it may ask for a rating.
            RateMeActivity.getEditor().putBoolean("enabled", true).apply();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
