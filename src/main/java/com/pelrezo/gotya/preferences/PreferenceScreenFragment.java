package com.pelrezo.gotya.preferences;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.pelrezo.gotya.Intents;
import com.pelrezo.gotya.sync.SyncManager;
import com.pelrezo.gotyalite.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;

/**
 * The Drive settings: the Google account whose Drive keeps the event log, and how many days of
 * events the sync keeps.
 */
public class PreferenceScreenFragment extends Fragment {
    /** Action of an intent that opens the Drive settings on the main screen. */
    public static final String ACTION_DRIVE_SETTINGS = "com.pelrezo.gotyalite.ACTION_DRIVE_SETTINGS";

    private static final int REQUEST_ACCOUNT = Intents.newRequestCode();

    private TextView account;

    /**
     * The screen the intent's action names, or null for an action that names none.
     */
    public static PreferenceScreenFragment newInstance(Intent intent) {
        return ACTION_DRIVE_SETTINGS.equals(intent.getAction()) ? new PreferenceScreenFragment() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        account = (TextView) view.findViewById(R.id.pref_account);
        account.setText(AppPreferences.getGdriveAccountName());
        view.findViewById(R.id.container_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(AccountPicker.newChooseAccountIntent(AppPreferences.getGdriveAccount(), null,
                        new String[] {"com.google"}, true, null, null, null, null), REQUEST_ACCOUNT);
            }
        });

        NumberPicker days = (NumberPicker) view.findViewById(R.id.pref_days);
        days.setMinValue(1);
        days.setMaxValue(365);
        days.setValue(AppPreferences.getDriveMaxDays());
        days.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                AppPreferences.setDriveMaxDays(newVal);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK) {
            // The log of the newly chosen account is pulled from its Drive.
            AppPreferences.setGdriveAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            account.setText(AppPreferences.getGdriveAccountName());
            SyncManager.requestSync(getActivity(), true, false);
        }
    }
}
