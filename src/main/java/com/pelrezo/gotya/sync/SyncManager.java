package com.pelrezo.gotya.sync;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.Contract;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs Drive syncs of the app's Drive account one after another on one background thread.
 */
public class SyncManager {

	/** How long after the request a run that downloaded nothing is repeated (ms). */
	private static final long RETRY_WINDOW = 2 * DateUtils.MINUTE_IN_MILLIS;
	/** Seconds between those runs. */
	private static final int RETRY_DELAY = 20;

	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Queues a sync of AppPreferences.getGdriveAccount(); does nothing when no account is set.
	 *
	 * @param download true for a full sync (upload, remove deleted events from Drive, pull from
	 *            Drive, purge); false only uploads new events
	 * @param retry true to repeat the sync every 20 seconds for two minutes while runs download
	 *            nothing, for events other devices are still uploading
	 */
	public static void requestSync(Context context, boolean download, boolean retry) {
		Account account = AppPreferences.getGdriveAccount();
		if (account == null) {
			return;
		}

		Bundle extras = new Bundle();
		extras.putBoolean("upload", !download);
		if (retry) {
			DriveSyncAdapter.withRetryUntil(extras, System.currentTimeMillis() + RETRY_WINDOW, RETRY_DELAY);
		}
		schedule(context.getApplicationContext(), account, extras, 0);
	}

	private static void schedule(final Context context, final Account account, final Bundle extras,
								 long delaySeconds) {
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				SyncResult result = new SyncResult();
				new DriveSyncAdapter(context, account).performSync(account, extras,
						Contract.AUTHORITY, null, result);
				if (result.delayUntil > 0) {
					schedule(context, account, extras, result.delayUntil);
				}
			}
		}, delaySeconds, TimeUnit.SECONDS);
	}
}
