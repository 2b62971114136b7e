/*
 * Posts a notification that counts down the days of license time left, while the app is unpaid.
 * register creates a single instance and subscribes it to the event bus. Each license event is
 * compared with a baseline of time left, which is kept under the key "left" in a private
 * preferences file, and the baseline is then updated.
 */
package com.pelrezo.gotya.ui.controllers;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.otto.Subscribe;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.AppServices;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.LicenseEvent;
import com.pelrezo.gotya.notifications.NotificationFactory;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotyalite.R;

/**
 * Occasionally reminds user about fully-featured version.
 */
public class BuyMeReminder {
	
	private static BuyMeReminder instance;
	private final String prefsName = "buyme";
	private SharedPreferences prefs;

	private BuyMeReminder(Context context) {
		this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	public static void register() {
		// Registers only once and only for unpaid installs, so repeated calls never subscribe a
		// second listener.
		if (!AppPreferences.isPaid() && instance == null) {
			instance = new BuyMeReminder(App.getContext());
			EventBus.getInstance().register(instance);
		}
	}
	
	@Subscribe
	public void onBusMessage(LicenseEvent e) {
		if (!e.hasExpiry()) {
			return; // can't figure out expiry date
		}
		
		Context context = App.getContext();

		long expires = e.getTimeLeft();
		// Zero or negative time left is ignored.
		if (expires > 0) {
			// The default of -1 means no baseline is stored yet, so the first event only records
			// the time left minus one day (86400000 ms) and shows nothing.
			if (getLeft() < 0) {
				setLeft(expires - 86400000L);
			} else if (expires - getLeft() >= 86400000L) {
				// Adding half a day (43200000 ms) before dividing rounds to the nearest whole day:
				// 2.6 days left gives (2.6 + 0.5) / 1 = 3.
				Notification notiBilling = NotificationFactory.buildBillingNotification(
						context.getString(R.string.title_buy_now_countdown, (expires + 43200000L) / 86400000L),
						context.getString(R.string.summary_buy_now));
				AppServices.getInstance().showNotification(4096, notiBilling);
				// The current time left becomes the new baseline for the next comparison.
				setLeft(expires);
			}
		}
	}
	
	private void setLeft(long time) {
		// commit writes synchronously, so the baseline is stored before the next event is handled.
		prefs.edit().putLong("left", time).commit();
	}
	
	private long getLeft() {
		return prefs.getLong("left", -1);
	}
}
