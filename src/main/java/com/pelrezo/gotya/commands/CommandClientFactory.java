package com.pelrezo.gotya.commands;

import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.remote.RemoteApi;

/**
 * Command clients of the signed-in Drive account; null when no account is signed in.
 */
public class CommandClientFactory {

    /**
     * For this device; like the account client it goes through the device endpoint.
     */
    public static RemoteCommands getGcmClient() {
        return getAccountClient();
    }

    /**
     * For the account's other devices.
     */
    public static RemoteCommands getAccountClient() {
        String accountName = AppPreferences.getGdriveAccountName();
        return accountName != null ? new RemoteCommands(RemoteApi.newClient(accountName)) : null;
    }
}
