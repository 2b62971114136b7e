/*
 * Removes the events that one account recorded on one device, in a headless fragment whose doWork
 * runs through the base class's background task. The static starter stores the account name and
 * device id in the arguments, and onCreate reads them back. doWork flags synced rows as deleted,
 * deletes unsynced rows, and, for any device other than the current one, also deletes that device
 * remotely and locally. A sync request and an event provider change notice follow whatever the
 * outcome, and the fragment removes itself once the task finishes or is cancelled.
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
import com.pelrezo.gotya.remote.RemoteApi;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Device;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.providers.EventDaoImpl;
import com.pelrezo.gotya.providers.EventManager;
import com.pelrezo.gotya.providers.EventProvider;
import com.pelrezo.gotya.sync.SyncManager;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotya.utils.ErrorMessages;
import com.pelrezo.gotya.utils.ToastUtils;

import java.io.IOException;
import java.sql.SQLException;

public class DeleteAccountFragment extends BackgroundTaskFragment {
    private final String tag = getClass().getSimpleName();
    private String accountName;
    private String deviceId;

    public static DeleteAccountFragment startForAccount(FragmentActivity activity, Account account, String device) {
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        Bundle args = new Bundle();
        args.putString("account", account.name);
        args.putString("device", device);
        fragment.setArguments(args);

        return attach(activity, fragment);
    }

    /**
     * The tag joins the class name with this instance's hash code, so two deletions started
     * together get distinct tags. Adding without a container attaches the fragment with no view.
     */
    private static DeleteAccountFragment attach(FragmentActivity activity, DeleteAccountFragment fragment) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, fragment.getClass().toString() + fragment.hashCode())
                .commit();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountName = getArguments().getString("account");
        deviceId = getArguments().getString("device");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Covers a task that finished while getActivity() was null, when dismissSelf could not
        // remove the fragment. The check runs again here once an activity is attached.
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
        // Returns -1 instead of a count, since the number of matching rows is only known after the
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
        try {
            EventDaoImpl eventDao = Event.getDao();
            UpdateBuilder<Event, Integer> updateBuilder = eventDao.updateBuilder();
            updateBuilder.updateColumnValue("deleted", true);

            // Events that have a drive_id are only flagged as deleted
            Where where = updateBuilder.where();
            where.and(
                    where.isNotNull("drive_id"),
                    where.eq("account", accountName),
                    where.eq("device", deviceId));

            // update returns the number of rows it flagged, and the delete count is added to it
            // below. So with 3 rows flagged and 2 removed, the final count is 5.
            int progress = updateBuilder.update();

            setProgress(progress);

            // Events without a drive_id are removed outright
            DeleteBuilder<Event, Integer> deleteBuilder = eventDao.deleteBuilder();
            where = deleteBuilder.where();
            where.and(
                    where.isNull("drive_id"),
                    where.eq("device", deviceId),
                    where.or(
                            where.eq("account", accountName),
                            where.isNull("account"))
            );

            // Unlike the update above, which requires the account to match, this delete also takes
            // rows with no account. Unsynced rows without an account are therefore dropped for
            // this device too.
            progress += deleteBuilder.delete();

            setProgress(progress);

            // Only devices other than this one are removed
            if (!DeviceInfo.getDeviceId().equals(deviceId)) {
                // The remote delete comes first. If it throws an IOException, the local Device row
                // is left in place and the catch shows an error toast instead.
                RemoteApi.forAccount(accountName)
                        .device(deviceId)
                        .delete();

                Device device = Device.findBySerial(deviceId);
                Device.delete(device);
            }

            updateProgress(progress);
        } catch (SQLException sqle) {
            Log.e(tag, sqle.getMessage(), sqle);
        } catch (IOException ioe) {
            EventManager.logError(tag, ioe);
            ToastUtils.showErrorToast(App.getContext(), ErrorMessages.getErrorMessage(ioe));
        } finally {
            // Runs however doWork ends, so a sync is requested and the provider notified even when
            // nothing changed or a query failed.
            DatabaseHelper.releaseHelper();

            SyncManager.requestSync(App.getContext(), true, false);
            EventProvider.notifyChange(App.getContext());
        }
    }
}
