/*
 * Static steps for the entry tests: building MainActivity, laying out RecyclerViews so their rows
 * exist, tapping bottom-sheet rows, following started intents into new activities, and driving
 * toolbar menus, pickers and dialogs. Most steps idle the main looper before or after acting, so
 * posted work settles before the next step runs. The remaining helpers write small JPEG files and
 * read or write the database through DB, each opening a writable database and closing it with
 * try-with-resources.
 */
package com.valrebex.notes2019;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** Steps a user takes on the diary's screens, shared by the entry tests. */
class EntrySteps {

    static ActivityController<MainActivity> home() {
        Host.prepare();
        // setup takes the activity through create, start and resume; the idle lets posted work
        // finish.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static View row(RecyclerView rv, int pos) {
        ShadowLooper.idleMainLooper();
        // Measuring the list at 1000 px wide and up to 5000 px tall, then laying it out, creates
        // view holders; a position with no holder makes findViewHolderForAdapterPosition return
        // null and the call throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, rv.getMeasuredHeight());
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static View card(ActivityController<MainActivity> main, int pos) {
        return row((RecyclerView) main.get().findViewById(R.id.recycler), pos);
    }

    /** Taps a row of the bottom sheet on screen. */
    static void sheet(int pos) {
        ShadowLooper.idleMainLooper();
        // The bottom sheet is taken to be the newest dialog, holding a recycler_view list.
        row((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view), pos).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The + button's sheet row: 0 note, 1 list, 2 drawing. */
    static <T extends Activity> ActivityController<T> create(ActivityController<MainActivity> main, int pos, Class<T> cls) {
        // Taps the + button, picks the sheet row, then builds whatever activity that row started,
        // checked against cls.
        main.get().findViewById(R.id.fab).performClick();
        sheet(pos);
        return open(main, cls);
    }

    /** Builds the activity the last tap started, with that very intent, while the home screen pauses. */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // started activity.
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Pausing the home screen first mirrors leaving it; back resumes it.
        from.pause();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static void back(ActivityController<MainActivity> main) {
        // Resumes the home screen that open paused, as on returning to it.
        main.resume();
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity a, int id) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Date menu item, then its date and time pickers: 4 March 2021, 07:30. */
    static void pickDate(Activity a) {
        menu(a, R.id.date);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from zero, so 2 is March.
        date.updateDate(2021, 2, 4);
        button(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        button(time, DialogInterface.BUTTON_POSITIVE);
    }

    static void up(Activity a) {
        ViewGroup tb = a.findViewById(R.id.toolbar);
        for (int i = 0; i < tb.getChildCount(); i++) {
            // Clicks every ImageButton child of the toolbar, which is the kind of view Toolbar
            // uses for its navigation button.
            if (tb.getChildAt(i) instanceof ImageButton) tb.getChildAt(i).performClick();
        }
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        // Throws ClassCastException if the newest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok() {
        button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    static void button(Dialog d, int which) {
        ShadowLooper.idleMainLooper();
        // DatePickerDialog and TimePickerDialog extend the platform AlertDialog, so both dialog
        // classes are handled.
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void item(int pos) {
        ListView lv = dialog().getListView();
        // Builds row pos from the adapter and clicks it, passing pos as both position and ID.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    static File jpeg(File f, int color) throws Exception {
        // A 40 by 30 bitmap filled with one colour, saved as JPEG at quality 95; EntryTest checks
        // the 40-pixel width after decoding.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    static File jpeg() throws Exception {
        // A blue picture in a new temporary file.
        return jpeg(File.createTempFile("pic", ".jpg"), Color.BLUE);
    }

    static SQLiteDatabase db() {
        return new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    static long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        // kv alternates column names and values, each value stored as its String.valueOf text, so
        // "VID", 2 stores "2"; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) cv.put((String) kv[i], String.valueOf(kv[i + 1]));
        try (SQLiteDatabase db = db()) {
            // Returns the new row ID, or -1 if the insert fails.
            return db.insert(table, null, cv);
        }
    }

    static String one(String sql, String... args) {
        try (SQLiteDatabase db = db()) {
            // Returns the first column of the first row; a query with no rows throws
            // SQLiteDoneException.
            return DatabaseUtils.stringForQuery(db, sql, args);
        }
    }

    static long count(String table, String where, String... args) {
        try (SQLiteDatabase db = db()) {
            // Counts rows matching where; a null where counts the whole table.
            return DatabaseUtils.queryNumEntries(db, table, where, args);
        }
    }
}
