/*
 * Runs MainActivity's backup and restore buttons under Robolectric against a local DriveStubServer
 * whose URL is passed to the app through the drive.root.url system property. setUp writes a photo
 * file, seeds LOG and MEDIA rows, and opens the more tab. Each test clicks a button, answers the
 * sign-in with signIn, then polls with waitFor, which idles the main looper between checks so
 * posted callbacks run. folder lists a Drive folder whose ID is kept in the default preferences,
 * through the activity's own mDriveServiceHelper. Two tests stop the server at different points
 * and check that the wait dialog pd is dismissed.
 */
package com.valrebex.notes2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.drive.DriveStubServer;
import stubs.gms.SignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * Five bytes written as the u1 photo; tests compare the uploaded size (5) and the restored
     * file contents against them.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4, 5};
    private DriveStubServer server;
    private MainActivity main;
    private java.io.File photo;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        server = DriveStubServer.start(0);
        // Set before the activity is built and cleared in tearDown, so each test gets its own
        // server's URL.
        System.setProperty("drive.root.url", server.url());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Named after the UNIC value u1 plus .jpg, in the app's files directory.
        photo = new java.io.File(main.getFilesDir(), "u1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PHOTO);
        }
        // A LOG row titled kept, which the restore test expects to come back from the first
        // backup.
        SQLiteDatabase db = new DB(main).getWritableDatabase();
        ContentValues log = new ContentValues();
        log.put("VID", 2);
        log.put("TITLE", "kept");
        db.insert("LOG", null, log);
        // Two MEDIA rows with VID 1, but only u1 has a file on disk; after a backup the MEDIA
        // table is expected to hold only u1.
        for (String unic : new String[]{"u1", "gone"}) {
            ContentValues media = new ContentValues();
            media.put("VID", 1);
            media.put("UNIC", unic);
            db.insert("MEDIA", null, media);
        }
        db.close();
        // Opens the navigation_more tab and lets its work finish before tests click backup or
        // restore.
        main.findViewById(R.id.navigation_more).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        System.clearProperty("drive.root.url");
        server.stop();
    }

    @Test
    public void backUpUploadsMediaThenDatabase() throws Exception {
        backUp();
        SQLiteDatabase db = new DB(main).getReadableDatabase();
        // group_concat over all rows yields exactly u1, so the gone row no longer exists after the
        // backup.
        assertEquals("u1", DatabaseUtils.stringForQuery(db, "SELECT group_concat(UNIC) FROM MEDIA", null));
        // The DISK value of the remaining row is the Drive file ID, which keys the map that folder
        // returns.
        String disk = DatabaseUtils.stringForQuery(db, "SELECT DISK FROM MEDIA", null);
        db.close();
        Map<String, File> media = folder("drive_media");
        assertEquals(1, media.size());
        assertEquals("u1", media.get(disk).getName());
        // The uploaded file's size must equal the five local bytes.
        assertEquals(PHOTO.length, (long) media.get(disk).getSize());
        Map<String, File> data = folder("drive_data");
        assertEquals(1, data.size());
        // The data folder holds a single file named diary.db.
        assertEquals("diary.db", data.values().iterator().next().getName());
    }

    @Test
    public void restoreListsDeletesAndRestoresABackup() throws Exception {
        // Two backups are taken: the first while the kept LOG row exists, the second after all LOG
        // rows are deleted.
        backUp();
        SQLiteDatabase db = new DB(main).getWritableDatabase();
        db.delete("LOG", null, null);
        db.close();
        backUp();
        // The photo is removed locally so the restore has to bring it back.
        assertTrue(photo.delete());

        main.findViewById(R.id.restore).performClick();
        signIn();
        // Waits until the newest dialog is an AlertDialog, which holds the list of backups.
        Dialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? ShadowDialog.getLatestDialog() : null);
        RecyclerView list = dialog.findViewById(R.id.recycler);
        // Two rows, one per backup taken above.
        waitFor(() -> list.getChildCount() == 2 ? true : null);
        Map<String, File> before = folder("drive_data");
        // The Drive ID of the first listed backup is saved before deleting row 1, to check
        // afterwards that this file is unchanged.
        String kept = main.arr.get(0).drive_id;
        // Deleting row 1 is done once arr shrinks to one entry; the folder listings before and
        // after show which Drive file went.
        list.getChildAt(1).findViewById(R.id.del).performClick();
        waitFor(() -> main.arr.size() == 1 ? true : null);
        Map<String, File> after = folder("drive_data");
        assertEquals(2, before.size());
        assertEquals(before.get(kept), after.get(kept));
        assertEquals(1, after.size());

        ShadowLooper.idleMainLooper();
        // Restoring row 0 must bring back the kept LOG row, so row 0 is the backup taken before
        // the LOG rows were deleted.
        list.getChildAt(0).performClick();
        // The restore ends by finishing this activity and starting MainActivity again.
        waitFor(() -> main.isFinishing() ? true : null);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        db = new DB(main).getReadableDatabase();
        assertEquals("kept", DatabaseUtils.stringForQuery(db, "SELECT TITLE FROM LOG", null));
        db.close();
        // The deleted photo is back with its original five bytes.
        assertArrayEquals(PHOTO, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void failedFolderLookupClosesTheWaitDialog() throws Exception {
        // With the server down before the click, the folder lookup fails; the wait dialog must
        // still close.
        server.stop();
        main.findViewById(R.id.backup).performClick();
        startSignIn();
        // The condition returns null while pd shows, so waitFor returns only once it has closed.
        waitFor(() -> main.pd.isShowing() ? null : true);
    }

    @Test
    public void failedMediaUploadClosesTheWaitDialog() throws Exception {
        // A first backup succeeds; then a u2 photo and its MEDIA row are added before the second
        // backup.
        backUp();
        try (FileOutputStream out = new FileOutputStream(new java.io.File(main.getFilesDir(), "u2.jpg"))) {
            out.write(PHOTO);
        }
        SQLiteDatabase db = new DB(main).getWritableDatabase();
        ContentValues media = new ContentValues();
        media.put("VID", 1);
        media.put("UNIC", "u2");
        db.insert("MEDIA", null, media);
        db.close();
        main.findViewById(R.id.backup).performClick();
        startSignIn();
        // The folder lookups run before this probe on the helper's one thread; then the server goes.
        Task<?> lookups = main.mDriveServiceHelper.queryFiles3("");
        while (!lookups.isComplete()) Thread.sleep(20);
        // Stopping the server after the lookups makes the later upload fail, which must close pd
        // and show a toast starting with error.
        server.stop();
        waitFor(() -> main.pd.isShowing() ? null : true);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error"));
    }

    private void backUp() throws Exception {
        // The toast count is taken before the click so waitFor can detect the new toast, whose
        // text must be string s178.
        int toasts = ShadowToast.shownToastCount();
        main.findViewById(R.id.backup).performClick();
        signIn();
        waitFor(() -> ShadowToast.shownToastCount() > toasts ? true : null);
        assertEquals(main.getString(R.string.s178), ShadowToast.getTextOfLatestToast());
    }

    private void signIn() throws Exception {
        // Takes the intent the activity started for a result and answers it with RESULT_OK and a
        // signed-in result from SignInStandIn.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, SignInStandIn.result("user@example.com"));
    }

    /** Answers the sign-in and runs only its answer, which shows the wait dialog and starts the folder lookups. */
    private void startSignIn() throws Exception {
        // Idling first drains earlier work; runOneTask then runs just the result, so nothing
        // posted afterwards can close pd before the assertion.
        ShadowLooper.idleMainLooper();
        signIn();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(main.pd.isShowing());
    }

    private String pref(String key) {
        // Returns null when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(main).getString(key, null);
    }

    private Map<String, File> folder(String key) throws Exception {
        // Lists the folder whose ID is stored under key and returns its files keyed by Drive file
        // ID; a repeated ID keeps the last file.
        Task<com.google.api.services.drive.model.FileList> task = main.mDriveServiceHelper.queryFiles3(pref(key));
        waitFor(() -> task.isComplete() ? true : null);
        Map<String, File> files = new HashMap<>();
        for (File file : task.getResult().getFiles()) files.put(file.getId(), file);
        return files;
    }

    private static <T> T waitFor(Callable<T> done) throws Exception {
        // Polls for up to 10000 ms, idling the main looper and calling done every 20 ms; the first
        // non-null result is returned, so a condition written as showing ? null : true waits for
        // the opposite.
        long end = System.currentTimeMillis() + 10000;
        for (T result; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if ((result = done.call()) != null) return result;
        }
        throw new AssertionError("timed out");
    }
}
