/*
 * Broadcast receiver that plans event reminders for today and the next two days. For each day it
 * queries EVENTS whose DAT to END_DAT span covers that day. It keeps those whose REPEAT rule
 * matches the day, by weekday, day of month, or day and month; other REPEAT values match every
 * day. For each match it sets an alarm aimed at Notifi2 at the event's hour and minute on that
 * day, minus a lead time. Like MyNotifiBord, it finishes by arming itself for just after the next
 * midnight with a daily repeat, under its own request code.
 */
package com.valrebex.notes2019;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyNotifiBord2 extends BroadcastReceiver {
    Context ctx;
    String[] day = new String[3];
    String[] dat = new String[3];
    int[] weekdays = new int[3];
    String[] dat2 = new String[3];
    private Bundle bundle;
    private String[] day2 = new String[3];
    private String[] day3 = new String[3];
    /**
     * Lead times in milliseconds, indexed by TypeTodo.alert. Index 2 is 600000 ms, or 10 minutes;
     * the last, 259200000 ms, is three days.
     */
    int[] alert = {0, 300000, 600000, 900000, 1200000, 1500000, 1800000, 3600000, 7200000, 10800000, 14400000, 86400000, 172800000, 259200000};

    ArrayList<Integer> ids = new ArrayList<>();

    /**
     * One matched occurrence: the event id, its start hour and minute, a lead index, and the
     * yyyy-MM-dd day it falls on.
     */
    public class TypeTodo {
        public int id;
        public int repeat;
        public int alert;
        public int min;
        public int h;
        public String dat;


        public TypeTodo(int id, int repeat, int alert, int h, int min, String dat) {
            this.id = id;
            this.repeat = repeat;
            this.alert = alert;
            this.min = min;
            this.h = h;
            this.dat = dat;

        }
    }

    ArrayList<TypeTodo> items2 = new ArrayList<>();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");


    @Override
    public void onReceive(Context context, Intent intent) {

        ctx = context;
        sendNotif();
    }


    void sendNotif() {

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        DB dbHelper = new DB(ctx);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor c;

        //day values for today and the next two days
        Calendar calendar2 = Calendar.getInstance();

        // Index 0 is today; each pass formats the day and then advances it by one, so index 2 is
        // the day after tomorrow.
        for (int i = 0; i < 3; i++) {

            day2[i] = DateFormat.format("dd", calendar2).toString();
            day3[i] = DateFormat.format("dd MMM", calendar2).toString();
            dat2[i] = DateFormat.format("yyyy-MM-dd", calendar2).toString();
            // Calendar numbers Sunday as 1, so subtracting 1 gives 0 to 6 with Sunday as 0. That
            // is the same scale SQLite strftime('%w') uses for W.
            weekdays[i] = calendar2.get(Calendar.DAY_OF_WEEK) - 1;
            calendar2.add(Calendar.DAY_OF_MONTH, 1);
        }

        for (int j = 0; j < 3; j++) {

            // Both lists hold one day's matches and are cleared before each of the three queries.
            ids.clear();
            items2.clear();
            // date() cuts the stored timestamps to the day, so they compare as yyyy-MM-dd strings
            // with dat2[j]. Rows come back ordered by start hour, then minute.
            c = database.rawQuery("SELECT ID, ICON, COLOR, DAT, END_DAT, REPEAT, ALERT, strftime('%w',DAT) as W,strftime('%M',DAT) as M,strftime('%H',DAT) as H FROM EVENTS  WHERE (date(DAT)<='" + dat2[j] + "' AND date(END_DAT)>='" + dat2[j] + "') ORDER BY H, M ", null);
            if (c.moveToFirst()) {
                do {

                    Date date2 = new Date();
                    try {
                        date2 = dateFormat2.parse(c.getString(c.getColumnIndex("DAT")));
                    } catch (ParseException e) {

                    }
                    calendar2 = Calendar.getInstance();
                    // If DAT fails to parse, date2 keeps the current moment, and the matching
                    // below uses today's day and time instead.
                    calendar2.setTime(date2);

                    if (c.getInt(c.getColumnIndex("REPEAT")) == 1) { //every week

                        if (weekdays[j] == c.getInt(c.getColumnIndex("W"))) {
                            items2.add(new TypeTodo(c.getInt(0), c.getInt(5), c.getInt(6), calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE), dat2[j]));
                        }

                    } else if (c.getInt(c.getColumnIndex("REPEAT")) == 2) { //every month


                        // Compares the two-digit day of month, so an event started on the 5th
                        // matches each 5th within its span.
                        if (day2[j].equals(DateFormat.format("dd", calendar2).toString())) {
                            items2.add(new TypeTodo(c.getInt(0), c.getInt(5), c.getInt(6), calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE), dat2[j]));
                        }

                    } else if (c.getInt(c.getColumnIndex("REPEAT")) == 3) { //every year

                        // Compares day plus month name, so a yearly event matches once a year.
                        if (day3[j].equals(DateFormat.format("dd MMM", calendar2).toString())) {
                            items2.add(new TypeTodo(c.getInt(0), c.getInt(5), c.getInt(6), calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE), dat2[j]));
                        }

                    } else {
                        // Any other REPEAT value fires on every day of the span.
                        items2.add(new TypeTodo(c.getInt(0), c.getInt(5), c.getInt(6), calendar2.get(Calendar.HOUR_OF_DAY), calendar2.get(Calendar.MINUTE), dat2[j]));
                    }


                } while (c.moveToNext());
            }

            for (int i = 0; i < items2.size(); i++) {



                //intent for notification
                Intent i2 = new Intent(ctx, Notifi2.class);
                bundle = new Bundle();
                bundle.putInt("id", items2.get(i).id);
                bundle.putInt("h", items2.get(i).h);
                bundle.putInt("min", items2.get(i).min);
                bundle.putString("dat", items2.get(i).dat);
                i2.putExtras(bundle);
                // Adding j*10000 keeps one event's alarms for the three days apart. Example: event
                // 5 gets 10005 today, 20005 tomorrow and 30005 the day after.
                PendingIntent pi2 = PendingIntent.getBroadcast(ctx, items2.get(i).id + 10000+j*10000, i2, PendingIntent.FLAG_UPDATE_CURRENT);


                Calendar calendar21 = Calendar.getInstance();
                Date date21 = new Date();
                try {
                    date21 = dateFormat.parse(items2.get(i).dat);
                } catch (ParseException e) {

                }
                calendar21.setTimeInMillis(date21.getTime());

                calendar21.set(Calendar.HOUR_OF_DAY, items2.get(i).h);
                calendar21.set(Calendar.MINUTE, items2.get(i).min);
                calendar21.set(Calendar.SECOND, 0);

                // Example: tomorrow's occurrence of an event at 14:00 with lead index 1 gives
                // tomorrow at 13:55.
                long time = calendar21.getTimeInMillis() - alert[items2.get(i).alert];


                // Times already past, such as events earlier today, are skipped.
                if (time > Calendar.getInstance().getTimeInMillis()) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi2);

                }

            }

            c.close();

        }
        dbHelper.close();

        //schedule for next day

        Intent i2 = new Intent(ctx, MyNotifiBord2.class);
        PendingIntent pi2 = PendingIntent.getBroadcast(ctx, 2222222, i2, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar4 = Calendar.getInstance();

        calendar4.set(Calendar.DAY_OF_MONTH, calendar4.get(Calendar.DAY_OF_MONTH) + 1);
        calendar4.set(Calendar.HOUR_OF_DAY, 0);
        calendar4.set(Calendar.MINUTE, 0);
        calendar4.set(Calendar.SECOND, 1);


        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar4.getTimeInMillis(), pi2);
        // Same pairing as in MyNotifiBord: the repeating call with the same PendingIntent
        // supersedes the one-shot set. It first fires at 00:00:01 tomorrow and then daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar4.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi2);


    }

}
