package com.pelrezo.gotya.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.concurrent.Executor;

/**
 * Headless fragment that runs doWork() once on a background task. The fragment is retained, so
 * the task outlives activity recreation; onTaskFinished and onTaskCancelled run on the main thread.
 * <p>
 * doWork runs on one shared worker thread that has a Looper, so work may show a toast; tasks of
 * several fragments run one after another.
 */
public abstract class BackgroundTaskFragment extends Fragment {
    private static Handler workHandler;

    private static final Executor WORKER = new Executor() {
        @Override
        public void execute(Runnable command) {
            getWorkHandler().post(command);
        }
    };

    private Task task;

    private static synchronized Handler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("BackgroundTaskFragment");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (task == null) {
            task = new Task();
            // Started after onCreate returns, so subclass fields set after super.onCreate are
            // in place before doWork runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    task.executeOnExecutor(WORKER);
                }
            });
        }
    }

    public AsyncTask.Status getTaskStatus() {
        return task != null ? task.getStatus() : AsyncTask.Status.PENDING;
    }

    /**
     * The largest progress value doWork reports, or -1 when it is not known.
     */
    public int getProgressMax() {
        return -1;
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract void doWork();

    /**
     * Reports the running count from doWork; nothing shows it.
     */
    protected void setProgress(int progress) {
    }

    /**
     * Sets the final count from doWork; nothing shows it.
     */
    protected void updateProgress(int progress) {
    }

    protected void onTaskFinished() {
    }

    protected void onTaskCancelled() {
    }

    private class Task extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            doWork();
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            onTaskFinished();
        }

        @Override
        protected void onCancelled(Void unused) {
            onTaskCancelled();
        }
    }
}
