/*
 * Final wizard step: its button locks the screen and then calls done itself, because isDone always
 * answers false, so a resume never advances it.
 */
package com.pelrezo.gotya.ui.wizard;

import com.pelrezo.gotya.App;
import com.pelrezo.gotyalite.R;

/**
 * Locks the screen, the last step.
 */
public class LockNowStep extends Step {

    public LockNowStep() {
        super(R.string.step_lock_now, R.string.button_lock_now);
    }

    @Override
    protected boolean isDone() {
        return false;
    }

    @Override
    protected void onAction() {
        App.getDevicePolicyManager().lockNow();
        done();
    }
}
