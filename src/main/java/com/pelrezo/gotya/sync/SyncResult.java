package com.pelrezo.gotya.sync;

import android.content.SyncStats;

/**
 * Counts and flags of a sync run, in the fields of android.content.SyncResult.
 */
public class SyncResult {

	public long numIoExceptions;
	public boolean databaseError;
	/** Seconds to wait before the next run; 0 for none. */
	public long delayUntil;
	public final SyncStats downloadStats = new SyncStats();
	public final SyncStats uploadStats = new SyncStats();

	/**
	 * True when the stats record an insert, update or delete.
	 */
	public boolean hasUpdates(SyncStats stats) {
		return stats.numInserts + stats.numUpdates + stats.numDeletes > 0;
	}

	/**
	 * Adds the counts and flags of other to this result; the later delayUntil wins.
	 */
	public void add(SyncResult other) {
		numIoExceptions += other.numIoExceptions;
		databaseError |= other.databaseError;
		delayUntil = Math.max(delayUntil, other.delayUntil);
		add(downloadStats, other.downloadStats);
		add(uploadStats, other.uploadStats);
	}

	private static void add(SyncStats to, SyncStats from) {
		to.numInserts += from.numInserts;
		to.numUpdates += from.numUpdates;
		to.numDeletes += from.numDeletes;
		to.numEntries += from.numEntries;
		to.numSkippedEntries += from.numSkippedEntries;
	}
}
