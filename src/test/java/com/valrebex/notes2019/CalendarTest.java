/*
 * Tests the calendar tab, the Event editor and the event alarms under Robolectric. By default
 * AsyncTasks run inline, so the month grid is built before any assertion; one test queues them
 * instead, to mix grid builds with clicks. Events are either inserted directly into EVENTS or
 * created through the editor. Results are checked on screen, through the cell marks and the day
 * list under the grid, and in the table through row. The alarm test fires scheduled PendingIntents
 * by hand and counts the notifications they post.
 */
package com.valrebex.notes2019;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * This connection stays open for the whole test, so the assertions see the rows the activities
     * write through their own connections.
     */
    SQLiteDatabase db;
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
        // Runnable::run executes each AsyncTask on the calling thread at once, so its work is done
        // when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    MainActivity openCalendar() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.navigation_calendar).performClick();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    void back() {
        // Pausing and resuming stands in for returning from the editor; the tests expect the
        // calendar to show fresh data after the resume.
        main.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    <T extends Activity> T next(Activity a, Class<T> c) {
        // Builds and sets up the activity from the intent the previous one started last, so the
        // editor receives the same extras it would on a device.
        return Robolectric.buildActivity(c, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    static void idleClick(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void choose(int item) {
        ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the laid-out child at that position, so the dialog's list must already show that
        // item.
        l.performItemClick(l.getChildAt(item), item, item);
        ShadowLooper.idleMainLooper();
    }

    static void pickTime(Activity e, int h, int m) {
        idleClick(e.findViewById(R.id.time));
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's time and presses OK, which passes the time to the editor.
        t.updateTime(h, m);
        idleClick(t.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    static void pickCell(Activity e, int id, int item) {
        idleClick(e.findViewById(id));
        Dialog d = ShadowDialog.getLatestDialog();
        idleClick(((RecyclerView) d.findViewById(R.id.recycler)).getChildAt(item));
        // Also checks that the grid dialog closes itself after a single tap.
        assertFalse(d.isShowing());
    }

    static void suggestion(Activity e, int item) {
        ((AutoCompleteTextView) e.findViewById(R.id.title)).showDropDown();
        ShadowLooper.idleMainLooper();
        // An AutoCompleteTextView shows its drop-down in a ListPopupWindow, so the latest one
        // shown is the suggestion list; its items are titles of existing events.
        ListView l = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        l.performItemClick(l.getChildAt(item), item, item);
    }

    static Calendar at(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c;
    }

    static String day(Calendar c, String time) {
        // Only the date comes from c, and the time is the fixed text passed in. Two calendars on
        // the same day therefore give the same string, whatever their clock times.
        return DateFormat.format("yyyy-MM-dd " + time, c).toString();
    }

    /**
     * Inserts one EVENTS row that starts and ends at 10:00 on the given days, with ALERT 0, ICON 3
     * and COLOR 2 fixed.
     */
    void event(String title, Calendar start, int repeat, int period, Calendar end) {
        ContentValues cv = new ContentValues();
        cv.put("TITLE", title);
        cv.put("NOTE", "");
        cv.put("REPEAT", repeat);
        cv.put("ALERT", 0);
        cv.put("PERIOD", period);
        cv.put("ICON", 3);
        cv.put("COLOR", 2);
        cv.put("DAT", day(start, "10:00:00"));
        cv.put("END_DAT", day(end, "10:00:00"));
        db.insert("EVENTS", null, cv);
    }

    static String row(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        // Joins the columns with "|" and ends each row with ";". Example: two rows of (a, b) give
        // "a|b;a|b;", no rows give "", and a NULL column gives "null".
        String s = "";
        while (c.moveToNext()) for (int i = 0; i < c.getColumnCount(); i++) s += c.getString(i) + (i + 1 < c.getColumnCount() ? "|" : ";");
        c.close();
        return s;
    }

    // cell of day d of the month shown (d past its end runs into the next month's cells)
    static View cell(Activity a, int d) {
        RecyclerView g = a.findViewById(R.id.gridview);
        // Skips the leading cells that show the previous month by scanning for the first cell
        // labelled "1". Example: if that is child 3, day 15 is child 17.
        int i = 0;
        while (!((TextView) g.getChildAt(i).findViewById(R.id.date)).getText().toString().equals("1")) i++;
        return g.getChildAt(i + d - 1);
    }

    static int marks(Activity a, int d) {
        // A day's marks are the children of its flex container; the tests expect one mark for each
        // event that falls on that day.
        return ((ViewGroup) cell(a, d).findViewById(R.id.flex)).getChildCount();
    }

    static String dayList(Activity a) {
        RecyclerView l = a.findViewById(R.id.gridview2);
        String s = "";
        for (int i = 0; i < l.getChildCount(); i++) s += ((TextView) l.getChildAt(i).findViewById(R.id.title)).getText() + ";";
        return s;
    }

    static String month(Activity a, Calendar c) {
        // Builds the header text from the month name in R.array.month plus the year, the form both
        // the toolbar and the title show.
        return a.getResources().getStringArray(R.array.month)[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    @Test
    public void calendarShowsMonthMarksAndTheDaysEvents() {
        Calendar now = Calendar.getInstance();
        // A weekly event (REPEAT 1) that began seven days ago and ends fifty years ahead falls on
        // today, so today's cell has one mark and tomorrow's has none.
        event("Gym", at(Calendar.DAY_OF_MONTH, -7), 1, 0, at(Calendar.YEAR, 50));
        MainActivity a = openCalendar();
        assertEquals(month(a, now), a.toolbar.getTitle().toString());
        assertEquals(month(a, now), text(a, R.id.title));
        // Without a first_day preference, the week starts on Sunday.
        assertEquals("Sun", text(a, R.id.w1));
        assertEquals(DateFormat.format(a.getString(R.string.date_format), now).toString(), text(a, R.id.dat));
        int d = now.get(Calendar.DAY_OF_MONTH);
        assertEquals(1, marks(a, d));
        assertEquals(0, marks(a, d + 1));
        assertEquals("Gym;", dayList(a));
        idleClick(cell(a, d + 1));
        assertEquals(DateFormat.format(a.getString(R.string.date_format), at(Calendar.DAY_OF_MONTH, 1)).toString(), text(a, R.id.dat));
        assertEquals("", dayList(a));

        // m is the 1st of next month: going back d - 1 days from today reaches the 1st of this
        // month, then one month is added.
        Calendar m = at(Calendar.DAY_OF_MONTH, 1 - d);
        m.add(Calendar.MONTH, 1);
        idleClick(a.findViewById(R.id.right));
        assertEquals(month(a, m), text(a, R.id.title));
        assertEquals(month(a, m), a.toolbar.getTitle().toString());
        RecyclerView g = a.findViewById(R.id.gridview);
        // With a Sunday-first week, the 1st sits at index DAY_OF_WEEK - 1. Example: a month that
        // starts on a Wednesday (4) puts "1" at child 3.
        assertEquals("1", ((TextView) g.getChildAt(m.get(Calendar.DAY_OF_WEEK) - 1).findViewById(R.id.date)).getText().toString());
        // Two taps left take the grid from next month to last month, so m moves back two months.
        m.add(Calendar.MONTH, -2);
        idleClick(a.findViewById(R.id.left));
        idleClick(a.findViewById(R.id.left));
        assertEquals(month(a, m), text(a, R.id.title));
    }

    @Test
    public void addEditAndDeleteAnEvent() {
        // This past one-off event exists so that "Gym" is offered as a suggestion. It takes ID 1,
        // so the event saved below gets ID 2, which the queries rely on.
        event("Gym", at(Calendar.DAY_OF_MONTH, -30), 0, 0, at(Calendar.DAY_OF_MONTH, -30));
        MainActivity a = openCalendar();
        idleClick(a.findViewById(R.id.add));
        Event e = next(a, Event.class);
        assertEquals(View.GONE, e.findViewById(R.id.delete).getVisibility());
        suggestion(e, 0);
        assertEquals("Gym", text(e, R.id.title));
        ((TextView) e.findViewById(R.id.descr)).setText("legs");
        pickTime(e, 10, 0);
        assertTrue(text(e, R.id.time_text).startsWith("10:00"));
        idleClick(e.findViewById(R.id.period));
        // Period item 1 is "Every week", and choosing a repeat makes the end-rule row (restic)
        // visible.
        choose(1);
        assertEquals("Every week", text(e, R.id.period_text));
        assertEquals(View.VISIBLE, e.findViewById(R.id.restic).getVisibility());
        idleClick(e.findViewById(R.id.alert));
        choose(1);
        assertEquals("5 minutes before", text(e, R.id.alert_text));
        pickCell(e, R.id.color, 4);
        idleClick(e.findViewById(R.id.save));
        assertTrue(e.isFinishing());
        Calendar now = Calendar.getInstance();
        // Expected row: DAT is today at the picked 10:00, END_DAT is fifty years ahead, REPEAT 1,
        // ALERT 1 for five minutes before, PERIOD 0, ICON 3, and COLOR 4 from the fifth grid cell.
        assertEquals("Gym|legs|" + day(now, "10:00:00") + "|" + day(at(Calendar.YEAR, 50), "10:00:00") + "|1|1|0|3|4;",
                row(db, "SELECT TITLE, NOTE, DAT, END_DAT, REPEAT, ALERT, PERIOD, ICON, COLOR FROM EVENTS WHERE ID=2"));

        back();
        assertEquals("Gym;", dayList(a));
        idleClick(((RecyclerView) a.findViewById(R.id.gridview2)).getChildAt(0));
        e = next(a, Event.class);
        assertEquals("Gym", text(e, R.id.title));
        assertEquals("Every week", text(e, R.id.period_text));
        ((TextView) e.findViewById(R.id.title)).setText("Swim");
        pickCell(e, R.id.icon, 5);
        idleClick(e.findViewById(R.id.restic));
        // End-rule item 1 opens a date picker set to the current year. Confirming it unchanged
        // stores today at 10:00 as END_DAT, so the repeat ends on its first day.
        choose(1);
        DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(now.get(Calendar.YEAR), p.getDatePicker().getYear());
        idleClick(p.getButton(DialogInterface.BUTTON_POSITIVE));
        idleClick(e.findViewById(R.id.save));
        assertEquals("Swim|legs|5|4|" + day(now, "10:00:00") + ";", row(db, "SELECT TITLE, NOTE, ICON, COLOR, END_DAT FROM EVENTS WHERE ID=2"));

        back();
        assertEquals("Swim;", dayList(a));
        idleClick(((RecyclerView) a.findViewById(R.id.gridview2)).getChildAt(0));
        e = next(a, Event.class);
        // Delete removes the row at once, without a confirmation dialog.
        idleClick(e.findViewById(R.id.delete));
        assertEquals("", row(db, "SELECT ID FROM EVENTS WHERE ID=2"));
        back();
        assertEquals("", dayList(a));
    }

    @Test
    public void aMonthChosenOrTheTabLeftWhileTheGridIsBuilt() {
        ArrayList<Runnable> builds = new ArrayList<>();
        // Here AsyncTasks are only queued, so the test decides when each grid build runs relative
        // to the month changes.
        ShadowPausedAsyncTask.overrideExecutor(builds::add);
        MainActivity a = openCalendar();
        // Runs the current month's build before the tap right, so the build for next month is
        // queued separately.
        builds.remove(0).run();
        idleClick(a.findViewById(R.id.right));
        // Each build run may post more work, so the loop drains the queue and idles the looper
        // until nothing is left. The grid must then show next month.
        while (!builds.isEmpty()) {
            builds.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
        Calendar m = at(Calendar.DAY_OF_MONTH, 1 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        m.add(Calendar.MONTH, 1);
        assertEquals(month(a, m), text(a, R.id.title));
        RecyclerView g = a.findViewById(R.id.gridview);
        // Index of the month's last cell with a Sunday-first week: the 1st at DAY_OF_WEEK - 1,
        // plus days in month minus 1. Example: a 31-day month starting on a Wednesday (4) gives 4
        // - 2 + 31 = 33.
        int last = m.get(Calendar.DAY_OF_WEEK) - 2 + m.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals("" + m.getActualMaximum(Calendar.DAY_OF_MONTH), ((TextView) g.getChildAt(last).findViewById(R.id.date)).getText().toString());

        // Leaves the tab while last month's build is still queued, then runs that build, so it
        // must finish without the calendar on screen.
        idleClick(a.findViewById(R.id.left));
        idleClick(a.findViewById(R.id.navigation_home));
        builds.remove(0).run();
        ShadowLooper.idleMainLooper();
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        ShadowAlarmManager s = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm first = null;
        for (ShadowAlarmManager.ScheduledAlarm al : s.getScheduledAlarms()) {
            Intent i = shadowOf(al.operation).getSavedIntent();
            // Keeps the earliest one-shot alarm (interval 0) whose intent targets the given
            // receiver class, and ignores repeating alarms. Returns null when there is none.
            if (al.interval == 0 && i.getComponent().getClassName().equals(receiver.getName())
                    && (first == null || al.triggerAtTime < first.triggerAtTime)) first = al;
        }
        return first;
    }

    static void fire(ShadowAlarmManager.ScheduledAlarm al) {
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(al);
        ShadowLooper.idleMainLooper();
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void savingAnEventGivesAnAlarmThatPostsItsNotification() throws Exception {
        MainActivity a = openCalendar();
        // Selects tomorrow's cell so the new event is dated tomorrow. At the end of a month the
        // day number runs into next month's cells, as cell allows.
        idleClick(cell(a, Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 1));
        idleClick(a.findViewById(R.id.add));
        Event e = next(a, Event.class);
        ((TextView) e.findViewById(R.id.title)).setText("Dentist");
        pickTime(e, 10, 0);
        idleClick(e.findViewById(R.id.alert));
        choose(1);
        idleClick(e.findViewById(R.id.save));
        // This second event on the same day is inserted directly after the save, so only a later
        // scheduling pass can see it.
        event("Gym", at(Calendar.DAY_OF_MONTH, 1), 0, 0, at(Calendar.DAY_OF_MONTH, 1));

        // In this test, firing the MyNotifiBord2 alarm is what schedules the per-event Notifi2
        // alarms.
        fire(alarm(MyNotifiBord2.class));
        ShadowAlarmManager.ScheduledAlarm al = alarm(Notifi2.class);
        Calendar t = at(Calendar.DAY_OF_MONTH, 1);
        t.set(Calendar.HOUR_OF_DAY, 10);
        t.set(Calendar.MINUTE, 0);
        t.set(Calendar.SECOND, 0);
        t.set(Calendar.MILLISECOND, 0);
        // Expected trigger: tomorrow at 10:00:00.000 minus 300000 ms, the five-minute alert.
        assertEquals(t.getTimeInMillis() - 300000, al.triggerAtTime);
        fire(al);
        assertEquals(1, notifications().size());
        assertEquals("Dentist", notifications().getAllNotifications().get(0).extras.getString("android.title"));
        // Once the fired alarm is gone, the earliest remaining Notifi2 alarm is the Gym event's,
        // which posts a second notification.
        fire(alarm(Notifi2.class));
        assertEquals(2, notifications().size());
        db.delete("EVENTS", "TITLE=?", new String[]{"Gym"});

        ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        back();
        idleClick(((RecyclerView) a.findViewById(R.id.gridview2)).getChildAt(0));
        idleClick(next(a, Event.class).findViewById(R.id.delete));
        fire(alarm(MyNotifiBord2.class));
        // After the event is deleted and MyNotifiBord2 fires again, no one-shot Notifi2 alarm
        // remains.
        assertNull(alarm(Notifi2.class));
        // Sending the old PendingIntent directly must post nothing, because its event no longer
        // exists.
        al.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());
    }

    @Test
    public void repeatRulesMarkTheirDaysInAWeekStartingOnMonday() {
        // first_day 1 makes the week start on Monday; it is set before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("first_day", 1).commit();
        // m1 is the 1st of the current month.
        Calendar m1 = at(Calendar.DAY_OF_MONTH, 1 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        Calendar c = (Calendar) m1.clone();
        c.add(Calendar.DAY_OF_MONTH, 9);
        // A weekly event from the 1st that ends on the 10th marks only days 1 and 8.
        event("Week", m1, 1, 1, c);
        c = (Calendar) m1.clone();
        c.add(Calendar.MONTH, -1);
        c.add(Calendar.DAY_OF_MONTH, 2);
        // A monthly event (REPEAT 2) that began on the 3rd of last month marks this month's 3rd.
        event("Month", c, 2, 0, at(Calendar.YEAR, 50));
        c = (Calendar) m1.clone();
        c.add(Calendar.YEAR, -1);
        c.add(Calendar.DAY_OF_MONTH, 4);
        // A yearly event (REPEAT 3) from the 5th of this month last year marks this month's 5th.
        event("Year", c, 3, 0, at(Calendar.YEAR, 50));
        c = (Calendar) m1.clone();
        c.add(Calendar.DAY_OF_MONTH, 19);
        // A one-off event on the 20th marks only that day.
        event("Once", c, 0, 0, c);

        MainActivity a = openCalendar();
        assertEquals("Mon", text(a, R.id.w1));
        assertEquals("Sun", text(a, R.id.w7));
        RecyclerView g = a.findViewById(R.id.gridview);
        // With Monday first, the 1st sits at index (DAY_OF_WEEK + 5) % 7: a Sunday (1) gives 6 and
        // a Monday (2) gives 0.
        assertEquals(cell(a, 1), g.getChildAt((m1.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        // Expected day lists for days 1 to 21; an empty string means no event and no mark.
        String[] want = {"Week;", "", "Month;", "", "Year;", "", "", "Week;", "", "", "", "", "", "", "", "", "", "", "", "Once;", ""};
        for (int d = 1; d <= want.length; d++) {
            idleClick(cell(a, d));
            assertEquals("day " + d, want[d - 1], dayList(a));
            assertEquals("day " + d, want[d - 1].isEmpty() ? 0 : 1, marks(a, d));
        }
    }

    @Test
    public void countEndRuleEndsAfterThatManyRepeats() {
        MainActivity a = openCalendar();
        idleClick(cell(a, 1));
        idleClick(a.findViewById(R.id.add));
        Event e = next(a, Event.class);
        ((TextView) e.findViewById(R.id.title)).setText("Run");
        pickTime(e, 10, 0);
        idleClick(e.findViewById(R.id.period));
        choose(1);
        idleClick(e.findViewById(R.id.restic));
        // End-rule item 2 asks for a number of repeats.
        choose(2);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.reps)).setText("3");
        idleClick(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("A number of times: 3", text(e, R.id.restic_text));
        idleClick(e.findViewById(R.id.save));
        // Three weekly runs from the 1st fall on the 1st, 8th and 15th, so END_DAT is the 15th and
        // the 22nd stays unmarked.
        Calendar c = at(Calendar.DAY_OF_MONTH, 15 - Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertEquals(day(c, "10:00:00") + ";", row(db, "SELECT END_DAT FROM EVENTS"));

        back();
        // Twice, the event is opened from day 8 and saved unchanged; the marks must stay on the
        // 1st, 8th and 15th each time.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, marks(a, 1));
            assertEquals(1, marks(a, 8));
            assertEquals(1, marks(a, 15));
            assertEquals(0, marks(a, 22));
            idleClick(cell(a, 8));
            idleClick(((RecyclerView) a.findViewById(R.id.gridview2)).getChildAt(0));
            idleClick(next(a, Event.class).findViewById(R.id.save));
            back();
        }
    }
}
