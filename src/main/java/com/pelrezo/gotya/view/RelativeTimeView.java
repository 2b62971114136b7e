/*
 * Shows the time elapsed since a set date as capitalized relative text and keeps it current with a
 * self-rescheduling handler. setDate stores milliseconds and starts the updater; detaching stops
 * it, and reattaching restarts it while a date is set. Any outside setText clears the date and
 * stops updating, while the handler writes through setTextInternal so that its own text keeps the
 * date. The handler moves from a start message into a refreshing state, then reschedules refresh
 * messages at one interval or 30 seconds.
 */
package com.pelrezo.gotya.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import com.pelrezo.gotya.App;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.holoeverywhere.widget.TextView;

public class RelativeTimeView extends TextView {

    /**
     * Milliseconds since the epoch; 0 means no date, and refreshing and reattaching skip it.
     */
    private long date;

    private UpdateHandler updater;

    public RelativeTimeView(Context context) {
        super(context);
        // Each constructor builds the updater with a one-minute interval.
        updater = new UpdateHandler(this,
                DateUtils.MINUTE_IN_MILLIS);
    }

    public RelativeTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        updater = new UpdateHandler(this,
                DateUtils.MINUTE_IN_MILLIS);
    }

    public RelativeTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updater = new UpdateHandler(this,
                DateUtils.MINUTE_IN_MILLIS);
    }

    public void setDate(long time) {
        date = time;
        if (updater != null) {
            updater.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshing stopped at detach starts again for a date still set.
        if (updater != null && date != 0) {
            updater.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (updater != null) {
            updater.stop();
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        date = 0;
        // TextView's constructor calls setText before updater is assigned, so it can still be null
        // here.
        if (updater != null) {
            updater.stop();
        }
        super.setText(text, type);
    }

    public void setDate(Date date) {
        // date must not be null.
        setDate(date.getTime());
    }

    /**
     * Calls the superclass directly to bypass the override, which would clear the date and stop
     * the updater.
     */
    private void setTextInternal(CharSequence text) {
        super.setText(text, BufferType.NORMAL);
    }

    public long getRelativeTime() {
        // Absolute distance from now, so a future date also gives a positive span; with no date
        // set it is the time since the epoch.
        return elapsedSince(date);
    }

    private static long elapsedSince(long d) {
        return Math.abs(System.currentTimeMillis() - d);
    }

    public static String formatRelativeTime(long time) {
        long now = System.currentTimeMillis();
        long elapsedTime = elapsedSince(time);

        String timeSpanStr;

        // Times earlier today use minute granularity even when hours old; other times within a
        // week either way use days, and anything older falls to a date-based string built with the
        // application context from App.
        if (DateUtils.isToday(time)) {
            timeSpanStr = DateUtils.getRelativeTimeSpanString(time, now,
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } else if (elapsedTime < DateUtils.WEEK_IN_MILLIS) {
            timeSpanStr = DateUtils.getRelativeTimeSpanString(time, now,
                            DateUtils.DAY_IN_MILLIS, 0).toString();
        } else {
            timeSpanStr = DateUtils.getRelativeTimeSpanString(App.getContext(),
                            time).toString();
        }
        return timeSpanStr;
    }

    private static final class UpdateHandler extends Handler {

        private static final int MSG_UPDATE_TIMER = 1;
        private static final int MSG_REFRESH_TIME = 2;

        /**
         * refresh works only in STATE_REFRESHING, which is reached only when the start message
         * arrives, so refresh messages handled after stop do nothing.
         */
        private static final byte STATE_STOPPED = 0;
        private static final byte STATE_UPDATING = 1;
        private static final byte STATE_REFRESHING = 2;

        private long interval;
        private byte state = STATE_STOPPED;
        private WeakReference<RelativeTimeView> viewRef;

        UpdateHandler(RelativeTimeView parent, long interval) {
            viewRef = new WeakReference<RelativeTimeView>(parent);
            this.interval = interval;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TIMER:
                    state = STATE_REFRESHING;
                    refresh();
                    break;
                case MSG_REFRESH_TIME:
                    refresh();
                    break;
            }
        }

        void refresh() {
            if (state == STATE_REFRESHING) {
                // Dropping the pending refresh keeps only one queued, e.g. when start is called
                // again while a refresh is waiting.
                removeMessages(MSG_REFRESH_TIME);
                RelativeTimeView v = viewRef.get();
                if (v != null && v.date != 0) {
                    String timeSpanStr = capitalize(formatRelativeTime(v.date));

                    // Skips setting text and redrawing when the shown string is unchanged.
                    if (!timeSpanStr.equals(v.getText())) {
                        v.setTextInternal(timeSpanStr);
                        v.invalidate(); // force text redraw
                    }
                    sendEmptyMessageDelayed(MSG_REFRESH_TIME,
                            nextDelay(v.getRelativeTime()));
                }
            }
        }

        /**
         * With the one-minute interval used here, the second condition always holds, so a span
         * under a minute waits 60 s and a longer one waits 30 s, e.g. 20 s old gives 60000 and 5
         * min old gives 30000.
         */
        private long nextDelay(long timeSpan) {
            long delay;
            if (timeSpan >= interval &&
                    (interval >= DateUtils.MINUTE_IN_MILLIS ||
                    timeSpan >= DateUtils.MINUTE_IN_MILLIS)) {
                delay = 30000;
            } else {
                delay = interval;
            }
            return delay;
        }

        void stop() {
            state = STATE_STOPPED;
            removeMessages(MSG_UPDATE_TIMER);
            removeMessages(MSG_REFRESH_TIME);
        }

        void start() {
            // Starts only while the view is still reachable.
            TextView v = viewRef.get();
            if (v != null) {
                state = STATE_UPDATING;
                sendEmptyMessage(MSG_UPDATE_TIMER);
            }
        }

        @SuppressLint("DefaultLocale")
        private String capitalize(String s) {
            if (TextUtils.isEmpty(s)) {
                return s;
            }
            String first = s.substring(0, 1);
            String rest = s.substring(1);
            return first.toUpperCase() + rest;
        }
    }
}
