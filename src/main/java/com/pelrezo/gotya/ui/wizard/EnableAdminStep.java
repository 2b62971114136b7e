/*
 * Wizard step whose button opens the system prompt for activating the app's device administrator,
 * and which counts as done once App.isEnabled() reports true; Step checks that on every resume.
 */
package com.pelrezo.gotya.ui.wizard;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.receivers.AdminReceiver;
import com.pelrezo.gotyalite.R;

/**
 * Makes the app a device administrator, which enables it.
 */
public class EnableAdminStep extends Step {

    public EnableAdminStep() {
        super(R.string.step_enable_admin, R.string.button_enable_admin);
    }

    @Override
    protected boolean isDone() {
        return App.isEnabled();
    }

    @Override
    protected void onAction() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        // The prompt must name the admin component to activate, the same AdminReceiver that
        // DevicePolicyUtils uses.
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(getActivity(), AdminReceiver.class));
        startActivity(intent);
    }
}
