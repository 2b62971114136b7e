package com.pelrezo.gotya.bus;

import com.pelrezo.gotya.providers.Event;

/**
 * Posted for each event stored locally from Drive.
 */
public class EventUpdate {
    private final Event event;

    public EventUpdate(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
