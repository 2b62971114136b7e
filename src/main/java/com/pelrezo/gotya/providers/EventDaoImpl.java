package com.pelrezo.gotya.providers;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.pelrezo.gotya.App;

import java.sql.SQLException;

/**
 * DAO of Event. Every change made through it notifies the observers of the events URIs.
 */
public class EventDaoImpl extends BaseDaoImpl<Event, Integer> {

    public EventDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Event.class);
    }

    @Override
    public void notifyChanges() {
        super.notifyChanges();
        EventProvider.notifyChange(App.getContext());
    }
}
