/*
 * Robolectric tests of the Note2 editor, opened from MainActivity through the EntrySteps helpers,
 * covering rich text, flags, pictures, voice recordings and videos. Each test checks the LOG,
 * MEDIA and DEL_MEDIA rows, the files under the app's files folder and the home card. Gaps in the
 * host are filled per test: setUp gives every media source a fixed three-second length, the voice
 * test writes the recording file itself, and the video test registers Media for the "media"
 * authority. Permission prompts and pickers are answered by feeding results back into the activity
 * through shadows.
 */
package com.valrebex.notes2019;

import static com.valrebex.notes2019.EntrySteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import io.github.mthli.knife.KnifeText;

/**
 * Native graphics make bitmaps really decoded and drawn, which the JPEG files and the Fresco cache
 * check depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteTest {

    @Before
    public void setUp() {
        // Must come before home() builds MainActivity, because the start-up needs the folder that
        // Host.prepare sets.
        Host.prepare();
        // The host's player knows no file by itself; a phone's reads any. Note2 prepares one at start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void newNoteWithFormattedTextPictureAndFlagShowsOnHomeCard() throws Exception {
        ActivityController<MainActivity> main = home();
        Note2 note = create(main, 0, Note2.class).get();
        ((EditText) note.findViewById(R.id.title)).setText("Trip");
        KnifeText knife = note.findViewById(R.id.knife);
        knife.setText("hello world");
        // Selects "hello" (0 to 5), and the first toolbar row then applies bold to that range
        // only.
        knife.setSelection(0, 5);
        row((RecyclerView) note.findViewById(R.id.recycler_view), 0).performClick();
        menu(note, R.id.flag);
        // The flag is turned on; attach followed by item(0) starts an ACTION_GET_CONTENT picker.
        menu(note, R.id.attach);
        item(0);
        Intent pick = shadowOf(note).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns a file URI to a test JPEG as the pick, which gives one attachment in
        // recycler_view2.
        shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        assertEquals(1, ((RecyclerView) note.findViewById(R.id.recycler_view2)).getAdapter().getItemCount());
        // Back stores the note and finishes the screen.
        note.onBackPressed();
        assertTrue(note.isFinishing());
        back(main);

        View card = card(main, 0);
        assertEquals("Trip", ((TextView) card.findViewById(R.id.title)).getText().toString());
        Spanned text = (Spanned) ((TextView) card.findViewById(R.id.knife)).getText();
        assertEquals("hello world", text.toString());
        StyleSpan[] bold = text.getSpans(0, 5, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The bold span stops at 5, so " world" stays plain.
        assertEquals(5, text.getSpanEnd(bold[0]));
        assertEquals(View.VISIBLE, card.findViewById(R.id.flag).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.rl).getVisibility());
        String unic = one("SELECT UNIC FROM MEDIA WHERE VID=1");
        // The picture is copied into the files folder under its UNIC name with ".jpg".
        assertTrue(new File(note.getFilesDir(), unic + ".jpg").exists());
        // The card's page loads the picture through Fresco.
        Uri uri = Uri.fromFile(new File(one("SELECT F_PATH FROM MEDIA WHERE VID=1")));
        // Fresco loads off the main thread, so this polls up to 500 times, idling the looper and
        // sleeping 20 ms each round, for about 10 seconds in all.
        for (int i = 0; i < 500 && !Fresco.getImagePipeline().isInBitmapMemoryCache(uri); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(uri));
    }

    @Test
    public void eachToolbarButtonTogglesItsFormatOnTheSelection() {
        ActivityController<MainActivity> main = home();
        Note2 note = create(main, 0, Note2.class).get();
        KnifeText knife = note.findViewById(R.id.knife);
        RecyclerView bar = note.findViewById(R.id.recycler_view);
        knife.setText("one\ntwo\nthree");
        row(bar, 0).performClick();
        // Tapping a format button with no selection only shows the s225 toast.
        assertEquals(note.getString(R.string.s225), ShadowToast.getTextOfLatestToast());
        knife.setSelection(0, 3);
        // Rows 0 to 3 are applied to "one", and a second tap on row 1 removes its format again, so
        // the stored HTML wraps "one" in three tags.
        for (int b = 0; b < 4; b++) row(bar, b).performClick();
        row(bar, 1).performClick();
        knife.setSelection(4, 7);
        // Row 4 makes "two" a blockquote and row 5 makes "three" a bullet list, as the HTML below
        // shows.
        row(bar, 4).performClick();
        knife.setSelection(8, 13);
        row(bar, 5).performClick();
        note.onBackPressed();
        assertEquals("<b><u><strike>one</strike></u></b><br><blockquote>two</blockquote><ul><li>three</li></ul>",
                one("SELECT NOTE FROM LOG"));
    }

    @Test
    public void editingLoadsTheNoteChangesDateAndFlagAndRemovesSavedPictures() throws Exception {
        // The stored HTML has italic "x", and the editor shows just the text "x".
        long id = insert("LOG", "VID", 2, "TITLE", "Old", "NOTE", "<i>x</i>", "FLAG", 1, "ID_PARENT", 0, "DAT", "2020-05-01 10:00:00");
        // Two pictures are seeded, and only u1 has a file on disk (the green JPEG below).
        insert("MEDIA", "ID_LOG", id, "VID", 1, "F_PATH", "/gone.jpg", "UNIC", "u1", "DISK", "drv1");
        insert("MEDIA", "ID_LOG", id, "VID", 1, "F_PATH", "/gone2.jpg", "UNIC", "u2", "DISK", "drv2");
        File copy = jpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "u1.jpg"), 0xff00ff00);
        ActivityController<MainActivity> main = home();
        card(main, 0).performClick();
        Note2 note = open(main, Note2.class).get();
        assertEquals("Old", ((EditText) note.findViewById(R.id.title)).getText().toString());
        assertEquals("x", ((TextView) note.findViewById(R.id.knife)).getText().toString());

        pickDate(note);
        // pickDate sets a new date and the flag is switched from 1 to 0.
        menu(note, R.id.flag);
        for (int i = 0; i < 2; i++) {
            // Each round deletes the first attachment and confirms, so two rounds empty the list.
            row((RecyclerView) note.findViewById(R.id.recycler_view2), 0).findViewById(R.id.del).performClick();
            ok();
        }
        assertFalse(copy.exists());
        assertEquals(0, count("MEDIA", null));
        // Deleting moves each row's DISK value into DEL_MEDIA and sets refresh_drive in the
        // default preferences.
        assertEquals("drv1,drv2", one("SELECT group_concat(DISK) FROM DEL_MEDIA"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(note).getBoolean("refresh_drive", false));
        up(note);
        assertTrue(note.isFinishing());

        // DAT now holds the date that pickDate chose, and FLAG is 0.
        assertEquals("2021-03-04 07:30:00|0", one("SELECT DAT||'|'||FLAG FROM LOG WHERE ID=?", "" + id));
        back(main);
        View card = card(main, 0);
        assertEquals(View.GONE, card.findViewById(R.id.flag).getVisibility());
        // With no flag and no pictures, the card hides both views.
        assertEquals(View.GONE, card.findViewById(R.id.rl).getVisibility());
    }

    @Test
    public void voiceIsRecordedAfterPermissionsArePlayedBackAndMarkedOnTheCard() throws Exception {
        ActivityController<MainActivity> main = home();
        ActivityController<Note2> voice = create(main, 0, Note2.class);
        Note2 note = voice.get();
        menu(note, R.id.voice);
        assertEquals(View.GONE, note.findViewById(R.id.ll_rec).getVisibility());
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        // The voice action asks for storage and microphone together; ll_rec stays hidden until
        // they are granted.
        assertTrue(shadowOf(note).getLastRequestedPermission().requestedPermissions.length == 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric shows no prompt, so the grant is set on the application and the result is
        // delivered by hand.
        note.onRequestPermissionsResult(Note2.RequestPermissionCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, note.findViewById(R.id.ll_rec).getVisibility());
        // The host's recorder writes no file; a phone's would have written this one.
        try (FileOutputStream out = new FileOutputStream(note.AudioSavePathInDevice)) {
            out.write(new byte[64]);
        }
        // Stopping shows the player. Each play tap then toggles playback between playing and
        // paused.
        note.findViewById(R.id.stop_record).performClick();
        assertEquals(View.VISIBLE, note.findViewById(R.id.ll_player).getVisibility());
        note.findViewById(R.id.play).performClick();
        assertTrue(note.mediaPlayer.isPlaying());
        note.findViewById(R.id.play).performClick();
        assertFalse(note.mediaPlayer.isPlaying());
        // The third tap starts playback again, so the checks below show that destroying the screen
        // still releases the player (END) and clears the pending mRunnable.
        note.findViewById(R.id.play).performClick();
        note.onBackPressed();
        voice.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(note.mediaPlayer).getState());
        // mHandler and mRunnable are private, so they are read by reflection.
        assertFalse(ReflectionHelpers.<Handler>getField(note, "mHandler").hasCallbacks(ReflectionHelpers.getField(note, "mRunnable")));

        // The recording is stored as a MEDIA row with VID 4 and the path it was written to.
        assertEquals(1, count("MEDIA", "VID=4 AND F_PATH=?", note.AudioSavePathInDevice));
        back(main);
        assertEquals(View.VISIBLE, card(main, 0).findViewById(R.id.voice).getVisibility());
    }

    @Test
    public void videoFromThePickerIsAttachedAndOpensInAPlayerFromTheCard() throws Exception {
        // Media.path must be set before the provider is registered and queried, because query
        // reads this shared static.
        File clip = File.createTempFile("clip", ".mp4");
        Media.path = clip.getPath();
        Robolectric.setupContentProvider(Media.class, "media");
        ActivityController<MainActivity> main = home();
        Note2 note = create(main, 0, Note2.class).get();
        menu(note, R.id.attach);
        item(1);
        // Choosing video asks for storage with RequestPermissionCode2, and the picker opens only
        // after the grant.
        assertEquals(Note2.RequestPermissionCode2, shadowOf(note).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        note.onRequestPermissionsResult(Note2.RequestPermissionCode2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(note).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(note).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/5")));
        note.onBackPressed();
        // F_PATH is the path that Media returned, and a copy named UNIC plus ".mp4" is stored in
        // the files folder.
        String unic = one("SELECT UNIC FROM MEDIA WHERE VID=2 AND F_PATH=?", clip.getPath());
        assertTrue(new File(note.getFilesDir(), unic + ".mp4").exists());

        back(main);
        ViewPager vp = card(main, 0).findViewById(R.id.vp);
        // The pager's first page is tagged "View0"; tapping its picture starts an ACTION_VIEW for
        // the clip typed video/mp4.
        vp.findViewWithTag("View0").findViewById(R.id.imageView).performClick();
        Intent play = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(clip.getPath(), play.getData().getPath());
    }

    /** The phone's media store, asked by Note2 for a picked video's file path. */
    public static class Media extends ContentProvider {
        /**
         * Shared by every query, and set by the test before the provider is used.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Ignores the URI, selection and order, and always answers with one row holding path
            // in its first column.
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[]{path});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }

        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    @Test
    public void untouchedNewNoteLeavesNoEntry() {
        ActivityController<MainActivity> main = home();
        Note2 note = create(main, 0, Note2.class).get();
        // Leaving an untouched new note stores nothing in LOG.
        up(note);
        assertTrue(note.isFinishing());
        assertEquals(0, count("LOG", null));
    }
}
