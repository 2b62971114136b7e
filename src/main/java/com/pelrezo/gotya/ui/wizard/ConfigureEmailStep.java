package com.pelrezo.gotya.ui.wizard;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.AccountPicker;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotyalite.R;

/**
 * Chooses the Google account whose Drive keeps the event log; the current one is preselected.
 */
public class ConfigureEmailStep extends Step {
    private boolean chosen;

    public ConfigureEmailStep() {
        super(R.string.step_configure_email, R.string.button_choose_account);
    }

    @Override
    protected boolean isDone() {
        return chosen;
    }

    @Override
    protected void onAction() {
        // The picker is the only request this step makes, so the request code is not checked.
        startActivityForResult(AccountPicker.newChooseAccountIntent(AppPreferences.getGdriveAccount(), null,
                new String[]{"com.google"}, true, null, null, null, null), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            AppPreferences.setGdriveAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            chosen = true;
        }
    }
}
