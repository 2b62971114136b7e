/*
 * Creates a DeviceClient signed in as one Google account and addresses single devices of that
 * account through it. forAccount builds a fresh client on each call, and every RemoteDevice from
 * device() shares its outer instance's client.
 */
package com.pelrezo.gotya.remote;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.velraria.client.DeviceClient;

import java.io.IOException;
import java.util.Collections;

/**
 * The device endpoint as one account sees it.
 */
public class RemoteApi {
    /**
     * Only the account's email address is requested.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/userinfo.email";

    private final DeviceClient client;

    private RemoteApi(DeviceClient client) {
        this.client = client;
    }

    public static RemoteApi forAccount(String accountName) {
        return new RemoteApi(newClient(accountName));
    }

    /**
     * A client signed in as the account, at AppPreferences.getDeviceEndpointUrl().
     */
    public static DeviceClient newClient(String accountName) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(App.getContext(),
                Collections.singleton(SCOPE));
        // The token is fetched for this account when a request runs, not here.
        credential.setSelectedAccountName(accountName);

        DeviceClient.DeviceClientBuilder builder = new DeviceClient.DeviceClientBuilder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential);
        // Read on each newClient call, so a changed endpoint URL applies only to clients built
        // afterwards.
        builder.setRootUrl(AppPreferences.getDeviceEndpointUrl());
        return builder.build();
    }

    /**
     * Makes no request; it only binds the serial to this client.
     */
    public RemoteDevice device(String serial) {
        return new RemoteDevice(serial);
    }

    /**
     * One device of the account on the endpoint.
     */
    public class RemoteDevice {
        private final String serial;

        private RemoteDevice(String serial) {
            this.serial = serial;
        }

        /**
         * Removes the device from the account on the endpoint.
         */
        public void delete() throws IOException {
            // Runs the request synchronously, so it must not run on the main thread; network and
            // HTTP errors surface as IOException.
            client.device(serial).execute();
        }
    }
}
