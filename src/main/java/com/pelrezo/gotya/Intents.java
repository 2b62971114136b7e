package com.pelrezo.gotya;

import android.content.Context;

import com.pelrezo.gotya.ui.controllers.BuyMeReminder;
import com.pelrezo.gotya.ui.controllers.RateMePrompt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Intents and request codes the app's components share.
 */
public class Intents {

    private static final AtomicInteger requestCodes = new AtomicInteger(1000);

    /**
     * A request code no other caller in this process has been given.
     */
    public static int newRequestCode() {
        return requestCodes.incrementAndGet();
    }

    /**
     * Starts the app's in-process services: the buy-me reminder and the rate-me prompt, each
     * registered on the bus at most once per process.
     *
     * @param debug whether a debugger is attached; the services start the same either way
     */
    public static void startServices(Context context, boolean debug) {
        BuyMeReminder.register();
        RateMePrompt.register();
    }
}
