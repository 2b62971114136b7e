package com.pelrezo.gotya.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.bus.DeviceSelectedEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.commands.CommandClientFactory;
import com.pelrezo.gotya.commands.RemoteCommands;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotya.utils.ErrorMessages;
import com.pelrezo.gotya.utils.ToastUtils;
import com.pelrezo.gotyalite.R;
import com.squareup.otto.Subscribe;
import com.velraria.client.model.PushMessage;

import java.io.IOException;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * The commands RemoteCommands offers, for the device selected last: the locate button asks that
 * device for its location. The button is enabled once a device has been selected.
 */
public class RemoteControlFragment extends Fragment implements View.OnClickListener,
        RemoteCommands.CommandCallback {

    private View locateButton;
    private String deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View contentView = inflater.inflate(R.layout.fragment_remote_controls, parent, false);

        locateButton = contentView.findViewById(R.id.button_locate);
        locateButton.setOnClickListener(this);
        locateButton.setEnabled(deviceId != null);
        // This is paired with the unregister call in onDestroyView.
        EventBus.getInstance().register(this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().unregister(this);
    }

    @Subscribe
    public void busMessage(DeviceSelectedEvent event) {
        deviceId = event.getDeviceId();
        locateButton.setEnabled(true);
    }

    /**
     * Sent like the map's own locate request: this device through the GCM client, any other
     * through the account client, and nothing when there is no client.
     */
    @Override
    public void onClick(View view) {
        RemoteCommands commands;

        if (deviceId.equals(DeviceInfo.getDeviceId())) {
            commands = CommandClientFactory.getGcmClient();
        } else {
            commands = CommandClientFactory.getAccountClient();
        }

        if (commands != null) {
            commands.locate(30000, 100, true)
                    .setCollapseKey(deviceId)
                    .setParameter("background", true)
                    .send(this);
        }
    }

    @Override
    public void onSuccess(PushMessage message) {
        ToastUtils.showToast(App.getContext(), R.string.toast_locate_sent, false);
    }

    @Override
    public void onFailure(PushMessage message, Exception e) {
        // As on the map, an IOException is reported as a missing network.
        if (e instanceof IOException) {
            ToastUtils.showErrorToast(App.getContext(), R.string.toast_network_unavailable);
        } else {
            ToastUtils.showErrorToast(App.getContext(), ErrorMessages.getErrorMessage(e));
        }
    }
}
