/*
 * Robolectric tests that drive MainActivity, NewFolder and MoveFile by tapping their views, then
 * check both the screen and the rows in the LOG and PASS tables. Each test seeds rows with add()
 * where it needs them, builds MainActivity with open(), and calls back() after a child activity
 * finishes so the list is rebuilt. The host starts no child activity by itself. next() takes the
 * intent that the last tap queued and builds the target from it, so it must come right after the
 * tap that starts that activity. sheet() and the dialogs act on the dialog shown most recently.
 */
package com.valrebex.notes2019;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static com.valrebex.notes2019.BrowseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 2000dp tall screen lets the RecyclerViews lay out every row these tests use. getChildCount and
 * getChildAt only see rows that are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FolderTest {

    /**
     * Kept so that back() can drive the lifecycle of the same MainActivity that the tests tap on.
     */
    ActivityController<MainActivity> c;
    MainActivity a;
    /**
     * A separate writable handle, used only to read LOG and PASS directly for the assertions.
     */
    SQLiteDatabase db;

    @Before
    public void setUp() {
        // Must run before open() builds any activity, because the activity start-up needs the
        // folder that Host.prepare sets.
        Host.prepare();
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    void open() {
        // setup() runs create, start and resume; idling the looper then runs the work that was
        // posted during start-up.
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        ShadowLooper.idleMainLooper();
    }

    void back() {
        // Sends the activity through restart to resume, as when returning from a child screen, so
        // the rows show what the child wrote to the database.
        c.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row titled title in the bottom sheet shown last. */
    static void sheet(String title) {
        // Idles first so the sheet opened by the previous tap is shown and its rows are laid out
        // before they are searched.
        ShadowLooper.idleMainLooper();
        RecyclerView r = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        for (int i = 0; i < r.getChildCount(); i++) {
            // Matches the exact text of each row's R.id.title, and clicks only the first match.
            if (((TextView) r.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                r.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no " + title + " in the sheet");
    }

    static void longPress(View v) {
        // A press with one second of main-looper time between DOWN and UP, which is longer than
        // the platform's long-press timeout, so the view's long-click fires.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The UP event keeps the DOWN time t as its down time and uses the advanced clock as its
        // event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    void menu(String folder) {
        row(a, folder).findViewById(R.id.menu).performClick();
        ShadowLooper.idleMainLooper();
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started intent can be
        // taken only once; if nothing was started it is null and getComponent fails.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Builds the child from the same intent, so extras such as "parent" reach it.
        ActivityController<T> t = Robolectric.buildActivity(cls, i).setup();
        ShadowLooper.idleMainLooper();
        return t;
    }

    long id(String title) {
        // Takes the first LOG row with this title; if there is no such row, moveToFirst fails and
        // getLong throws.
        Cursor cur = db.rawQuery("SELECT ID FROM LOG WHERE TITLE=?", new String[]{title});
        cur.moveToFirst();
        long v = cur.getLong(0);
        cur.close();
        return v;
    }

    String log(long id, String col) {
        // col is pasted into the SQL, so it must be a column name. Returns null when the row is
        // gone, which the delete test relies on.
        Cursor cur = db.rawQuery("SELECT " + col + " FROM LOG WHERE ID=?", new String[]{"" + id});
        String v = cur.moveToFirst() ? cur.getString(0) : null;
        cur.close();
        return v;
    }

    int pins(long id) {
        // Counts the PASS rows for the entry: 0 means unlocked and 1 means locked.
        Cursor cur = db.rawQuery("SELECT PASS FROM PASS WHERE ID_LOG=?", new String[]{"" + id});
        int n = cur.getCount();
        cur.close();
        return n;
    }

    /**
     * color and icon are child positions in the two RecyclerViews, and a negative value skips that
     * tap. The method then saves and requires the screen to be finishing.
     */
    NewFolder save(NewFolder f, String title, int color, int icon) {
        ((EditText) f.findViewById(R.id.title)).setText(title);
        if (color >= 0) ((RecyclerView) f.findViewById(R.id.recycler_view)).getChildAt(color).performClick();
        if (icon >= 0) ((RecyclerView) f.findViewById(R.id.recycler_view2)).getChildAt(icon).performClick();
        f.findViewById(R.id.save).performClick();
        assertTrue(f.isFinishing());
        return f;
    }

    @Test
    public void newFolderFromPlusSheetThenEditIt() {
        open();
        a.findViewById(R.id.fab).performClick();
        sheet("New folder");
        NewFolder f = next(a, NewFolder.class).get();
        // Save stays disabled while the title is empty.
        assertFalse(f.findViewById(R.id.save).isEnabled());
        save(f, "Work", 3, 5);
        back();
        assertEquals(Arrays.asList("Work"), rows(a));
        Cursor cur = db.rawQuery("SELECT ID, VID, FOLDER, ID_PARENT, COLOR, ICON FROM LOG", null);
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        long id = cur.getLong(0);
        // Traced: VID 1, FOLDER 1, ID_PARENT 0 (top level), and COLOR 3 and ICON 5, which are the
        // positions tapped above.
        assertEquals("1 1 0 3 5", cur.getInt(1) + " " + cur.getInt(2) + " " + cur.getInt(3) + " " + cur.getInt(4) + " " + cur.getInt(5));
        cur.close();

        menu("Work");
        sheet("Edit");
        f = next(a, NewFolder.class).get();
        assertEquals("Work", ((EditText) f.findViewById(R.id.title)).getText().toString());
        assertTrue(f.findViewById(R.id.save).isEnabled());
        save(f, "Office", 0, 5);
        back();
        assertEquals(Arrays.asList("Office"), rows(a));
        assertEquals("Office 0 -1", log(id, "TITLE") + " " + log(id, "COLOR") + " " + log(id, "ICON"));

        // Inside the folder, the plus sheet's New folder passes the folder's id as the "parent"
        // extra.
        row(a, "Office").performClick();
        a.findViewById(R.id.fab).performClick();
        sheet("New folder");
        assertEquals(id, shadowOf(a).getNextStartedActivity().getIntExtra("parent", 0));
    }

    @Test
    public void lockedFolderAsksForPinUntilUnlocked() {
        long safe = add(1, 0, "Safe", null, "2020-01-01 10:00:00", 0);
        add(2, safe, "Secret", "s", "2020-01-02 10:00:00", 0);
        open();
        menu("Safe");
        sheet("Lock");
        // A three-digit PIN leaves no PASS row, while the four-digit one stores a row.
        press(dialog(), DialogInterface.BUTTON_POSITIVE, "123");
        assertEquals(0, pins(safe));
        menu("Safe");
        sheet("Lock");
        press(dialog(), DialogInterface.BUTTON_POSITIVE, "1234");
        assertEquals(1, pins(safe));

        row(a, "Safe").performClick();
        // Opening the locked folder shows a PIN dialog whose field is numeric and masked.
        EditText field = dialog().findViewById(R.id.pin);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        // A wrong PIN leaves the list as it was; the right one opens the folder, showing the "<"
        // row and its child.
        press(dialog(), DialogInterface.BUTTON_POSITIVE, "4321");
        assertEquals(Arrays.asList("Safe"), rows(a));
        row(a, "Safe").performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE, "1234");
        assertEquals(Arrays.asList("<", "Secret"), rows(a));
        row(a, "<").performClick();

        menu("Safe");
        // The menu of a locked folder asks for the PIN before its sheet offers Unlock.
        press(dialog(), DialogInterface.BUTTON_POSITIVE, "1234");
        sheet("Unlock");
        assertEquals(0, pins(safe));
        // Once unlocked, the folder opens with no PIN dialog.
        row(a, "Safe").performClick();
        assertEquals(Arrays.asList("<", "Secret"), rows(a));
    }

    @Test
    public void deleteFolderFromItsSheet() {
        long old = add(1, 0, "Old", null, "2020-01-01 10:00:00", 0);
        add(1, 0, "Keep", null, "2020-01-02 10:00:00", 0);
        open();
        longPress(row(a, "Old"));
        // The long press only opens the sheet, and the list keeps its order with Keep first.
        assertEquals(Arrays.asList("Keep", "Old"), rows(a));
        sheet("Delete");
        AlertDialog ask = dialog();
        assertEquals("Delete this for good?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE, null);
        // The row is gone as soon as the positive button is pressed.
        assertNull(log(old, "TITLE"));
        // Deleting starts Refresh, which is finishing right after it is built.
        assertTrue(next(a, Refresh.class).get().isFinishing());
        // The pause and resume rebuild the list without the deleted folder.
        c.pause().resume();
        assertEquals(Arrays.asList("Keep"), rows(a));
    }

    @Test
    public void moveFolderAndEntryMakingAFolderOnTheWay() {
        // A has child A1, B is empty, and N is an entry at the top level.
        long fa = add(1, 0, "A", null, "2020-01-02 10:00:00", 0);
        add(1, 0, "B", null, "2020-01-01 10:00:00", 0);
        add(1, fa, "A1", null, "2020-01-01 10:00:00", 0);
        long note = add(2, 0, "N", "n", "2020-01-03 10:00:00", 0);
        open();
        menu("A");
        sheet("Move");
        ActivityController<MoveFile> mc = next(a, MoveFile.class);
        MoveFile m = mc.get();
        Toolbar bar = m.findViewById(R.id.toolbar);
        TextView move = m.findViewById(R.id.move);
        // MoveFile opens at the top with the title "All folders" and lists only the folders; N
        // does not appear.
        assertEquals("All folders", bar.getTitle());
        assertEquals(Arrays.asList("A", "B"), rows(m));
        // Move stays disabled at the top, inside A (the folder being moved) and inside its child
        // A1; it is enabled only once B is shown.
        assertFalse(move.isEnabled());
        row(m, "A").performClick();
        assertFalse(move.isEnabled());
        row(m, "A1").performClick();
        assertFalse(move.isEnabled());
        // Two "<" taps climb from A1 back to the top.
        row(m, "<").performClick();
        row(m, "<").performClick();
        row(m, "B").performClick();
        assertTrue(move.isEnabled());
        // The new-folder action inside B creates C under B; the pause and resume make MoveFile
        // reload its rows.
        bar.getMenu().performIdentifierAction(R.id.new_folder, 0);
        save(next(m, NewFolder.class).get(), "C", -1, -1);
        mc.pause().resume();
        assertEquals(Arrays.asList("<", "C"), rows(m));
        row(m, "C").performClick();
        assertEquals("C", bar.getTitle());
        // backKey climbs one level, so the toolbar title returns from C to B.
        backKey(m);
        assertEquals("B", bar.getTitle());
        row(m, "C").performClick();
        move.performClick();
        assertTrue(m.isFinishing());
        // log returns text, so the id is compared as a string: A's ID_PARENT becomes C's id.
        assertEquals("" + id("C"), log(fa, "ID_PARENT"));
        back();
        // A now sits inside C under B, so only B and N remain at the top.
        assertEquals(Arrays.asList("B", "N"), rows(a));

        // An entry's own menu also offers Move, and the entry can go into any folder, here B.
        row(a, "N").findViewById(R.id.menu).performClick();
        sheet("Move");
        m = next(a, MoveFile.class).get();
        row(m, "B").performClick();
        m.findViewById(R.id.move).performClick();
        back();
        assertEquals(Arrays.asList("B"), rows(a));
        assertEquals("" + id("B"), log(note, "ID_PARENT"));
    }
}
