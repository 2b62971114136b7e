// Stand-in for Google Play services auth (not served): takes OAuth2 tokens from the framework AccountManager instead of the sign-in service.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class GoogleAuthUtil {
    private static final String ACCOUNT_TYPE = "com.google";

    /**
     * When the authenticator needs the user first, its intent comes back in a
     * UserRecoverableAuthException.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        // Tokens come from the framework AccountManager's "com.google" accounts rather than from
        // Play services, so this stub never throws GooglePlayServicesAvailabilityException.
        AccountManager manager = AccountManager.get(context);
        Account account = null;
        for (Account candidate : manager.getAccountsByType(ACCOUNT_TYPE)) {
            if (candidate.name.equals(accountName)) {
                account = candidate;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("Unknown account: " + accountName);
        }

        Bundle result;
        try {
            result = manager.getAuthToken(account, scope, null, false, null, null).getResult();
        } catch (OperationCanceledException e) {
            throw new GoogleAuthException(e.toString());
        } catch (AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        if (token == null) {
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            throw new UserRecoverableAuthException("User action needed for " + accountName, intent);
        }
        return token;
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
    }
}
