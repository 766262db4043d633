/*
 * Checks the week-start setting end to end: tapping Monday on the More tab must store first_day as
 * 1 in the default SharedPreferences. After that, the calendar tab must label its first weekday
 * column with the Monday string, and its grid must begin on the Monday on or before the 1st of
 * this month.
 */
package com.valrebex.notes2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        Host.prepare();
    }

    @Test
    public void mondayStartsTheCalendarWeek() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_more).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.monday).performClick();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("first_day", 0));

        main.findViewById(R.id.navigation_calendar).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.mon), ((TextView) main.findViewById(R.id.w1)).getText().toString());
        Calendar monday = Calendar.getInstance();
        monday.set(Calendar.DAY_OF_MONTH, 1);
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DAY_OF_MONTH, -1);
        RecyclerView grid = main.findViewById(R.id.gridview);
        // Polls for up to 10 seconds, idling the main looper and sleeping 20 ms each round, until
        // the grid has laid out at least one child.
        long end = System.currentTimeMillis() + 10000;
        while (grid.getChildCount() == 0 && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(grid.getChildCount() > 0);
        TextView first = grid.getChildAt(0).findViewById(R.id.date);
        assertEquals(String.valueOf(monday.get(Calendar.DAY_OF_MONTH)), first.getText().toString());
    }
}
