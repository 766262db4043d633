/*
 * Exercises the reminders tab under Robolectric. Reminders are made either through the AddNotifi
 * editor or by inserting rows into the NOTIFI table, and the tests then read back the database,
 * the RecyclerView rows, and the alarms and notifications that the shadows record. setUp opens the
 * writable database in db before each test. openReminders stores the MainActivity controller in
 * main, and back() reuses it, so openReminders must run first. Alarms are matched to rows through
 * the int extra "id" on their PendingIntent, and trigger times are compared after their
 * milliseconds are dropped.
 */
package com.valrebex.notes2019;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static com.valrebex.notes2019.CalendarTest.*;
import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * Opened again in setUp for every test; reminder() inserts through it and every row(db, ...)
     * check reads through it.
     */
    SQLiteDatabase db;
    /**
     * Set only by openReminders, so back() throws a NullPointerException if it is called before a
     * screen is opened.
     */
    ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        Host.prepare();
        db = new DB(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /**
     * Runs MainActivity through its whole setup lifecycle, then clicks the notifications tab and
     * idles the looper so that the reminder list is on screen before any assertion runs.
     */
    MainActivity openReminders() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idleClick(main.get().findViewById(R.id.navigation_notifications));
        return main.get();
    }

    /**
     * Builds AddNotifi from the Intent that MainActivity last started, as the shadow recorded it,
     * so the editor gets whatever that Intent carries, such as which row to edit.
     */
    AddNotifi next(MainActivity a) {
        return Robolectric.buildActivity(AddNotifi.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /**
     * Stands in for coming back from the editor: pausing and resuming MainActivity, then idling,
     * runs whatever resume posts before the list is read.
     */
    void back() {
        main.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes a row directly, skipping the editor, and returns the id that SQLiteDatabase.insert
     * gives (-1 if the insert fails). DAT gets dat's day with the given time, so h=9 and min=5
     * store "09:05:00", and END_DAT gets end's day at 23:59:00. OFF 1 shows as a checked switch
     * and OFF 0 as an unchecked one, as the first test's assertions show.
     */
    long reminder(String title, int repeat, Calendar dat, int h, int min, int alert, int off, Calendar end) {
        ContentValues cv = new ContentValues();
        cv.put("TITLE", title);
        cv.put("SUBTITLE", "note");
        cv.put("REPEAT", repeat);
        cv.put("H", h);
        cv.put("MIN", min);
        cv.put("ALERT", alert);
        cv.put("OFF", off);
        cv.put("PERIOD", 0);
        cv.put("ICON", 1);
        cv.put("COLOR", 1);
        cv.put("DAT", day(dat, String.format("%02d:%02d:00", h, min)));
        cv.put("END_DAT", day(end, "23:59:00"));
        return db.insert("NOTIFI", null, cv);
    }

    /**
     * Flattens the laid-out children of the list in order. A child that is itself a TextView is a
     * header and is written in brackets; any other child is a row, written as txt1/txt4/checked
     * followed by ";". For example, one weekly reminder gives "[Every week]Pills/15 minutes
     * before/true;".
     */
    static String list(MainActivity a) {
        RecyclerView r = a.findViewById(R.id.recycler);
        String s = "";
        for (int i = 0; i < r.getChildCount(); i++) {
            View v = r.getChildAt(i);
            if (v instanceof TextView) s += "[" + ((TextView) v).getText() + "]";
            else s += ((TextView) v.findViewById(R.id.txt1)).getText() + "/" + ((TextView) v.findViewById(R.id.txt4)).getText()
                    + "/" + ((SwitchCompat) v.findViewById(R.id.sw)).isChecked() + ";";
        }
        return s;
    }

    /**
     * The position is a child index and headers count as children, so with one header the first
     * reminder row is position 1. The switch is pressed during the click the way a real touch
     * would press it.
     */
    static void tapSwitch(MainActivity a, int position) {
        View sw = ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position).findViewById(R.id.sw);
        sw.setPressed(true);
        sw.performClick();
        sw.setPressed(false);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Changes c itself and returns it. Seconds and milliseconds are zeroed so the result can equal
     * an alarm time that trigger() has cut to whole seconds.
     */
    static Calendar time(Calendar c, int h, int min) {
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    @Test
    public void addSwitchAndEditReminders() {
        MainActivity a = openReminders();
        // An empty list shows the "no" view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no).getVisibility());
        idleClick(a.findViewById(R.id.fab));
        AddNotifi n = next(a);
        assertEquals(View.GONE, n.findViewById(R.id.delete).getVisibility());
        View save = n.findViewById(R.id.save);
        // Save starts disabled. The raw down/up touch below must not insert anything, and row
        // gives "" when the query has no rows.
        assertFalse(save.isEnabled());
        save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        save.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("", row(db, "SELECT ID FROM NOTIFI"));
        ((TextView) n.findViewById(R.id.title)).setText("Pills");
        ((TextView) n.findViewById(R.id.content)).setText("after food");
        pickTime(n, 10, 0);
        assertTrue(text(n, R.id.time_text).startsWith("10:00"));
        idleClick(n.findViewById(R.id.period));
        choose(1);
        assertEquals("Every week", text(n, R.id.period_text));
        idleClick(n.findViewById(R.id.alert));
        choose(2);
        pickCell(n, R.id.icon, 3);
        pickCell(n, R.id.color, 2);
        idleClick(n.findViewById(R.id.save));
        assertTrue(n.isFinishing());
        // Expected columns in order: H 10, MIN 0, REPEAT 1 (the "Every week" chosen above), ALERT
        // 2, OFF 1, ICON 3 and COLOR 2 from the picked cells, and DAT today at 10:00:00.
        assertEquals("Pills|after food|10|0|1|2|1|3|2|" + day(Calendar.getInstance(), "10:00:00") + ";",
                row(db, "SELECT TITLE, SUBTITLE, H, MIN, REPEAT, ALERT, OFF, ICON, COLOR, DAT FROM NOTIFI"));

        back();
        assertEquals(View.GONE, a.findViewById(R.id.no).getVisibility());
        // One header plus one row, so the row's switch is at position 1.
        assertEquals("[Every week]Pills/15 minutes before/true;", list(a));
        tapSwitch(a, 1);
        assertEquals("0;", row(db, "SELECT OFF FROM NOTIFI"));
        assertEquals("[Every week]Pills/15 minutes before/false;", list(a));

        idleClick(a.findViewById(R.id.fab));
        n = next(a);
        // Picking the first suggestion brings back the earlier reminder's content, icon and color,
        // but the new row gets REPEAT 0.
        suggestion(n, 0);
        assertEquals("after food", text(n, R.id.content));
        idleClick(n.findViewById(R.id.save));
        assertEquals("Pills|after food|0|3|2;", row(db, "SELECT TITLE, SUBTITLE, REPEAT, ICON, COLOR FROM NOTIFI WHERE ID=2"));
        back();
        // The new "Every day" group is listed first, so the weekly row moves to child 3 (header,
        // row, header, row), which is the child clicked next.
        assertEquals("[Every day]Pills/At the time/true;[Every week]Pills/15 minutes before/false;", list(a));

        idleClick(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(3));
        n = next(a);
        assertEquals(View.VISIBLE, n.findViewById(R.id.delete).getVisibility());
        assertEquals("Every week", text(n, R.id.period_text));
        ((TextView) n.findViewById(R.id.title)).setText("Vitamins");
        idleClick(n.findViewById(R.id.save));
        back();
        // Saving from the editor leaves the switch checked again, though the weekly reminder was
        // switched off before the edit.
        assertEquals("[Every day]Pills/At the time/true;[Every week]Vitamins/15 minutes before/true;", list(a));
    }

    @Test
    public void switchingAReminderOnGivesAnAlarmThatPostsItsNotification() throws Exception {
        Calendar now = Calendar.getInstance();
        // Skips the test from 23:58 onward, that is, when minutes of the day reach 1438, so that
        // today's 23:59 is still ahead.
        Assume.assumeTrue(now.get(HOUR_OF_DAY) * 60 + now.get(MINUTE) < 23 * 60 + 58);
        reminder("Call mum", 0, now, 23, 59, 0, 0, at(YEAR, 50));
        MainActivity a = openReminders();
        // The reminder is stored with OFF 0; tapping its switch sets OFF to 1, and MyNotifiBord's
        // alarm, once fired, schedules Notifi's alarm.
        tapSwitch(a, 1);
        assertEquals("1;", row(db, "SELECT OFF FROM NOTIFI"));
        fire(alarm(MyNotifiBord.class));
        ShadowAlarmManager.ScheduledAlarm al = alarm(Notifi.class);
        // Dividing by 1000 and multiplying back drops the milliseconds, so a trigger of
        // 23:59:00.123 compares as 23:59:00.000 today.
        assertEquals(time(Calendar.getInstance(), 23, 59).getTimeInMillis(), al.triggerAtTime / 1000 * 1000);
        fire(al);
        assertEquals("Call mum", notifications().getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals("note", notifications().getAllNotifications().get(0).extras.getString("android.text"));

        ((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        tapSwitch(a, 1);
        assertEquals("0;", row(db, "SELECT OFF FROM NOTIFI"));
        assertNull(alarm(MyNotifiBord.class));
        // The Notifi alarm captured while the reminder was on is sent by hand after it is switched
        // off, and it must post nothing.
        al.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notifications().size());
    }

    /**
     * Scans every alarm the shadow AlarmManager holds and returns the first whose saved Intent has
     * "id" equal to the row id, or null if none does. The default of -1 never equals an id that
     * insert gave for a row it added.
     */
    static ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
        for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(al.operation).getSavedIntent().getIntExtra("id", -1) == id) return al;
        return null;
    }

    /**
     * Expects an alarm for the id; with none, alarmOf returns null and this line throws a
     * NullPointerException.
     */
    static long trigger(long id) {
        return alarmOf(id).triggerAtTime / 1000 * 1000;
    }

    @Test
    public void repeatRulesGiveTheNextAlarmAndTheEndDateStopsIt() {
        Calendar now = Calendar.getInstance();
        int m = now.get(HOUR_OF_DAY) * 60 + now.get(MINUTE);
        // The upper bound keeps now before 23:50, so today's 23:54 trigger is still in the future.
        Assume.assumeTrue(m > 5 && m < 23 * 60 + 50);
        Calendar far = at(YEAR, 50);
        // Both reminders fire today at 23:59. The checks below show that ALERT 1 moves the trigger
        // to 23:54, while ALERT 6 leaves it at 23:59.
        long daily = reminder("Daily", 0, now, 23, 59, 1, 1, far);
        long dayLead = reminder("Day lead", 0, now, 23, 59, 6, 1, far);
        // These three weekly reminders differ only in their start dates: week gets an alarm today
        // at 23:59, while notWeek and weekAhead get none.
        long week = reminder("Week", 1, at(DAY_OF_MONTH, -14), 23, 59, 0, 1, far);
        long notWeek = reminder("Not this week", 1, at(DAY_OF_MONTH, -13), 23, 59, 0, 1, far);
        long weekAhead = reminder("From tomorrow", 1, at(DAY_OF_MONTH, 1), 23, 59, 0, 1, far);
        Calendar month = at(MONTH, -1);
        long monthly = reminder("Month", 2, month, 0, 1, 0, 1, far);
        long once = reminder("Once", 3, at(DAY_OF_MONTH, 1), 10, 0, 1, 1, at(DAY_OF_MONTH, 1));
        long off = reminder("Off", 0, now, 23, 59, 0, 0, far);
        long ended = reminder("Ended", 0, at(DAY_OF_MONTH, -5), 23, 59, 0, 1, at(DAY_OF_MONTH, -1));
        // A single broadcast to MyNotifiBord schedules alarms for every row, and idling runs the
        // receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), MyNotifiBord.class));
        ShadowLooper.idleMainLooper();

        assertEquals(time(Calendar.getInstance(), 23, 54).getTimeInMillis(), trigger(daily));
        assertEquals(time(Calendar.getInstance(), 23, 59).getTimeInMillis(), trigger(dayLead));
        assertEquals(time(Calendar.getInstance(), 23, 59).getTimeInMillis(), trigger(week));
        assertNull(alarmOf(notWeek));
        assertNull(alarmOf(weekAhead));
        // The expected monthly trigger takes today at 00:01, moves it to the day of the month that
        // month has, then adds one month. For example, if month is on the 15th, the trigger is
        // 00:01 on the 15th of next month.
        Calendar c = time(Calendar.getInstance(), 0, 1);
        c.set(DAY_OF_MONTH, month.get(DAY_OF_MONTH));
        c.add(MONTH, 1);
        assertEquals(c.getTimeInMillis(), trigger(monthly));
        // REPEAT 3 with ALERT 1 at 10:00 triggers at 09:55 on the reminder's own date.
        assertEquals(time(at(DAY_OF_MONTH, 1), 9, 55).getTimeInMillis(), trigger(once));
        assertNull(alarmOf(off));
        fire(alarmOf(daily));
        fire(alarmOf(dayLead));
        fire(alarmOf(ended));
        // Three alarms are fired but only two notifications appear, so Ended, whose end date has
        // passed, posts none.
        assertEquals(2, notifications().size());
    }
}
