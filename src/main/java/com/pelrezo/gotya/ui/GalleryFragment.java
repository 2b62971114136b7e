package com.pelrezo.gotya.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.EventUpdate;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Device;
import com.pelrezo.gotya.providers.EventManager;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotya.view.WelcomeEmptyView;
import com.pelrezo.gotyalite.R;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.ViewPager;

/**
 * The account's devices, this device first, one per page. The device of the page shown is the
 * selected one: it is posted as DeviceSelectedEvent and produced for subscribers that register
 * later. A device with no events yet shows the welcome hints instead of its name.
 */
public class GalleryFragment extends Fragment implements Titled {
    private static final String TAG = "GalleryFragment";

    private final List<Device> devices = new ArrayList<Device>();
    private ViewPager gallery;
    private String selectedId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gallery = new ViewPager(inflater.getContext());
        gallery.setAdapter(new DeviceAdapter());
        gallery.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select();
            }
        });
        return gallery;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Devices a sync brought in since the last time show up here.
        onEventUpdate(null);
        EventBus.getInstance().register(this);
    }

    /**
     * Each event a sync stores may come from a device not shown yet.
     */
    @Subscribe
    public void onEventUpdate(EventUpdate update) {
        loadDevices();
        gallery.getAdapter().notifyDataSetChanged();
        select();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public String getTitle() {
        return App.getContext().getString(R.string.title_ui_devices);
    }

    @Produce
    public DeviceSelectedEvent produceSelection() {
        return new DeviceSelectedEvent(selectedId);
    }

    private void select() {
        String id = devices.get(gallery.getCurrentItem()).getSerial();
        if (!id.equals(selectedId)) {
            selectedId = id;
            EventBus.getInstance().post(new DeviceSelectedEvent(id));
        }
    }

    /**
     * This device comes first, with its model as name until a sync has stored its record.
     */
    private void loadDevices() {
        String deviceId = DeviceInfo.getDeviceId();
        devices.clear();
        devices.add(new Device(deviceId, DeviceInfo.getDeviceModel()));
        try {
            for (Device device : Device.getDao().queryForAll()) {
                if (deviceId.equals(device.getSerial())) {
                    devices.set(0, device);
                } else {
                    devices.add(device);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            DatabaseHelper.releaseHelper();
        }
    }

    private class DeviceAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Device device = devices.get(position);
            View page;
            if (EventManager.hasEvents(device.getSerial(), AppPreferences.getGdriveAccount())) {
                TextView name = new TextView(container.getContext());
                name.setText(device.getName() != null ? device.getName() : device.getSerial());
                name.setTextAppearance(container.getContext(), android.R.style.TextAppearance_Large);
                name.setGravity(Gravity.CENTER);
                page = name;
            } else {
                WelcomeEmptyView welcome = new WelcomeEmptyView(container.getContext());
                welcome.updateForDevice(device.getSerial());
                page = welcome;
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are built again after each load, as a device's events may have arrived.
            return POSITION_NONE;
        }
    }
}
