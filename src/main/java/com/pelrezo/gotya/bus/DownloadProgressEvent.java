package com.pelrezo.gotya.bus;

/**
 * Progress of an attachment download for one event: a percentage (negative while unknown,
 * 100 when complete) or the error that ended it.
 */
public class DownloadProgressEvent {
    public final int eventId;
    private final int progress;
    private final Throwable error;

    public DownloadProgressEvent(int eventId, int progress) {
        this.eventId = eventId;
        this.progress = progress;
        this.error = null;
    }

    public DownloadProgressEvent(int eventId, Throwable error) {
        this.eventId = eventId;
        this.progress = -1;
        this.error = error;
    }

    public boolean isFailed() {
        return error != null;
    }

    public Throwable getError() {
        return error;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isComplete() {
        return progress >= 100;
    }
}
