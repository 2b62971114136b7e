/*
 * Deletes a given list of events by id in a headless background-task fragment, working through the
 * ids in batches. The ids travel through the arguments as a primitive long array and are boxed
 * again in onCreate. doWork makes two passes over the same batches: first it flags rows that have
 * a drive_id as deleted, then it deletes rows without one. Each batch's row count is added to a
 * running progress figure whose maximum is the number of ids. A sync is requested only if the
 * first pass flagged rows, and the event provider is always notified.
 */
package com.pelrezo.gotya.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.providers.EventDaoImpl;
import com.pelrezo.gotya.providers.EventProvider;
import com.pelrezo.gotya.sync.SyncManager;
import com.pelrezo.gotya.providers.DatabaseHelper;

import org.apache.commons.lang3.ArrayUtils;

import java.sql.SQLException;
import java.util.Arrays;

public class DeleteEventsFragment extends BackgroundTaskFragment {
    private final String tag = getClass().getSimpleName();
    private Long[] eventIds;

    public static DeleteEventsFragment startForId(FragmentActivity activity, long eventId) {
        // A single id is wrapped in a one-element array so both starters share the same path.
        return startForIds(activity, new Long[] {eventId});
    }

    public static DeleteEventsFragment startForIds(FragmentActivity activity, Long[] eventIds) {
        DeleteEventsFragment fragment = new DeleteEventsFragment();

        Bundle args = new Bundle();
        args.putLongArray("ids", ArrayUtils.toPrimitive(eventIds));
        fragment.setArguments(args);

        return attach(activity, fragment);
    }

    private static DeleteEventsFragment attach(FragmentActivity activity, DeleteEventsFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, fragment.getClass().toString() + fragment.hashCode())
                .commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ids are read before super.onCreate is called, so they are already set while the base
        // class's onCreate runs.
        eventIds = ArrayUtils.toObject(getArguments().getLongArray("ids"));

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getTaskStatus() == AsyncTask.Status.FINISHED) {
            dismissSelf();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getTaskStatus() == AsyncTask.Status.FINISHED) {
            dismissSelf();
        }
    }

    @Override
    protected void onTaskFinished() {
        super.onTaskFinished();

        dismissSelf();
    }

    @Override
    protected void onTaskCancelled() {
        super.onTaskCancelled();

        dismissSelf();
    }

    @Override
    public int getProgressMax() {
        // Each id can count in only one of the two passes, since one pass takes rows with a
        // drive_id and the other rows without. Ids with no matching row add nothing.
        return eventIds.length;
    }

    private void dismissSelf() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(this)
                    .commit();
        }
    }

    @Override
    protected void doWork() {
        boolean deleted = false;
        int progress = 0;

        try {
            EventDaoImpl eventDao = Event.getDao();

            // The batch size is a twentieth of the ids but at least 10. For example, 50 ids give
            // batches of 10, 1000 ids give 20 batches of 50, and 25 ids give 10, 10 and 5, because
            // the end index is capped at the array length.
            int sublistSize = Math.max(eventIds.length / 20, 10);
            UpdateBuilder<Event, Integer> updateBuilder = eventDao.updateBuilder();

            // Events that have a drive_id are only flagged as deleted
            for (int i = 0; i < eventIds.length; ) {
                Long[] sublist = Arrays.copyOfRange(eventIds, i, Math.min(i + sublistSize, eventIds.length));
                // reset clears the previous batch's where clause along with the column value. That
                // is why updateColumnValue is set again inside the loop rather than once before
                // it.
                updateBuilder.reset();
                updateBuilder.updateColumnValue("deleted", true);

                Where where =  updateBuilder.where();
                where.in("_id", (Object[]) sublist);
                where.and();
                where.isNotNull("drive_id");

                progress += updateBuilder.update();
                // Advances by the actual batch length, so the shorter final batch ends the loop
                // exactly at the array length.
                i += sublist.length;

                setProgress(progress);
            }

            // Only the flagged count decides whether a sync is requested; rows deleted in the
            // second pass do not.
            if (progress > 0) {
                deleted = true;
            }

            // Events without a drive_id are removed outright
            DeleteBuilder<Event, Integer> deleteBuilder = eventDao.deleteBuilder();
            for (int i = 0; i < eventIds.length; ) {
                Long[] sublist = Arrays.copyOfRange(eventIds, i, Math.min(i + sublistSize, eventIds.length));
                // Drops the previous batch's clause so each delete matches only the current batch.
                deleteBuilder.reset();

                Where where = deleteBuilder.where();
                where.isNull("drive_id");
                where.and();
                where.in("_id", (Object[]) sublist);

                // The delete count adds onto the flagged count from the first pass, so progress
                // keeps rising toward eventIds.length.
                progress += deleteBuilder.delete();
                i += sublist.length;

                setProgress(progress);
            }

            updateProgress(progress);
        } catch (SQLException sqle) {
            Log.e(tag, sqle.getMessage(), sqle);
        } finally {
            DatabaseHelper.releaseHelper();

            if (deleted) {
                SyncManager.requestSync(App.getContext(), true, false);
            }

            EventProvider.notifyChange(App.getContext());
        }
    }
}
