/*
 * Looks up the device's Google account through AccountManager and returns its name, or null when
 * the device has no such account.
 */
package com.pelrezo.gotya.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtils {

    public static String getGoogleAccountName(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = findGoogleAccount(accountManager);
        String name = null;
        if (account != null) name = account.name;
        return name;

    }

    private static Account findGoogleAccount(AccountManager accountManager) {
        Account account = null;
        // When several Google accounts exist, the first one in the returned array is used; an
        // empty array leads to null.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }

}
