package com.pelrezo.gotya.providers;

import java.util.Date;

/**
 * Read-only view of a stored event, as the screens show it.
 */
public interface EventDetails {

    int getId();

    Contract.EventType getType();

    /** When the event was logged. */
    Date getCreated();

    String getAccount();

    byte[] getAttachment();

    String getDriveAttachmentId();

    String getMimeType();

    byte[] getThumbnail();

    boolean hasLocation();

    double getLatitude();

    double getLongitude();

    /** In metres. */
    int getAccuracy();

    /** Null when the location has no address. */
    String getAddress();

    /** Time of the location fix. */
    Date getLocationDate();

    /** Never null; empty when the event has no extras. */
    Bundle getBundle();
}
