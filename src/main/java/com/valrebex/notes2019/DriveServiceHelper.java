/*
 * Wraps a Drive v3 client so that each operation runs as a Task on one shared single-thread
 * executor, never on the caller's thread. Results and exceptions reach the caller through the
 * Task's listeners. Most calls work in the hidden appDataFolder space: queryFiles2 looks up a
 * folder there by name, createFolder makes one, create_backup and create_backup_media upload a
 * local file into a folder, queryFiles3 lists a folder's files, recover downloads a file over a
 * local path, and deleteFile removes one by id.
 */
package com.valrebex.notes2019;

import android.support.v4.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the app's Drive v3 calls on a single background thread, each as a Task. The system
 * property drive.root.url, when set, points the client at another Drive server.
 */
public class DriveServiceHelper {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * With one worker thread, the calls queued by this helper run one at a time in submission
     * order, so a slow upload delays every call queued after it.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        String rootUrl = System.getProperty("drive.root.url");
        // When drive.root.url is unset, the given client is used as it is. Otherwise a new client
        // is built from the same transport, JSON factory, request initializer and application
        // name, with only the root URL replaced.
        mDriveService = rootUrl == null ? driveService : new Drive.Builder(driveService.getRequestFactory().getTransport(),
                driveService.getJsonFactory(), driveService.getRequestFactory().getInitializer())
                .setRootUrl(rootUrl).setApplicationName(driveService.getApplicationName()).build();
    }

    public Task<FileList> queryFiles() {
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("drive").execute());
    }

    public Task<String> createFile() {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File().setParents(Collections.singletonList("root"))
                    .setMimeType("text/plain").setName("Untitled file");
            return mDriveService.files().create(metadata).execute().getId();
        });
    }

    public Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            // This takes two requests: the first fetches the metadata to get the name, and the
            // second downloads the content into memory, which is then decoded as UTF-8.
            String name = mDriveService.files().get(fileId).execute().getName();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            return Pair.create(name, out.toString("UTF-8"));
        });
    }

    public Task<FileList> queryFiles2(String name) {
        // The query matches the exact name, the folder MIME type and files that are not trashed.
        // The field mask limits each returned File to id and name, so its other getters return
        // null.
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("appDataFolder")
                .setQ("name = '" + name + "' and mimeType = '" + FOLDER + "' and trashed = false")
                .setFields("files(id, name)").execute());
    }

    public Task<String> createFolder(String name) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File().setParents(Collections.singletonList("appDataFolder"))
                    .setMimeType(FOLDER).setName(name);
            // The "id" field mask trims the response to the only value this method returns.
            return mDriveService.files().create(metadata).setFields("id").execute().getId();
        });
    }

    public Task<FileList> queryFiles3(String folderId) {
        return Tasks.call(mExecutor, () -> mDriveService.files().list().setSpaces("appDataFolder")
                .setQ("'" + folderId + "' in parents and trashed = false")
                .setFields("files(id, name, createdTime, size)").execute());
    }

    public Task<String> create_backup(String folderId, String dbPath) {
        // Uploads the database file under the fixed name diary.db. Drive create always adds a new
        // file, so repeated backups into one folder leave several files with that name.
        return create_backup_media(folderId, dbPath, "application/x-sqlite3", "diary.db");
    }

    public Task<String> create_backup_media(String folderId, String path, String mimeType, String name) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File().setParents(Collections.singletonList(folderId)).setName(name);
            FileContent content = new FileContent(mimeType, new java.io.File(path));
            return mDriveService.files().create(metadata, content).setFields("id").execute().getId();
        });
    }

    public Task<Void> recover(String fileId, String path) {
        return Tasks.call(mExecutor, () -> {
            // try-with-resources closes the local stream even when the download throws. Opening it
            // replaces whatever was at path before any bytes arrive.
            try (OutputStream out = new FileOutputStream(path)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            return null;
        });
    }

    public Task<Void> deleteFile(String fileId) {
        // The Task's value is the Void result of delete, which is null when the delete succeeds.
        return Tasks.call(mExecutor, () -> mDriveService.files().delete(fileId).execute());
    }
}
