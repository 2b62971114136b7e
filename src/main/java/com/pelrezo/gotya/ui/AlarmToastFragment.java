package com.pelrezo.gotya.ui;

import android.support.v4.app.Fragment;

import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.EventUpdate;
import com.pelrezo.gotya.utils.ToastUtils;
import com.pelrezo.gotyalite.R;
import com.squareup.otto.Subscribe;

/**
 * Headless fragment that announces each event a sync brings in with a toast, while its activity
 * is in the foreground.
 */
public class AlarmToastFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void busMessage(EventUpdate update) {
        ToastUtils.showToast(getActivity(),
                getString(R.string.toast_new_event, update.getEvent().getType().toHumanString()));
    }
}
