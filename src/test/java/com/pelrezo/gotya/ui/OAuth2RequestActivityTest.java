/*
 * Drives the OAuth2 sign-in activity under Robolectric against a local stub token server, whose
 * URL each test stores in the app preferences before the activity starts. A test either hands the
 * activity an account in the launch intent or answers its account picker. It then plays the web
 * page's title through the chrome client to deliver an authorization code. The activity exchanges
 * the code off the main thread, so a helper polls and idles the main looper until the activity
 * finishes, and only then are the result code, result extras and latest toast checked.
 */
package com.pelrezo.gotya.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.api.client.auth.stub.TokenServer;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotyalite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OAuth2RequestActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, started in
     * setUp and stopped in tearDown.
     */
    private final TokenServer server = new TokenServer();

    @Before
    public void setUp() throws Exception {
        // The code exchange has to reach the stub, so its URL is stored before any activity is
        // built.
        AppPreferences.setTokenServerUrl(server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OAuth2RequestActivity start(String account) {
        // Runs the activity through create, start and resume with fixed client credentials. A null
        // account makes the activity open its account picker first, as the start(null) tests show.
        return Robolectric.buildActivity(OAuth2RequestActivity.class, new Intent()
                .putExtra("authAccount", account).putExtra("client_id", "client").putExtra("client_secret", "secret")).setup().get();
    }

    /** The title of the page the out-of-band redirect shows; the exchange then runs off the main thread. */
    private static void receiveTitle(OAuth2RequestActivity activity, String title) throws InterruptedException {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, title);
        // Waits at most 500 rounds of 10 ms, about five seconds, and stops early once the activity
        // is finishing. Each round idles the main looper so that results posted back from the
        // worker thread get to run.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The toasts show their text in a view of their own. */
    private static String latestToast() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void picksAnAccountAndExchangesTheCodeForTokens() throws Exception {
        OAuth2RequestActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        // Answers the picker as if the user chose an account, which makes the activity load the
        // sign-in page with that account as the login hint.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("authAccount", "ann@example.com"));

        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("login_hint=ann@example.com"));
        // offline access is what brings the refresh token
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("access_type=offline"));

        // A code freshly issued by the stub is accepted, so the activity finishes with RESULT_OK,
        // both tokens and the chosen account.
        receiveTitle(activity, "Success code=" + server.newCode());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertNotNull(result.getStringExtra("access_token"));
        assertNotNull(result.getStringExtra("refresh_token"));
        assertEquals("ann@example.com", result.getStringExtra("authAccount"));
    }

    @Test
    public void aRefusedCodeCancelsWithTheError() throws Exception {
        OAuth2RequestActivity activity = start("ann@example.com");
        // The stub does not know this code and refuses it. The error name reaches the user in a
        // toast, and the activity cancels.
        receiveTitle(activity, "Success code=unknown");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(latestToast().contains("invalid_grant"));
    }

    @Test
    public void aPageErrorOrACancelledPickerCancels() {
        OAuth2RequestActivity activity = start("ann@example.com");
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        // Simulates the page failing to load. The toast shows the failing description after the
        // fixed "Could not connect: " prefix.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://accounts.google.com");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("Could not connect: net::ERR_NAME_NOT_RESOLVED", latestToast());

        activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        // A cancelled picker returns no data intent, and the activity still finishes cancelled.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }
}
