package com.pelrezo.gotya.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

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

    private final String tag = getClass().getSimpleName();
    private Task task;
    private int progressMax;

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
            progressMax = getProgressMax();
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
     * The largest progress value doWork reports, or -1 when it is not known; read once, when the
     * task is created.
     */
    public int getProgressMax() {
        return -1;
    }

    /**
     * Runs on the worker thread.
     */
    protected abstract void doWork();

    /**
     * Reports the running count from doWork; it is logged on the main thread.
     */
    protected void setProgress(int progress) {
        task.publish(progress);
    }

    /**
     * Sets the final count from doWork; it is logged when the task finishes.
     */
    protected void updateProgress(int progress) {
        task.result = progress;
    }

    protected void onTaskFinished() {
        Log.d(tag, "finished: " + describe(task.result));
    }

    protected void onTaskCancelled() {
        Log.d(tag, "cancelled at " + describe(task.result));
    }

    private String describe(int progress) {
        return progressMax >= 0 ? progress + "/" + progressMax : String.valueOf(progress);
    }

    private class Task extends AsyncTask<Void, Integer, Void> {
        private volatile int result = -1;

        void publish(int progress) {
            publishProgress(progress);
        }

        @Override
        protected Void doInBackground(Void... params) {
            doWork();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.v(tag, "progress: " + describe(values[0]));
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
