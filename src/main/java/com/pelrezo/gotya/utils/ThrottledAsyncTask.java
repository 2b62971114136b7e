/*
 * AsyncTask whose progress updates are dropped when they arrive sooner than a minimum interval
 * after the last published one.
 */
package com.pelrezo.gotya.utils;

import android.os.AsyncTask;
import android.os.SystemClock;

public abstract class ThrottledAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private long lastPublishTime;
    private long minIntervalMillis;


    public ThrottledAsyncTask(long minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }


    protected long throttledPublishProgress(Progress... progress) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The gap is returned either way; e.g. with interval 500, calls at 1000, 1300 and 1600
        // publish, skip returning 300, and publish.
        long deltaMillis = elapsedRealtime - lastPublishTime;
        if (deltaMillis >= minIntervalMillis) {
            lastPublishTime = elapsedRealtime;
            publishProgress(progress);
        }
        return deltaMillis;
    }

}
