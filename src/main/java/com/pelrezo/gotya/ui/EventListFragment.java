/*
 * Shows the event log for the device chosen elsewhere in the app, as a list fed by a CursorLoader.
 * A DeviceSelectedEvent on the bus supplies the device id, which is kept for the context menu and
 * passed to the loader. Each finished cursor is swapped into the adapter and reveals the list. The
 * context menu starts a deletion of one event, or of all events of its type on that device. A
 * click hands the row id to the activity if it can open items.
 */
package com.pelrezo.gotya.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.adapters.EventCursorLoaderFactory;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.providers.EventManager;
import com.pelrezo.gotyalite.R;
import com.squareup.otto.Subscribe;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;

public class EventListFragment extends ItemListFragment implements LoaderManager.LoaderCallbacks<Cursor>, Titled {
    private EventCursorLoaderFactory adapter;
    private Loader<Cursor> loader;
    private String selectedId;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so device selections arrive only
        // while the view exists.
        EventBus.getInstance().register(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts with no cursor, and the list stays hidden until the first load
        // reports.
        adapter = new EventCursorLoaderFactory(getActivity(), null);
        setAdapter(adapter);
        setListShown(false);
        registerForContextMenu(getView().findViewById(android.R.id.list));
        
        setEmptyText(getString(R.string.text_empty_event_list));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getInstance().unregister(this);
    }

    @Override
    public String getTitle() {
        return App.getContext().getString(R.string.title_ui_logs);
    }

    @Subscribe
    public void busMessage(DeviceSelectedEvent event) {
        Bundle args = new Bundle();
        // selectedId is stored in the same step, so the delete-all menu action targets the device
        // whose events are on screen.
        args.putString("id", selectedId = event.getDeviceId());

        // The first selection creates loader 0. Later selections restart it with the new id, which
        // replaces the old query.
        if (loader == null) {
            loader = getLoaderManager().initLoader(0, args, this);
        } else {
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.eventlist, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.menu_delete:
                DeleteEventsFragment.startForId(getActivity(), info.id);
                break;
            case R.id.menu_delete_all:
                // Looks up the pressed event to learn its type. Every event of that type for the
                // selected device and the account from getGdriveAccount is then deleted.
                Event event = EventManager.getEventById(info.id);
                DeleteEventTypeFragment.startForType(getActivity(), AppPreferences.getGdriveAccount(), event.getType(), selectedId);
                break;
        }
        // The superclass result is returned even when a menu item was handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FragmentActivity activity = getActivity();
        // Activities that do not implement ItemOpenListener ignore the click.
        if (activity instanceof ItemOpenListener) ((ItemOpenListener) activity).openItem(id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader loader = EventCursorLoaderFactory.createLoader(getActivity(),
                AppPreferences.getGdriveAccount(),
                bundle.getString("id"));
        // Once loaded, content changes cause at most one reload per second.
        loader.setUpdateThrottle(1000L);
        return loader;
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // Only a null cursor keeps the list hidden, the same as before loading.
        setListShown(cursor != null);
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Takes the old cursor out of the adapter when the loader is reset, so the adapter stops
        // reading from it.
        adapter.swapCursor(null);
    }
}
