/*
 * Drives MainActivity's home tab under Robolectric against the app's real diary.db, with
 * Host.prepare run before each test. Each test seeds LOG rows with add, starts the activity, idles
 * the main looper so posted work finishes, and reads back the titles of the visible rows. The
 * tests cover tab switching and the timing of the interstitial ad, the rate prompt's schedule, row
 * order by folder, favourite and chosen sort, entering and leaving a folder, and search over
 * titles and note text.
 */
package com.valrebex.notes2019;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrebex.notes2019.fragments.CalendarFragment;
import com.valrebex.notes2019.fragments.ContentFragment;
import com.valrebex.notes2019.fragments.ReminderFragment;
import com.valrebex.notes2019.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The very tall screen qualifier keeps every seeded row laid out, so getChildCount sees all of
 * them and not only the rows that fit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    SharedPreferences sp;

    @Before
    public void setUp() {
        Host.prepare();
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Writes one LOG row directly and returns its id. A vid of 1 also sets FOLDER to 1, so the
     * returned id can serve as the parent of later rows. Each call opens and closes its own
     * connection.
     */
    static long add(int vid, long parent, String title, String note, String dat, int flag) {
        ContentValues cv = new ContentValues();
        cv.put("VID", vid);
        cv.put("ID_PARENT", parent);
        cv.put("TITLE", title);
        cv.put("NOTE", note);
        cv.put("DAT", dat);
        cv.put("FLAG", flag);
        cv.put("FOLDER", vid == 1 ? 1 : 0);
        cv.put("ICON", -1);
        cv.put("COLOR", 0);
        SQLiteDatabase db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        long id = db.insert("LOG", null, cv);
        db.close();
        return id;
    }

    static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during startup so the list is filled before a test reads it.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Titles of the home list's rows as shown, "<" for the back row. */
    static java.util.List<String> rows(Activity a) {
        ShadowLooper.idleMainLooper();
        RecyclerView r = a.findViewById(R.id.recycler);
        java.util.List<String> out = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) {
            TextView t = r.getChildAt(i).findViewById(R.id.title);
            // The back row is the only row without a title view, so a null lookup marks it as "<".
            out.add(t == null ? "<" : t.getText().toString());
        }
        return out;
    }

    static View row(Activity a, String title) {
        RecyclerView r = a.findViewById(R.id.recycler);
        // indexOf gives -1 for a title that is not shown, and getChildAt then returns null, so the
        // caller fails with a NullPointerException.
        return r.getChildAt(rows(a).indexOf(title));
    }

    static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int button, String pin) {
        // When a pin is given, it is typed into the dialog's pin field before the button is
        // clicked. null leaves the fields untouched.
        if (pin != null) ((EditText) d.findViewById(R.id.pin)).setText(pin);
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void backKey(Activity a) {
        // Sends a full key press, down then up, the way a hardware key does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static Class<?> tab(MainActivity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the class of the fragment in the container after the tab click, so tests can
        // check which tab is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void startShowsToolbarFourTabsAndGatesTheAd() {
        // A "show" stamp of now keeps interstitial null through three tab switches. Moving the
        // stamp 11 minutes into the past makes the next switch create it.
        sp.edit().putLong("show", System.currentTimeMillis()).commit();
        MainActivity a = start();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals("Diary", toolbar.getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no).getVisibility());
        assertEquals(CalendarFragment.class, tab(a, R.id.navigation_calendar));
        assertEquals(ReminderFragment.class, tab(a, R.id.navigation_notifications));
        assertEquals("Reminders", toolbar.getTitle());
        assertEquals(SettingsFragment.class, tab(a, R.id.navigation_more));
        assertEquals("Settings", toolbar.getTitle());
        assertNull(ReflectionHelpers.getField(a, "interstitial"));
        sp.edit().putLong("show", System.currentTimeMillis() - 11 * 60000).commit();
        assertEquals(ContentFragment.class, tab(a, R.id.navigation_home));
        assertEquals("Diary", toolbar.getTitle());
        assertNotNull(ReflectionHelpers.getField(a, "interstitial"));
    }

    @Test
    public void ratePromptAfterAboutFourDaysUntilRated() {
        start();
        assertNull(ShadowDialog.getLatestDialog());
        // The first start stores "rate" three days ahead, within one minute, and shows no dialog.
        assertEquals(System.currentTimeMillis() + 3 * DAY, sp.getLong("rate", 0), 60000);
        // Moving "rate" one day and one minute into the past makes the next start show the prompt.
        sp.edit().putLong("rate", System.currentTimeMillis() - DAY - 60000).commit();
        start();
        AlertDialog later = dialog();
        assertTrue(later.isShowing());
        // The negative button stamps "rate" with the current time. The next start shows no new
        // dialog, so getLatestDialog still returns the same one.
        press(later, DialogInterface.BUTTON_NEGATIVE, null);
        assertEquals(System.currentTimeMillis(), sp.getLong("rate", 0), 60000);
        start();
        assertSame(later, dialog());
        sp.edit().putLong("rate", System.currentTimeMillis() - DAY - 60000).commit();
        MainActivity a = start();
        AlertDialog rate = dialog();
        assertNotSame(later, rate);
        // The positive button stores "click" and opens the store page with ACTION_VIEW. A later
        // start then shows no new prompt.
        press(rate, DialogInterface.BUTTON_POSITIVE, null);
        assertTrue(sp.getBoolean("click", false));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("play.google.com"));
        start();
        assertSame(rate, dialog());
    }

    @Test
    public void foldersThenFavouritesThenChosenSortOrder() {
        // The dates make date order, title order and insert order all differ. The default order
        // expected below puts the folder Zulu first, then the favourite Charlie (FLAG 1), then the
        // rest newest first: Bravo 2023, Delta 2022, Alpha 2021.
        add(2, 0, "Alpha", "a", "2021-01-01 10:00:00", 0);
        add(1, 0, "Zulu", null, "2019-01-01 10:00:00", 0);
        add(2, 0, "Charlie", "c", "2019-06-01 10:00:00", 1);
        add(2, 0, "Bravo", "b", "2023-01-01 10:00:00", 0);
        add(2, 0, "Delta", "d", "2022-01-01 10:00:00", 0);
        MainActivity a = start();
        assertEquals(Arrays.asList("Zulu", "Charlie", "Bravo", "Delta", "Alpha"), rows(a));
        sort(a, 1);
        // Choice 1 lists oldest first (Alpha, Delta, Bravo) and choice 2 sorts by title (Alpha,
        // Bravo, Delta). In both, the folder and the favourite stay on top.
        assertEquals(Arrays.asList("Zulu", "Charlie", "Alpha", "Delta", "Bravo"), rows(a));
        sort(a, 2);
        assertEquals(Arrays.asList("Zulu", "Charlie", "Alpha", "Bravo", "Delta"), rows(a));
        sort(a, 0);
        assertEquals(Arrays.asList("Zulu", "Charlie", "Bravo", "Delta", "Alpha"), rows(a));
    }

    static void sort(MainActivity a, int choice) {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort, 0);
        ListView list = dialog().getListView();
        // Builds the item's view from the adapter instead of using a laid-out child, then clicks
        // it the way the list would.
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
    }

    @Test
    public void enterFolderAndGoBackByRowOrKey() {
        long trips = add(1, 0, "Trips", null, "2020-01-01 10:00:00", 0);
        // Paris gets Trips' row id as its ID_PARENT, so it appears only inside that folder.
        add(2, trips, "Paris", "louvre", "2020-02-01 10:00:00", 0);
        add(2, 0, "Today", "t", "2020-03-01 10:00:00", 0);
        MainActivity a = start();
        assertEquals(Arrays.asList("Trips", "Today"), rows(a));
        row(a, "Trips").performClick();
        assertEquals(Arrays.asList("<", "Paris"), rows(a));
        // Inside a folder, the activity title becomes the folder's title and the list starts with
        // the back row.
        assertEquals("Trips", a.getTitle());
        row(a, "<").performClick();
        assertEquals(Arrays.asList("Trips", "Today"), rows(a));
        assertEquals("Diary", a.getTitle());
        row(a, "Trips").performClick();
        assertEquals(Arrays.asList("<", "Paris"), rows(a));
        // The first back key leaves the folder. Only a second back key at the top level finishes
        // the activity.
        backKey(a);
        assertEquals(Arrays.asList("Trips", "Today"), rows(a));
        assertFalse(a.isFinishing());
        backKey(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void searchByTitleAndTextFromThreeLetters() {
        long box = add(1, 0, "Box", null, "2020-01-01 10:00:00", 0);
        // The notes contain markup and an HTML entity, so the cases below show what text the
        // search compares against.
        add(2, box, "Shopping", "buy <b>milk</b>", "2020-02-01 10:00:00", 0);
        add(2, 0, "Trip", "pack a MILKshake", "2020-03-01 10:00:00", 0);
        add(2, 0, "Cartoon", "Tom &amp; Jerry", "2020-04-01 10:00:00", 0);
        MainActivity a = start();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.findViewById(R.id.search_button).performClick();
        EditText text = search.findViewById(R.id.search_src_text);
        // Two letters do not filter: all three top-level rows stay, folder first and then newest
        // first.
        text.setText("mi");
        assertEquals(Arrays.asList("Box", "Cartoon", "Trip"), rows(a));
        text.setText("milk");
        // "milk" finds Trip through "MILKshake", ignoring case, and finds Shopping inside the Box
        // folder, so search covers every folder. Trip (March) comes before Shopping (February) in
        // newest-first order.
        assertEquals(Arrays.asList("Trip", "Shopping"), rows(a));
        text.setText("shop");
        assertEquals(Arrays.asList("Shopping"), rows(a));
        text.setText("m & J");
        // "m & J" can only match if the note's "&amp;" is read as "&", so the entity is decoded
        // before comparing.
        assertEquals(Arrays.asList("Cartoon"), rows(a));
        // The first close tap clears the query and the second collapses the search view, after
        // which the full top-level list comes back.
        search.findViewById(R.id.search_close_btn).performClick();
        search.findViewById(R.id.search_close_btn).performClick();
        assertEquals(Arrays.asList("Box", "Cartoon", "Trip"), rows(a));
    }
}
