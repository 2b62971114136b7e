package com.pelrezo.gotya.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.pelrezo.gotya.preferences.AppPreferences;
import com.velraria.client.model.PushMessage;
import com.velraria.endpoint.DeviceEndpointServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest implements RemoteCommands.CommandCallback {
    private final DeviceEndpointServer endpoint = new DeviceEndpointServer();
    private PushMessage sent;
    private PushMessage failed;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        Account account = new Account("me@example.com", "com.google");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2: https://www.googleapis.com/auth/userinfo.email", "endpoint-token");
        AppPreferences.setGdriveAccountName(account.name);
        AppPreferences.setDeviceEndpointUrl(endpoint.start());
        endpoint.addDevice("other-device");
    }

    @After
    public void tearDown() {
        endpoint.stop();
    }

    @Test
    public void locateIsPushedToTheDevice() throws Exception {
        // as MapFragment's ConnectionTracker sends it
        CommandClientFactory.getAccountClient().locate(30000, 100, true)
                .setCollapseKey("other-device")
                .setParameter("background", true)
                .setData(this);
        awaitCallback();

        PushMessage pushed = endpoint.getPushes().get(0);
        assertEquals("other-device", pushed.get("collapseKey"));
        assertEquals(true, pushed.getData().get("background"));
        assertEquals("other-device", sent.getDeviceSerial());
    }

    @Test
    public void locateFailsAgainstAStoppedEndpoint() throws Exception {
        endpoint.stop();

        CommandClientFactory.getGcmClient().locate(30000, 100, true)
                .setCollapseKey("this-device")
                .setParameter("background", true)
                .setData(this);
        awaitCallback();

        assertEquals("this-device", failed.getDeviceSerial());
        assertNotNull(error);
    }

    @Test
    public void noClientWithoutAnAccount() {
        AppPreferences.setGdriveAccountName(null);

        assertNull(CommandClientFactory.getGcmClient());
        assertNull(CommandClientFactory.getAccountClient());
    }

    @Override
    public void onSuccess(PushMessage message) {
        sent = message;
    }

    @Override
    public void onFailure(PushMessage message, Exception e) {
        failed = message;
        error = e;
    }

    private void awaitCallback() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (sent == null && failed == null) {
            assertTrue("no callback", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
