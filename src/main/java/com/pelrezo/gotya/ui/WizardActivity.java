/*
 * Runs a four-step setup wizard on top of TaskActivity. Steps are added in onCreate in the order
 * shown, and each ActionEvent posted on the bus moves on to the next one.
 */
package com.pelrezo.gotya.ui;

import android.os.Bundle;

import com.pelrezo.gotya.bus.ActionEvent;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.ui.wizard.ChooseLockStep;
import com.pelrezo.gotya.ui.wizard.ConfigureEmailStep;
import com.pelrezo.gotya.ui.wizard.EnableAdminStep;
import com.pelrezo.gotya.ui.wizard.LockNowStep;
import com.squareup.otto.Subscribe;

public class WizardActivity extends TaskActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addStep(new EnableAdminStep());
        addStep(new ChooseLockStep());
        addStep(new ConfigureEmailStep());
        addStep(new LockNowStep());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means an ActionEvent posted while paused
        // does not advance the wizard.
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getInstance().unregister(this);
    }


    @Subscribe
    public void busMessage(ActionEvent event) {
        nextStep();
    }
}
