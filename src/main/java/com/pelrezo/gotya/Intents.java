package com.pelrezo.gotya;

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
}
