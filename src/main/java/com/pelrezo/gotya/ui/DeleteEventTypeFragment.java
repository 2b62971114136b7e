/*
 * Removes all events of one type that an account recorded on one device, in a headless
 * background-task fragment. The starter passes the type name, account name and device id through
 * the arguments, and onCreate restores them, parsing the type with valueOf. doWork flags synced
 * rows of that type as deleted and deletes the unsynced ones. It requests a sync only if rows were
 * flagged, and always notifies the event provider. The fragment removes itself when the task
 * finishes or is cancelled, or on reattach if it finished meanwhile.
 */
package com.pelrezo.gotya.ui;

import android.accounts.Account;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.pelrezo.gotya.App;
import com.pelrezo.gotya.providers.Contract;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.providers.EventDaoImpl;
import com.pelrezo.gotya.providers.EventProvider;
import com.pelrezo.gotya.sync.SyncManager;

import java.sql.SQLException;

public class DeleteEventTypeFragment extends BackgroundTaskFragment {
    private final String tag = getClass().getSimpleName();
    private Contract.EventType eventType;
    private String accountName;
    private String deviceId;

    public static DeleteEventTypeFragment startForType(FragmentActivity activity,
                                                       Account account,
                                                       Contract.EventType eventType,
                                                       String deviceId) {
        DeleteEventTypeFragment fragment = new DeleteEventTypeFragment();
        Bundle args = new Bundle();
        // The enum is stored by its toString text and turned back with valueOf in onCreate. That
        // round trip holds only while toString yields the constant's name; otherwise valueOf
        // throws IllegalArgumentException.
        args.putString("type", eventType.toString());
        args.putString("account", account.name);
        args.putString("device", deviceId);
        fragment.setArguments(args);

        return attach(activity, fragment);
    }

    /**
     * The tag pairs the class name with the instance hash code so concurrent deletions do not
     * share a tag.
     */
    private static DeleteEventTypeFragment attach(FragmentActivity activity, DeleteEventTypeFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, fragment.getClass().toString() + fragment.hashCode())
                .commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventType = Contract.EventType.valueOf(getArguments().getString("type"));
        accountName = getArguments().getString("account");
        deviceId = getArguments().getString("device");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Removes a fragment whose task finished while no activity was attached, when dismissSelf
        // had nothing to act on.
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
        // -1 stands in place of a total, since how many rows match the type is unknown until the
        // queries run.
        return -1;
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
        // deleted is set only from the update count. So a sync is requested only when rows with a
        // drive_id were flagged, and rows removed outright do not trigger one.
        boolean deleted = false;
        int progress = 0;

        try {
            EventDaoImpl eventDao = Event.getDao();
            UpdateBuilder<Event, Integer> updateBuilder = eventDao.updateBuilder();
            updateBuilder.updateColumnValue("deleted", true);

            // Events that have a drive_id are only flagged as deleted
            Where where = updateBuilder.where();
            where.and(
                    where.eq("type", eventType),
                    where.isNotNull("drive_id"),
                    where.eq("account", accountName),
                    where.eq("device", deviceId));

            // progress starts at 0, so after this line it equals the number of rows flagged. The
            // delete count is added to it further down.
            progress += updateBuilder.update();

            setProgress(progress);

            if (progress > 0) {
                deleted = true;
            }

            // Events without a drive_id are removed outright
            DeleteBuilder<Event, Integer> deleteBuilder = eventDao.deleteBuilder();
            where = deleteBuilder.where();
            where.and(
                    where.eq("type", eventType),
                    where.isNull("drive_id"),
                    where.eq("device", deviceId),
                    where.or(
                            where.eq("account", accountName),
                            where.isNull("account"))
            );

            // The delete also matches rows whose account is null, while the update required an
            // exact account match.
            progress += deleteBuilder.delete();

            updateProgress(progress);
        } catch (SQLException sqle) {
            Log.e(tag, sqle.getMessage(), sqle);
        } finally {
            DatabaseHelper.releaseHelper();

            // If the delete throws after the update flagged rows, deleted is already true and the
            // sync still goes ahead.
            if (deleted) {
                SyncManager.requestSync(App.getContext(), true, false);
            }

            EventProvider.notifyChange(App.getContext());
        }
    }
}
