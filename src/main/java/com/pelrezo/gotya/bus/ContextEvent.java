package com.pelrezo.gotya.bus;

import android.content.Context;

/**
 * Carries a Context for subscribers that must act in it rather than in the application context.
 */
public class ContextEvent {
    private final Context context;

    public ContextEvent(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
