package com.pelrezo.gotya.bus;

/**
 * Result of a licence check: whether the app is licensed and, for a licence that expires, the
 * time left in milliseconds.
 */
public class LicenseEvent {
    private final boolean licensed;
    private final boolean expiry;
    private final long timeLeft;

    public LicenseEvent(boolean licensed, boolean hasExpiry, long timeLeft) {
        this.licensed = licensed;
        this.expiry = hasExpiry;
        this.timeLeft = timeLeft;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean hasExpiry() {
        return expiry;
    }

    public long getTimeLeft() {
        return timeLeft;
    }
}
