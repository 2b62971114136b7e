/*
 * Synchronises locally stored events and devices with a Google Drive account through performSync.
 * Events flagged for sync are uploaded first. Unless only uploads are asked for, the run then
 * removes locally deleted events from Drive and pulls remote changes. Pulls use either a full
 * comparison or the Drive change feed read from a stored change id. Device records are pushed
 * after that, and old rows are purged last. Folder lookups are cached in instance fields between
 * calls, and every count goes into one SyncResult that is merged into the caller's when the run
 * ends.
 */
package com.pelrezo.gotya.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.pelrezo.gotya.ErrorReporter;
import com.pelrezo.gotya.bus.EventBus;
import com.pelrezo.gotya.bus.EventUpdate;
import com.pelrezo.gotya.notifications.NotificationFactory;
import com.pelrezo.gotya.preferences.AppPreferences;
import com.pelrezo.gotya.providers.DatabaseHelper;
import com.pelrezo.gotya.providers.Device;
import com.pelrezo.gotya.providers.Event;
import com.pelrezo.gotya.providers.EventDaoImpl;
import com.pelrezo.gotya.providers.EventManager;
import com.pelrezo.gotya.utils.DeviceInfo;
import com.pelrezo.gotyalite.R;

import org.apache.commons.lang3.time.DateFormatUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DriveSyncAdapter implements SyncPerformer {

	/**
	 * The account given at construction. Its name is used for the credential, for event ownership
	 * and as the suffix of every account-data key.
	 */
	private Account account;
	private AccountManager accountManager;
	private Context context;
	private EventDaoImpl eventDao;
	private Drive driveService;
	/**
	 * Set at the start of each performSync. AccountManager user data is read from and written to
	 * this account, so it must be set before setAccountData or getAccountData runs.
	 */
	private Account currentAccount;
	/**
	 * Maps the "kind" property of Drive folders to the folder. Null means not loaded yet, and
	 * getFolders, getRootFolder and getDeviceFolder all treat that as the trigger to call
	 * loadFolders.
	 */
	private Map<String, File> kindFolders;
	private File rootFolder;
	private File deviceFolder;
	private DriveClient driveClient;

	/**
	 * Builds an OAuth2 credential for the account name with two Drive scopes, and a Drive service
	 * at the root URL taken from preferences. DriveClient wraps the same service that pullChanges
	 * also calls directly.
	 */
	public DriveSyncAdapter(Context context, Account account) {
		this.account = account;
		this.context = context;

		this.accountManager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		
		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(context,
						Arrays.asList("https://www.googleapis.com/auth/drive.file",
								"https://www.googleapis.com/auth/drive.appdata"));
		credential.setSelectedAccountName(this.account.name);

		// Create the drive service
		this.driveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setRootUrl(AppPreferences.getDriveRootUrl()).build();

		this.driveClient = new DriveClient(driveService);				
	}

	/**
	 * Each exception type maps to a different SyncResult field. Deletions are pushed before the
	 * pull, so a change feed that later reports those deleted files finds no matching rows.
	 */
	@Override
	public void performSync(Account account, Bundle extras, String authority,
							ContentProviderClient provider, SyncResult syncResult) {
		
		// Counts are gathered in a local result and merged in the finally block, so partial counts
		// from a step that failed still reach the caller.
		SyncResult result = new SyncResult();

		currentAccount = account;
		// With no "upload" extra, the run defaults to the full sequence.
		boolean uploadOnly = extras.getBoolean("upload", false);
		// A default of 0 means the retry window has already passed, so no delay is ever requested.
		long retryUntil = extras.getLong("retry-until", 0L);
		
		try {
			eventDao = Event.getDao();			
						
			uploadEvents(result);

			if (!uploadOnly) {
				deleteRemovedEvents(result);
				
				syncFromDrive(result);

				syncDevices(result);				

				// Example: withRetryUntil(extras, now + 60000, 10) makes each run within that
				// minute whose download stats show no updates ask for delayUntil = 10. With no
				// "delay-between-retry" extra the value is 20.
				if (System.currentTimeMillis() < retryUntil) {
					if (!result.hasUpdates(result.downloadStats)) {
						result.delayUntil = extras.getInt("delay-between-retry", 20);
					}
				}
				
				// Runs after the downloads, and purgeOldEvents itself skips the work if a purge
				// already ran within the past day.
				purgeOldEvents(result);
			}

		} catch (UserRecoverableAuthIOException e) {
			EventManager.logError("Drive Sync", e);
			result.numIoExceptions++;
			// The exception's intent lets the user grant access. It is shown in a notification
			// together with the cause's message.
			showNotification(e.getCause().getMessage(), e.getIntent());
		} catch (HttpResponseException e) {
			EventManager.logError("Drive Sync", e);
			// warning only unless it's a 500 error
			if (e.getStatusCode() >= HttpStatusCodes.STATUS_CODE_SERVER_ERROR) {
				result.numIoExceptions++;
			}
		} catch(IOException e) {
			EventManager.logError("Drive Sync", e);					
			++result.numIoExceptions;
		} catch (SQLException e) {
			String message = "database error:" + e.getMessage();
			EventManager.logError("Drive Sync", message, e);
			// Database failures are flagged separately from the IO counter.
			result.databaseError = true;
		} catch (Exception e) {
			// Unexpected exceptions are also sent to the error reporter before being counted as IO
			// errors.
			ErrorReporter.getInstance().report(e);
			EventManager.logError("Drive Sync", e);
			result.numIoExceptions++;
		} finally {
			DatabaseHelper.releaseHelper();
			syncResult.add(result);
		}
	}

	private void showNotification(String message, Intent intent) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed notification id of 0 means a later permission notification replaces the earlier
		// one.
		nm.notify(0, NotificationFactory.buildPermissionNotification(account, message, intent));
	}
	
	private void saveChangeId(Long start) {
		// A null id is ignored, so this method never clears the stored preference.
		if (start != null) {
			AppPreferences.setLargestChangeId(start);
		}
	}

	private Long getChangeId() {
		return AppPreferences.getLargestChangeId();
	}

	private void setAccountData(String key, String data) {
		// Example: key "gdrive.last.purge" with account name "main" is stored as
		// "gdrive.last.purge.main".
		accountManager.setUserData(currentAccount, key + "."
				+ account.name, data);
	}

	private String getAccountData(String key) {
		return accountManager.getUserData(currentAccount, key
				+ "." + account.name);
	}

	/**
	 * Lists folders and sorts them by their "kind" property. A folder of kind "root" becomes
	 * rootFolder, any other kind is keyed in kindFolders, and a folder with no kind is deleted
	 * from Drive. Each folder costs one property request, and when two folders share a kind the
	 * later one listed wins. Both fields are reset first, so a reload drops folders that are no
	 * longer listed.
	 */
	private List<File> loadFolders() throws IOException, SQLException {
		List<File> folders = driveClient.listFiles(
			"mimeType = 'application/vnd.google-apps.folder'", 1000);

		this.kindFolders = new HashMap<String, File>();
		this.rootFolder = null;
		
		for (File file : folders) {
			String kind = driveClient.getProperty(file.getId(), "kind");
			if ("root".equals(kind)) {
				this.rootFolder = file;
			} else if (kind != null) {
				this.kindFolders.put(kind, file);
			} else {
				driveClient.deleteFileQuietly(file.getId());
			}
			
			// Trashed folders are still indexed; they only produce a warning.
			if (file.getLabels().getTrashed()) {
				String message = context.getString(R.string.log_warning_drive_folder_in_trash, file.getTitle());
				EventManager.logWarning("Drive Sync", message);	
			}
		}
		
		return folders;		
	}	
	
	private Map<String, File> getFolders(boolean force) throws IOException, SQLException {
		// force reloads from Drive; otherwise the folders are loaded only on first use.
		if (force || this.kindFolders == null) {
			loadFolders();
		}
		
		return this.kindFolders;
	}

	private Map<String, File> getCachedFolders() throws IOException, SQLException {
		return this.getFolders(false);
	}
	
	private File getRootFolder() throws IOException, SQLException {
		if (this.kindFolders == null) {
			loadFolders();
		}
		
		if (this.rootFolder != null) {
			return this.rootFolder;
		}
		
		// When no root folder was found, a new one is created and tagged as kind "root" so that
		// later loadFolders calls recognise it instead of creating another.
		this.rootFolder = driveClient.createFolder("root", "GotYa!");
		driveClient.setProperty(this.rootFolder.getId(), "kind", "root");
		return this.rootFolder;
	}

	/**
	 * Lookups go in order: the cached field, the folder id saved in account data, the folder whose
	 * kind equals this device's id, and finally, only when create is true, a new folder under the
	 * root folder titled with the device model. A folder found by any of the first three lookups
	 * returns before the save below.
	 */
	private File getDeviceFolder(boolean create) throws IOException, SQLException {

		if (this.deviceFolder != null) {
			return this.deviceFolder;
		}

		this.deviceFolder = driveClient.getFile(this.getAccountData("gdrive.folder.device"));
		if (this.deviceFolder != null) {
			return this.deviceFolder;
		}

		String deviceId = DeviceInfo.getDeviceId();
		// getCachedFolders loads kindFolders here if needed, so kindFolders is non-null by the
		// time the put below runs.
		this.deviceFolder = this.getCachedFolders().get(deviceId);
		if (this.deviceFolder != null) {
			return this.deviceFolder;
		}
		
		if (create) {
		
			File rootFolder = this.getRootFolder();		
			this.deviceFolder = driveClient.createFolder(rootFolder.getId(), 
				DeviceInfo.getDeviceModel());		
			driveClient.setProperty(this.deviceFolder.getId(), "kind", DeviceInfo.getDeviceId());
			// Registering the new folder lets later cached lookups in this instance find it
			// without a reload.
			this.kindFolders.put(deviceId, this.deviceFolder);
			
		}	
		
		// save it
		this.setAccountData("gdrive.folder.device", this.deviceFolder.getId());
		
		return this.deviceFolder;		
	}		

	/**
	 * Every event from this device gets the same title, the device id plus ".json". The files are
	 * told apart only by their Drive id, which uploadEvents records on the event.
	 */
	private File createEventFile(Event event)
			throws IOException {		
		
		// write to appdata folder directly
		return driveClient.createFile(
			"appdata", 
			DeviceInfo.getDeviceId() + ".json", 
			"application/vnd.gotya.event", 
			event.toBytes(false));		
	}
	
	private File uploadAttachment(Event event)
			throws IOException, SQLException {

		// Returns null when there is nothing to upload; otherwise the device folder is created on
		// demand.
		if (event.getAttachment() == null) {
			return null;
		}

		File deviceFolder = this.getDeviceFolder(true);
			
		// set folder in the path
		return driveClient.createFile(
			deviceFolder.getId(),
			event.getAttachmentName(), 
			event.getAttachmentMimeType(), 
			event.getAttachment());		
	}
	
	/*
	 * @param device
	 * @return drive file
	 * @throws IOException
	 */
	private File createDeviceFile(Device device) throws IOException {
		
		if (device == null) {
			return null;
		}
		
		// The title is the serial plus ".dev", which is exactly the title syncDevices searches
		// for.
		return driveClient.createFile(
			"appdata", 
			device.getSerial() + ".dev", 
			"application/vnd.gotya.device", 
			device.toJson());		
	}	

	/*
	 * @return Map of serial to device
	 * @throws IOException
	 * @throws SQLException
	 */
	private Map<String, Device> loadDriveDevices() throws IOException, SQLException {
		// The transformer fills this map as a side effect and returns null. A later file with the
		// same serial overwrites an earlier one, and content that parses to null is skipped.
		final Map<String, Device> devices = new HashMap<String, Device>();
				
		driveClient.listFiles(
			"mimeType = 'application/vnd.gotya.device'", 
			new DriveClient.FileTransformer<File>() {
				/*
				 * add device to hashmap
				 */
				@Override
				public File transform(File file) throws IOException {

					Device device = Device.fromJson(driveClient.downloadContent(file));
					if (device != null) {
						devices.put(device.getSerial(), device);
					}
					
					return null;
				}
			}, 
			1000
		);
				
		return devices;
	}
	
	/* 
	 * @param file
	 * @return event
	 * @throws IOException
	 * @throws SQLException
	 */ 
	private Event importEvent(File file) throws IOException, SQLException {
			
		// When parsing yields null, no row is written and null is returned. Otherwise the stored
		// account name and Drive id let later full syncs match the event by drive_id.
		Event event = Event.fromBytes(driveClient.downloadContent(file));
		if (event != null) {
			event.setAccount(account.name);
			event.setDriveId(file.getId());
			eventDao.create(event);
		}
		
		return event;
	}

	/*
	 * @return Map of serial to Device
	 * @throws SQLException
	 */
	private Map<String, Device> getLocalDevices() throws SQLException {
		
		// get all devices
		Map<String, Device> localDevices = new HashMap<String, Device>();
		try {
			// Keyed by serial; if two rows share a serial, the last one read is kept.
			for (Device d : Device.getDao().queryForAll()) {
				localDevices.put(d.getSerial(), d);
			}
		} finally {
			DatabaseHelper.releaseHelper();
		}
		
		return localDevices;
	}
	
	/* 
	 * @param serial
	 * @param name
	 * @return device
	 * @throws SQLException
	 */
	private Device saveDevice(String serial, String name) throws SQLException {
		// A null timestamp leaves the device's updated field untouched.
		return upsertDevice(serial, name, null);
	}

	/*
	 * @param serial
	 * @param name
	 * @param timestamp
	 * @return device
	 * @throws SQLException
	 */
	private Device upsertDevice(String serial, String name, Date timestamp) throws SQLException {
		try {
			Dao<Device, Integer> dao = Device.getDao();
			Device d = dao.queryBuilder().where().eq("serial", serial).queryForFirst();
			if (d != null) {
				// An existing device changes only when a non-null name differs from its current
				// name, and the timestamp is applied only together with such a rename. Example:
				// ("X", null, t) on an existing row changes nothing.
				if (name != null && !TextUtils.equals(name, d.getName())) {
					d.setName(name);
					if (timestamp != null) {
						d.setUpdated(timestamp);
					}
					dao.update(d);
				}
			} else {
				// A missing device is created even when name is null.
				d = new Device(serial, name);
				d.setName(name);
				if (timestamp != null) {
					d.setUpdated(timestamp);
				}
				dao.create(d);
			}
			
			return d;
		}
		finally {
			DatabaseHelper.releaseHelper();
		}
	}

	/* 
	 * @param device
	 * @return merged device
	 * @throws SQLException
	 */ 
	private Device mergeDevice(Device device) throws SQLException {
		// updated field is used for timestamp info
		
		try {
			Dao<Device, Integer> dao = Device.getDao();
			
			Device d = dao.queryBuilder().where().eq("serial", device.getSerial()).queryForFirst();
			if (d != null) {
				// The remote data wins only when the local updated time is strictly earlier; on
				// equal times the local row is kept unchanged.
				if (d.getUpdated().before(device.getUpdated())) {
					dao.update(d.mergeFrom(device).markSynced());
				}
			} else {
				// A device new to this database is built from the remote serial and name only.
				d = new Device(device.getSerial(), device.getName());
				dao.create(d);
			}
			
			return d;
		}
		finally {
			DatabaseHelper.releaseHelper();
		}

	}	
	
	private Event importChange(SyncResult result, Change change) throws IOException,
			SQLException {
		// Only _id and device are selected: the delete below needs the id, pullChanges the device.
		Event event = eventDao.queryBuilder().selectColumns("_id", "device").where()
				.eq("drive_id", change.getFileId()).queryForFirst();

		// A deleted change returns null, so callers skip device handling for it.
		if (change.getDeleted()) {
			// remove event if it exists in database
			if (event != null) {
				eventDao.delete(event);
				result.downloadStats.numDeletes++;
			} else {
				result.downloadStats.numSkippedEntries++;
			}
			
			return null;

		} else {
			// create new event only if we don't have an event yet
			if (event == null) {
				event = importEvent(change.getFile());
				if (event != null) {
					EventBus.getInstance().post(new EventUpdate(event));
					result.downloadStats.numInserts++;
				}
			}
			
			return event;
		}
	}	
	
	/*
	 * @param result
	 * @param change
	 * @return device
	 * @throws IOException
	 * @throws SQLException
	 */
	private Device importDeviceChange(SyncResult result, Change change) throws IOException,
			SQLException {
		if (change.getDeleted()) {
			// deleted devices are ignored
			return null;
			
		} else {
			// merge
			Device device = Device.fromJson(driveClient.downloadContent(change.getFile()));
			if (device != null) {
				// merge to local database if necessary
				device = mergeDevice(device);
				
				// Counted as an update whether or not mergeDevice actually changed the row.
				result.downloadStats.numUpdates++;
			} else {
				result.downloadStats.numSkippedEntries++;
			}
						
			return device;
		}
	}	

	/**
	 * Selects this device's events that are newer than the cutoff, still flagged forcesync, and
	 * belong to this account or to none. For each event: upload the attachment once, replace the
	 * JSON file, then clear the flag so the next run skips the event.
	 */
	private void uploadEvents(SyncResult result) throws IOException, SQLException {		
		
		CloseableIterator<Event> iterator = null;										
		try {
			
			Where<Event, Integer> where = eventDao.queryBuilder().where();
			
			PreparedQuery<Event> preparedQuery = where.and(
					where.eq("device", DeviceInfo.getDeviceId()),
					where.and(
						// only events newer than the sync cutoff
						where.ge("date_added", getSyncCutoff()),
						where.eq("forcesync", true),
						where.or(
						   where.isNull("account"),
						   where.eq("account", account.name)
						)
					)
				).prepare();
			
			iterator = eventDao.iterator(preparedQuery);
			
			while (iterator.hasNext()) {
				++result.uploadStats.numEntries;
				Event event = iterator.next();
								
				// upload attachment
				if (event.getDriveAttachment() == null && event.getAttachment() != null) {
					File attachment = uploadAttachment(event);
					event.setAccount(account.name);
					event.setDriveAttachment(attachment.getId());
					// Saving the attachment id before the JSON upload means a failure after this
					// point does not upload the attachment again on retry.
					eventDao.update(event);
				}

				// delete old file
				if (event.getDriveId() != null) {
					// Deleting before creating leaves one JSON file per event on Drive.
					driveClient.deleteFile(event.getDriveId());
				}
				
				// create json file
				File file = createEventFile(event); 
				event.setAccount(account.name);
				event.setDriveId(file.getId());
				event.clearForceSync();
				eventDao.update(event);
									
				++result.uploadStats.numInserts;
			}
		} finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}
	}
	
	/**
	 * Pushes every device marked sync_needed. It creates or updates the matching ".dev" file,
	 * clears the flag, and renames the device's folder when its title differs from the device
	 * name.
	 */
	void syncDevices(SyncResult result) throws IOException, SQLException {
		// upload local devices that require sync
		// update drive file if it exists
		CloseableIterator<Device> iterator = null;
		
		try {
			Dao<Device, Integer> dao = Device.getDao();
			
			// query device that requires sync
			iterator = dao.queryBuilder().where().eq("sync_needed", true).iterator();

			Map<String, File> kindFolders = null;
			while (iterator.hasNext()) {
				Device d = iterator.next();				
				++result.uploadStats.numEntries;				
				
				// escape the serial for the drive query
				List<File> files = driveClient.listFiles(
						"title = '" + String.valueOf(d.getSerial()).replace("\\", "\\\\").replace("'", "\\'")
						+ ".dev'", 1000);
				// When several files match, only the first one is updated.
				if (files.size() == 0) {
					createDeviceFile(d);									
					++result.uploadStats.numInserts;
				} else {
					driveClient.updateContent(files.get(0), d.toJson());										
					++result.uploadStats.numUpdates;
				}
				
				// mark as synced in local db
				d.markSynced();
				dao.update(d);
											
				// look for folder by ID
				if (kindFolders == null) {
					// force refresh
					kindFolders = this.getFolders(true);
				}
				File folder = kindFolders.get(d.getSerial());
				if (folder != null && !TextUtils.equals(folder.getTitle(), d.getName())) {
					driveClient.renameFile(folder, d.getName());					
					++result.uploadStats.numUpdates;
				}
			}
			
		} finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
			DatabaseHelper.releaseHelper();
		}		
	}

	/**
	 * Handles rows flagged deleted that belong to this account or to no account. The Drive JSON
	 * file is removed with deleteFile, the attachment is removed quietly, and only then is the row
	 * deleted. If deleteFile throws, the loop stops before the row is deleted, and the row is seen
	 * again on the next run.
	 */
	void deleteRemovedEvents(SyncResult result) throws IOException, SQLException {
		CloseableIterator<Event> iterator = null;
		
		try {
			Where<Event, Integer> where = eventDao
				.queryBuilder()
				.selectColumns("drive_id", "drive_attachment", "account")
				.where();
			
			iterator = where.and(
					where.eq("deleted", true),
					where.or(
						where.eq("account", account.name),
						where.isNull("account")
					)
				).iterator();
			
			while (iterator.hasNext()) {
				++result.uploadStats.numEntries;
				Event event = iterator.next();
				
				// only if synced before
				if (event.getDriveId() != null) {
					driveClient.deleteFile(event.getDriveId());
				}
				if (event.getDriveAttachment() != null) {
					driveClient.deleteFileQuietly(event.getDriveAttachment());
				}
				
				eventDao.delete(event);
				++result.uploadStats.numDeletes;				
			}
		} finally {
			if (iterator != null) {
				iterator.closeQuietly();
			}
		}					
	}
	
	private void syncFromDrive(SyncResult result) throws IOException, SQLException {				
		Long startChangeId = getChangeId();		
		// With no stored change id (first run, or preference cleared) everything is compared in a
		// full sync. The id is an app preference, cleared when another account is chosen.
		if (startChangeId == null) {
			// The next run starts after the largest change known before the listing, so changes
			// made during it are pulled then; largest 120 stores 121.
			startChangeId = driveClient.getLargestChangeId() + 1;
			// full sync
			fullSync(result);
			saveChangeId(startChangeId);
		} else {			
			// A stored id means only the changes after it are read.
			pullChanges(result, startChangeId);
		}
	}

	/**
	 * Reads the change feed page by page. Deletions, changes with no file, and event files go
	 * through importChange; device files go through importDeviceChange; folders with a non-root
	 * kind are treated as device folders whose title is the device name. The devices map starts
	 * from local rows and grows, so each unknown serial creates only one device row.
	 */
	private void pullChanges(SyncResult result, Long startChangeId)
			throws IOException, SQLException {
		Map<String, Device> devices = getLocalDevices();
		Drive.Changes.List request = driveService.changes().list().setStartChangeId(startChangeId);

		do {
			ChangeList changes = request.execute();
			long pageEnd = startChangeId;

			for (Change change : changes.getItems()) {								
				// One past the largest id seen on this page, never below the start. Example: start
				// 50 with ids 51 to 60 gives 61.
				pageEnd = Math.max(pageEnd, change.getId() + 1);
				
				// A change without a file counts as a deletion, and the MIME type is read only
				// when a file is present.
				boolean isDelete = (change.getFile() == null || change.getDeleted());
				String mimeType = isDelete ? null : change.getFile().getMimeType();
					
				if (isDelete || "application/vnd.gotya.event".equals(mimeType)) {
					Event e = importChange(result, change);
					if (e != null && !devices.containsKey(e.getDeviceSerial())) {
						// new device!
						devices.put(e.getDeviceSerial(), saveDevice(e.getDeviceSerial(), null));
						// The device row created for an unknown serial counts as an extra insert.
						result.downloadStats.numInserts++;
					}
					
				} else if ("application/vnd.gotya.device".equals(mimeType)) {
					Device d = importDeviceChange(result, change);
					// add to master list
					if (d != null) {
						devices.put(d.getSerial(), d);
					}
					
				} else if ("application/vnd.google-apps.folder".equals(mimeType)) {	
					
					File f = change.getFile();
					String kind = driveClient.getProperty(f.getId(), "kind");					
					if (kind != null && !"root".equals(kind)) {
						// look for device by id
						Device d = Device.findBySerial(kind);
						Date changeDate = new Date(change.getModificationDate().getValue());
						
						// A folder changed after the device's updated time renames it. Stamping
						// updated with the change date makes older folder changes seen later lose
						// the comparison.
						if (d == null || d.getUpdated().before(changeDate)) {
							// add device if needed
							// update name						
							upsertDevice(kind, f.getTitle(), changeDate);
						}						
					}
				}
			}

			// The loop ends when the next token is null or empty.
			request.setPageToken(changes.getNextPageToken());
			// Saved after every page, so an interrupted pull resumes after the last finished page;
			// Drive's largest change id only after the last page.
			saveChangeId(TextUtils.isEmpty(request.getPageToken()) ? changes.getLargestChangeId() + 1 : pageEnd);

		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
	}

	/**
	 * Makes sure this device exists on Drive and locally, then compares this account's local
	 * events with Drive event files modified since the cutoff. Unknown files are imported; matched
	 * ids are removed from localEvents, so whatever remains was not listed and is deleted locally.
	 * This includes events whose Drive file was not modified since the cutoff. Local devices
	 * missing from Drive, other than this one, are removed.
	 */
	private void fullSync(final SyncResult result) throws IOException, SQLException {
		final Map<String, Event> localEvents = new HashMap<String, Event>();

		final Map<String, Device> localDevices = getLocalDevices();
		
		// retrieve remote devices
		final Map<String, Device> driveDevices = loadDriveDevices();		
		
		String currentSerial = DeviceInfo.getDeviceId();	
		// When Drive lacks this device, the local row is used, or created with the device model as
		// its name, and then uploaded.
		if (!driveDevices.containsKey(currentSerial)) {
		    // device info might have been uploaded before
			Device d = localDevices.get(currentSerial);
			if (d == null) {
				d = saveDevice(currentSerial, DeviceInfo.getDeviceModel());
			}
				
			driveDevices.put(d.getSerial(), d);
			
			// upload device file
            createDeviceFile(d);									
			++result.uploadStats.numInserts;			
        } else {
        	// add to local db - grab name
        	Device d = driveDevices.get(currentSerial);
        	// Otherwise the name stored on Drive is copied into the local row.
        	saveDevice(currentSerial, d.getName());
        	++result.downloadStats.numUpdates;
        }

		// read events
		for (Event e : eventDao.queryBuilder().selectColumns("drive_id").where()
				.isNotNull("drive_id").and().eq("account", account.name).query()) {			
			// Only drive_id is loaded, since it is the key for matching listed files.
			localEvents.put(e.getDriveId(), e);
		}

		// compare
		driveClient.listFiles(
				buildEventQuery(), 
				new DriveClient.FileTransformer<File>() {
					@Override
					public File transform(File file) throws IOException, SQLException {
						++result.downloadStats.numEntries;
						
						String id = file.getId();
						if (!localEvents.containsKey(id)) {
							Event e = importEvent(file);							
							if (e != null) {
								EventBus.getInstance().post(new EventUpdate(e));							
								
								// import missing device
								if (!localDevices.containsKey(e.getDeviceSerial())) {
									// restore device name if possible
									Device d = driveDevices.get(e.getDeviceSerial());
									if (d != null) {
										d = mergeDevice(d);
									} else {
										d = saveDevice(e.getDeviceSerial(), null);
									}
									localDevices.put(e.getDeviceSerial(), d);
								}								
							
								++result.downloadStats.numInserts;
							} else {
								++result.downloadStats.numSkippedEntries;
							}							
						} else {
							localEvents.remove(id);
						}
					
						return null;
					}
		    	}, 
		    	1000
		    );
				
		// remove from database
		Iterator<Event> eventIt = localEvents.values().iterator();
		while (eventIt.hasNext()) {
			Event e = eventIt.next();
			eventDao.delete(e);
			result.downloadStats.numDeletes++;
		}

		// remove devices, excluding current device
		Iterator<Device> deviceIt = localDevices.values().iterator();
		while (deviceIt.hasNext()) {
			Device d = deviceIt.next();
			// This device is kept even if it is missing from the Drive listing.
			if (!currentSerial.equals(d.getSerial()) && !driveDevices.containsKey(d.getSerial())) {
				Device.delete(d);
				result.downloadStats.numDeletes++;
			}
		}

	}
	
	private void purgeOldEvents(SyncResult result) throws SQLException {
		try {
			// A missing or non-numeric value makes Long.valueOf throw NumberFormatException, so
			// the purge runs.
			Long lastPurge = Long.valueOf(this.getAccountData("gdrive.last.purge"));
			long now = System.currentTimeMillis();
			long elapsedTime = now - lastPurge;										
			// Example: a purge 10 hours ago returns here. A negative elapsed time, from a clock
			// that moved back, falls through and purges.
			if (elapsedTime > 0 && elapsedTime < DateUtils.DAY_IN_MILLIS) {
				return;
			}
		} catch(NumberFormatException e) {
			// no previous purge recorded
		}
		
		DeleteBuilder<Event, Integer> builder = eventDao.deleteBuilder();
		// Keeps the newest 1000 rows of the events table by date_added, whatever their account.
		builder.where().raw("_id NOT IN (SELECT _id from events ORDER BY date_added DESC LIMIT 1000)");
		
		// The timestamp is saved before the delete, so a failing delete is not retried until a day
		// has passed.
		this.setAccountData("gdrive.last.purge", String.valueOf(System.currentTimeMillis()));
		int count = builder.delete();
		result.downloadStats.numDeletes += count;				
	}

	private Date getSyncCutoff() {
		// Example: 30 days gives now minus 2,592,000,000 ms; the product is computed in long.
		return new Date(System.currentTimeMillis() - AppPreferences.getDriveMaxDays() * DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * The cutoff is formatted in UTC, as Drive reads a date with no offset in the string.
	 */
	private String buildEventQuery() {
		// The formatted cutoff carries no fraction of a second and no zone suffix.
		return "mimeType = 'application/vnd.gotya.event' and modifiedDate >= '" +
				DateFormatUtils.formatUTC(this.getSyncCutoff(), "yyyy-MM-dd'T'HH:mm:ss") + "'";
	}

	/**
	 * retryUntil is an absolute System.currentTimeMillis() value; delaySeconds is read back as
	 * delayUntil while that time has not passed.
	 */
	public static Bundle withRetryUntil(Bundle extras, long retryUntil, int delaySeconds) {
		// These are the two keys performSync reads; the same bundle is returned so calls can be
		// chained.
		extras.putLong("retry-until", retryUntil);
		extras.putInt("delay-between-retry", delaySeconds);
		return extras;
	}
}
