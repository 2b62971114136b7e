package com.pelrezo.gotya.sync;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.os.Bundle;

/**
 * Runs one sync for an account; the counts of the run are added to syncResult.
 */
public interface SyncPerformer {

	void performSync(Account account, Bundle extras, String authority,
					 ContentProviderClient provider, SyncResult syncResult);
}
