package com.pelrezo.gotya.ui.wizard;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.pelrezo.gotya.utils.DevicePolicyUtils;
import com.pelrezo.gotyalite.R;

/**
 * Has the user set a screen lock. Needs the device administrator the step before enabled.
 */
public class ChooseLockStep extends Step {

    public ChooseLockStep() {
        super(R.string.step_choose_lock, R.string.button_choose_lock);
    }

    @Override
    protected boolean isDone() {
        return DevicePolicyUtils.setNumericPasswordQuality();
    }

    @Override
    protected void onAction() {
        startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
    }
}
