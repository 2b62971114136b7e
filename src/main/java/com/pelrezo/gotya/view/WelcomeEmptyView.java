/*
 * Empty-state panel that inflates view_welcome into this centred vertical layout. updateForDevice
 * sets a hint text and shows the wizard button or the lock button, depending on whether the device
 * shown is this one, whether the app is enabled, and what the device policy helpers return. The
 * constructor starts a thread that asks EventManager whether this device and account have any
 * events. If they have none, the next updateForDevice call for this device may start quick setup
 * once.
 */
package com.pelrezo.gotya.view;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.pelrezo.gotya.App;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.EventManager;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotya.utils.DevicePolicyUtils;
import com.pelrezo.gotyalite.R;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class WelcomeEmptyView extends LinearLayout {
	private TextView description;
	private View wizardButton;
	private View lockButton;
	/**
	 * Volatile because the constructor's background thread writes it and updateForDevice reads
	 * and clears it.
	 */
	private volatile boolean setupPending;

	public WelcomeEmptyView(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public WelcomeEmptyView(Context context) {
		this(context, null);
	}

	public WelcomeEmptyView(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With attachToRoot true the layout's children are added to this view, so the lookups
		// below search this view's children.
		View v = inflater.inflate(R.layout.view_welcome, this, true);

		description = (TextView) v.findViewById(R.id.description);
		wizardButton = v.findViewById(R.id.button_wizard);
		lockButton = v.findViewById(R.id.button_lock);
		lockButton.setOnClickListener(new LockButtonListener());

		// The event lookup runs off the UI thread. Until it finishes, setupPending stays false, so
		// an earlier updateForDevice does not launch quick setup.
		new Thread() {
			@Override
			public void run() {
				setupPending = !EventManager.hasEvents(DeviceInfo.getDeviceId(),
						AppPreferences.getGdriveAccount());
			};
		}.start();
	}

	public void updateForDevice(String deviceId) {
		// A null device counts as this device.
		if (TextUtils.equals(deviceId, DeviceInfo.getDeviceId())
				|| deviceId == null) {
			// view own devices
			if (setupPending) {
				// Because of the &&, setNumericPasswordQuality is not called when the app is
				// disabled; in that case quick setup always starts.
				boolean setPassword = App.isEnabled()
						&& DevicePolicyUtils.setNumericPasswordQuality();

				if (!setPassword) {
					// The intent carries only an action, so the system resolves which activity
					// handles it.
					getContext().startActivity(
							new Intent(
									"com.pelrezo.gotyalite.ACTION_QUICK_SETUP"));
				}

				// Cleared so that later calls do not start setup again; a thread that finishes
				// after this point can still set it back to true.
				setupPending = false;
			}

			// The checks run in order: the app is disabled, then setNumericPasswordQuality returns
			// false, then applyPasswordQuality for a numeric password returns true, and otherwise
			// the pattern hint is shown.
			if (!App.isEnabled()) {
				// controls for disabled app state
				description.setText(R.string.hint_not_enabled);
				wizardButton.setVisibility(View.VISIBLE);
			} else if (!DevicePolicyUtils.setNumericPasswordQuality()) {
				description.setText(R.string.hint_no_screen_lock);
				wizardButton.setVisibility(View.VISIBLE);
			} else if (DevicePolicyUtils
					.applyPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC)) {
				description.setText(R.string.hint_screen_lock_other);
				wizardButton.setVisibility(View.GONE);
			} else {
				description.setText(R.string.hint_screen_lock_pattern);
				wizardButton.setVisibility(View.GONE);
			}

			// The lock button is shown exactly when the wizard button is hidden, so one of the two
			// is always visible.
			if (wizardButton.getVisibility() == View.VISIBLE) {
				lockButton.setVisibility(View.GONE);
			} else {
				lockButton.setVisibility(View.VISIBLE);
			}
		} else {
			// For another device neither button applies, and the hint only depends on whether a
			// Google Drive account is stored.
			wizardButton.setVisibility(View.GONE);
			lockButton.setVisibility(View.GONE);

			if (AppPreferences.getGdriveAccount() == null) {
				description.setText(R.string.hint_no_google_drive_account);
			} else {
				description.setText(R.string.hint_press_refresh);
			}
		}
	}

	private static class LockButtonListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Checks the id so this listener only locks the screen for button_lock.
			switch (view.getId()) {
			case R.id.button_lock:
				App.getDevicePolicyManager().lockNow();
				break;
			}

		}
	}
}
