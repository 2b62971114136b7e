package com.pelrezo.gotya.providers;

import android.net.Uri;

/**
 * Content URIs served by EventProvider, and the event types.
 */
public final class Contract {
    public static final String AUTHORITY = "com.pelrezo.gotyalite.provider";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Events of the log; append an event id for one event.
     */
    public static final class Events {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");
    }

    /**
     * One located event; append the event id.
     */
    public static final class Locations {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "locations");
    }

    /**
     * Located events, queried with the caller's projection, selection and order.
     */
    public static final class Trail {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "trail");
    }

    /**
     * The attachment bytes of an event; append the event id.
     */
    public static final class Attachments {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "attachments");
    }

    /**
     * Stored in the "type" column by constant name.
     */
    public enum EventType {
        LOCATION("Location"),
        ALARM("Alarm"),
        PHOTO("Photo"),
        AUDIO("Audio"),
        LOG_ERROR("Error"),
        LOG_WARNING("Warning");

        private final String humanString;

        EventType(String humanString) {
            this.humanString = humanString;
        }

        public String toHumanString() {
            return humanString;
        }
    }
}
