/*
 * Runs the Google OAuth2 authorization code flow inside a WebView and returns the resulting tokens
 * as the activity result. The caller passes client id and secret, optional scopes, an optional
 * account and a force_prompt flag. With no account, the Google account picker is started first.
 * The authorization page uses the out-of-band redirect, so the code is caught from the page title,
 * exchanged for tokens off the main thread, and returned with the account name; any cancel or load
 * error finishes with RESULT_CANCELED.
 */
package com.pelrezo.gotya.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.common.AccountPicker;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.utils.ErrorMessages;
import com.pelrezo.gotya.utils.ToastUtils;
import com.pelrezo.gotya.view.FullScreenProgress;
import com.pelrezo.gotyalite.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.app.Activity;

public class OAuth2RequestActivity extends Activity {
    /**
     * Shared by every instance for the authorization flow and its token requests.
     */
    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private WebView webView;
    private GoogleAuthorizationCodeFlow flow;
    private String authAccount;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setUpWebView();
        authAccount = getIntent().getStringExtra("authAccount");

        List<String> scopes = getIntent().getStringArrayListExtra("scopes");
        boolean forcePrompt = getIntent().getBooleanExtra("force_prompt",false);
        String clientId = getIntent().getStringExtra("client_id");
        String clientSecret = getIntent().getStringExtra("client_secret");

        // With no scopes passed, only the basic profile scope is requested.
        if (scopes == null) {
            scopes = Arrays.asList("https://www.googleapis.com/auth/userinfo.profile");
        }

        // Offline access with a forced approval prompt lets the token response carry a refresh
        // token; tokens are exchanged at the server URL from preferences.
        flow = new GoogleAuthorizationCodeFlow.Builder(HTTP_TRANSPORT, JSON_FACTORY, clientId, clientSecret, scopes)
                .setAccessType("offline")
                .setApprovalPrompt("force")
                .setTokenServerUrl(new GenericUrl(AppPreferences.getTokenServerUrl()))
                .build();

        // Clearing cookies, form data, history and cache keeps the page from reusing an earlier
        // sign-in.
        if (forcePrompt) {
            CookieManager.getInstance().removeAllCookie();
            webView.clearFormData();
            webView.clearHistory();
            webView.clearCache(true);
            webView.getSettings().setAppCacheEnabled(false);
        }

        if (authAccount == null) {
            startAccountPicker(false);
        } else {
            webView.loadUrl(buildAuthorizationUrl(authAccount));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked; any non-OK result, including a cancelled picker, ends
        // the flow with RESULT_CANCELED.
        if (resultCode != RESULT_OK) {
            finishWithToken(null);
            return ;
        } else if (data == null || data.getExtras()==null) {
            startAccountPicker(true);   //no account returned, forcePrompt this time
            return ;
        }

        authAccount = data.getStringExtra("authAccount");
        webView.loadUrl(buildAuthorizationUrl(authAccount));
    }


    /**
     * The out-of-band redirect URI pairs with the title watch in OAuthChromeClient; login_hint
     * comes from the authAccount field rather than the parameter, so that field must be set before
     * the call.
     */
    private String buildAuthorizationUrl(String account) {
        return flow.newAuthorizationUrl()
                .setRedirectUri("urn:ietf:wg:oauth:2.0:oob")
                .set("login_hint", authAccount)
                .build();
    }


    private void startAccountPicker(boolean forcePrompt) {
        // Offers only Google-type accounts; forcePrompt makes the picker ask even when only one
        // account exists, and the result comes back to onActivityResult.
        Intent chooseIntent =  AccountPicker.newChooseAccountIntent(null,
                                                     null,
                                                     new String[]{"com.google"},
                                                     forcePrompt,
                                                     null,null,null,null);
        startActivityForResult(chooseIntent, 1);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        setContentView(R.layout.activity_webview);
        webView = (WebView) findViewById(R.id.webview);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new OAuthWebViewClient());
        webView.setWebChromeClient(new OAuthChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }


    private class OAuthChromeClient extends WebChromeClient {
        private final String tag = this.getClass().getSimpleName();

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // the title carries the authorization code, keep it out of the log
            Log.d(tag, "onReceivedTitle(" + (title.contains("code=") ? "<redacted>" : title) + ")");

            // The code is everything after the first '=', e.g. a title "Success code=4/abc" yields
            // "4/abc"; loading a blank page then takes the code page off the screen.
            if (title.contains("code=")) {
                String code = title.substring(title.indexOf('=') + 1);

                exchangeCode(code);

                view.loadUrl("about:blank");
            }
            OAuth2RequestActivity.this.setTitle(title);

        }
    }

    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork == null || !activeNetwork.isConnected()) {
                ToastUtils.showToast(OAuth2RequestActivity.this,R.string.toast_network_unavailable);
            } else {
                ToastUtils.showToast(OAuth2RequestActivity.this,getString(R.string.log_error_no_connection, description));
            }
            finishWithToken(null);
        }
    }

    /**
     * A null response sets RESULT_CANCELED; otherwise the access token, refresh token and account
     * name go back as extras, and the activity finishes either way.
     */
    public void finishWithToken(GoogleTokenResponse response) {
        if (response != null) {
            Intent data = new Intent();

            data.putExtra("access_token",response.getAccessToken());
            data.putExtra("refresh_token",response.getRefreshToken());
            data.putExtra("authAccount", authAccount);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }


    public void exchangeCode(String authCode) {
        // The request runs in the background; an IOException is passed on as progress so its toast
        // is shown on the UI thread, and the null response then ends the flow canceled.
        new AsyncTask<String, Exception, GoogleTokenResponse>() {
            private FullScreenProgress progress;

            @Override
            protected GoogleTokenResponse doInBackground(String... codes) {
                GoogleTokenResponse response = null;

                try {
                    response = flow.newTokenRequest(codes[0])
                              .setRedirectUri("urn:ietf:wg:oauth:2.0:oob")
                              .execute();

                } catch (IOException e) {
                    publishProgress(e);
                }
                return response;
            }


            @Override
            protected void onPreExecute() {
                progress = new FullScreenProgress(OAuth2RequestActivity.this);
                progress.attachToActivity(OAuth2RequestActivity.this);
            }


            @Override
            protected void onPostExecute(GoogleTokenResponse response) {
                deliverToken(response);
            }


            @Override
            protected void onProgressUpdate(Exception... values) {
                reportError(values);
            }


            protected void reportError(Exception... values) {
                ToastUtils.showToast(OAuth2RequestActivity.this, ErrorMessages.getErrorMessage(values[0]));
            }


            // Finishes with the result first, then removes the full-screen progress that
            // onPreExecute attached.
            protected void deliverToken(GoogleTokenResponse response) {
                finishWithToken(response);
                progress.detachFromActivity(OAuth2RequestActivity.this);
            }
        }.execute(authCode);
    }
}
