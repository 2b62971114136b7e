package com.pelrezo.gotya.sync;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Property;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Drive calls of the sync adapter. Properties are private to the app; "root" and "appdata"
 * are Drive's aliases for the top of the user's Drive and the app data folder.
 */
public class DriveClient {

	public interface FileTransformer<T> {
		T transform(File file) throws IOException, SQLException;
	}

	private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
	private static final String VISIBILITY = "PRIVATE";

	private final Drive drive;

	public DriveClient(Drive drive) {
		this.drive = drive;
	}

	/**
	 * Up to max files matching query, following the result pages.
	 */
	public List<File> listFiles(String query, int max) throws IOException {
		List<File> files = new ArrayList<File>();
		Drive.Files.List request = drive.files().list().setQ(query)
				.setSpaces("drive,appDataFolder");
		do {
			request.setMaxResults(Math.min(max - files.size(), 1000));
			FileList page = request.execute();
			if (page.getItems() != null) {
				files.addAll(page.getItems());
			}
			request.setPageToken(page.getNextPageToken());
		} while (files.size() < max && request.getPageToken() != null
				&& request.getPageToken().length() > 0);

		return files;
	}

	/**
	 * Hands each of up to max files matching query to the transformer and returns what it gave.
	 */
	public <T> List<T> listFiles(String query, FileTransformer<T> transformer, int max)
			throws IOException, SQLException {
		List<T> results = new ArrayList<T>();
		for (File file : listFiles(query, max)) {
			results.add(transformer.transform(file));
		}
		return results;
	}

	/**
	 * The file with the given id, or null for a null id or a file that does not exist.
	 */
	public File getFile(String fileId) throws IOException {
		if (fileId == null) {
			return null;
		}
		try {
			return drive.files().get(fileId).execute();
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	public File createFolder(String parentId, String title) throws IOException {
		File folder = new File()
				.setTitle(title)
				.setMimeType(FOLDER_MIME_TYPE)
				.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
		return drive.files().insert(folder).execute();
	}

	public File createFile(String parentId, String title, String mimeType, byte[] content)
			throws IOException {
		File file = new File()
				.setTitle(title)
				.setMimeType(mimeType)
				.setParents(Collections.singletonList(new ParentReference().setId(parentId)));
		Drive.Files.Insert insert = drive.files().insert(file, new ByteArrayContent(mimeType, content));
		insert.getMediaHttpUploader().setDirectUploadEnabled(true);
		return insert.execute();
	}

	/**
	 * Replaces the content of file, keeping its mime type.
	 */
	public void updateContent(File file, byte[] content) throws IOException {
		Drive.Files.Update update = drive.files().update(file.getId(), null,
				new ByteArrayContent(file.getMimeType(), content));
		update.getMediaHttpUploader().setDirectUploadEnabled(true);
		update.execute();
	}

	public void renameFile(File file, String title) throws IOException {
		drive.files().patch(file.getId(), new File().setTitle(title)).execute();
	}

	public byte[] downloadContent(File file) throws IOException {
		HttpResponse response = drive.getRequestFactory()
				.buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.download(out);
			return out.toByteArray();
		} finally {
			response.disconnect();
		}
	}

	public void deleteFile(String fileId) throws IOException {
		drive.files().delete(fileId).execute();
	}

	public void deleteFileQuietly(String fileId) {
		try {
			deleteFile(fileId);
		} catch (IOException e) {
			// ignored
		}
	}

	/**
	 * The value of the file's property, or null when it is not set.
	 */
	public String getProperty(String fileId, String key) throws IOException {
		try {
			return drive.properties().get(fileId, key).setVisibility(VISIBILITY).execute().getValue();
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
				return null;
			}
			throw e;
		}
	}

	public void setProperty(String fileId, String key, String value) throws IOException {
		drive.properties().insert(fileId,
				new Property().setKey(key).setValue(value).setVisibility(VISIBILITY)).execute();
	}

	public long getLargestChangeId() throws IOException {
		return drive.changes().list().setMaxResults(1).execute().getLargestChangeId();
	}
}
