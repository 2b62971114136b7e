package com.pelrezo.gotya.adapters;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrezo.gotya.providers.Bundle;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.CursorEventData;
import com.pelrezo.gotya.providers.EventDetails;
import com.pelrezo.gotya.view.RelativeTimeView;
import com.pelrezo.gotyalite.R;

import org.holoeverywhere.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the event log (type, date and a summary), and the loader of those rows.
 */
public class EventCursorLoaderFactory extends CursorAdapter {
    /**
     * The columns a row shows; the attachment bytes are left out of the list.
     */
    private static final String[] PROJECTION = {"_id", "type", "date_added", "address", "bundle"};

    public EventCursorLoaderFactory(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    /**
     * Events of the device that belong to the account or to no account (only to none when account
     * is null), newest first.
     */
    public static CursorLoader createLoader(FragmentActivity activity, Account account, String deviceId) {
        if (account == null) {
            return new CursorLoader(activity, Contract.Events.CONTENT_URI, PROJECTION,
                    "device = ? AND account IS NULL", new String[] {deviceId}, "date_added DESC, _id DESC");
        }
        return new CursorLoader(activity, Contract.Events.CONTENT_URI, PROJECTION,
                "device = ? AND (account IS NULL OR account = ?)", new String[] {deviceId, account.name},
                "date_added DESC, _id DESC");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_event, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EventDetails details = new CursorEventData(cursor);
        ((TextView) view.findViewById(android.R.id.text1)).setText(details.getType().toHumanString());
        ((RelativeTimeView) view.findViewById(R.id.date)).setDate(details.getCreated());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getSummary(details));
    }

    /**
     * The address of a located event, otherwise the values of its extras.
     */
    private static String getSummary(EventDetails details) {
        if (details.getAddress() != null) {
            return details.getAddress();
        }
        Bundle extras = details.getBundle();
        List<String> values = new ArrayList<String>();
        for (String key : extras.keySet()) {
            values.add(extras.get(key));
        }
        return TextUtils.join(", ", values);
    }
}
