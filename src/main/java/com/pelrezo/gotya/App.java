package com.pelrezo.gotya;

import android.content.Context;

/**
 * The application; gives static access to the application Context.
 */
public class App extends org.holoeverywhere.app.Application {
    private static App instance;

    public App() {
        // Set on construction, so content providers created before onCreate can use it.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
