/*
 * Broadcast receiver that, each time it fires, reads every NOTIFI row with OFF=1 and works out
 * that row's next alarm time. The time comes from the row's REPEAT mode, hour, minute, date and
 * lead time. It then sets a wake-up alarm aimed at Notifi carrying the row's id, title and
 * subtitle. Rows are walked from last to first, and any time not in the future is skipped. It ends
 * by arming itself for one second past the next midnight with a daily repeat, so the alarms are
 * re-planned once a day.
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
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MyNotifiBord extends BroadcastReceiver {
    Context ctx;
    private Bundle bundle;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Lead times in milliseconds, indexed by the ALERT column and subtracted from the target time.
     * Index 1 is 300000 ms, or 5 minutes; index 6 is 86400000 ms, or one day.
     */
    int alert[] = {0, 300000, 900000, 1800000, 3600000, 7200000, 86400000};


    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        sendNotif();
    }


    void sendNotif() {

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        DB dbHelper = new DB(ctx);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor c;

        c = database.query("NOTIFI", null, "OFF=1", null, null, null, null);
        if (c.moveToLast()) {
            do {

                //intent for notification
                Intent i = new Intent(ctx, Notifi.class);
                // A fresh Bundle per row, so extras from one row never carry into another row's
                // intent.
                bundle = new Bundle();
                bundle.putInt("id", c.getInt(0));
                bundle.putString("title", c.getString(c.getColumnIndex("TITLE")));
                bundle.putString("subtitle", c.getString(c.getColumnIndex("SUBTITLE")));
                // dat is today's date at the moment of scheduling, not the row's DAT.
                bundle.putString("dat", DateFormat.format("yyyy-MM-dd", Calendar.getInstance()).toString());
                i.putExtras(bundle);
                // Request code is row id plus 10000, so each row gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT lets a later run replace that row's extras instead of adding
                // a second intent.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, c.getInt(0) + 10000, i, PendingIntent.FLAG_UPDATE_CURRENT);

                // Stays 0 if no branch sets it; 0 is never later than now, so no alarm is set for
                // such a row.
                long time = 0;


                if (c.getInt(c.getColumnIndex("REPEAT")) == 0) {

                    Calendar calendar7 = Calendar.getInstance();
                    calendar7.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
                    calendar7.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
                    calendar7.set(Calendar.SECOND, 0);

                    // REPEAT 0 fires today at H:MIN minus the lead; here ALERT 6 is treated as no
                    // lead. Example: H 9, MIN 30, ALERT 1 gives today at 09:25.
                    time = calendar7.getTimeInMillis() - (c.getInt(c.getColumnIndex("ALERT")) != 6 ? alert[c.getInt(c.getColumnIndex("ALERT"))] : alert[0]);


                } else if (c.getInt(c.getColumnIndex("REPEAT")) == 3) {

                    Calendar calendar2 = Calendar.getInstance();
                    Date date2 = new Date();
                    try {
                        date2 = dateFormat.parse(c.getString(c.getColumnIndex("DAT")));
                    } catch (ParseException e) {

                    }
                    // REPEAT 3 uses DAT's own date. If DAT fails to parse, date2 keeps the current
                    // moment, so the alarm falls on today.
                    calendar2.setTimeInMillis(date2.getTime());
                    calendar2.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
                    calendar2.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
                    calendar2.set(Calendar.SECOND, 0);

                    time = calendar2.getTimeInMillis() - alert[c.getInt(c.getColumnIndex("ALERT"))];


                } else if (c.getInt(c.getColumnIndex("REPEAT")) == 1) {

                    Calendar calendar2 = Calendar.getInstance();
                    calendar2.set(Calendar.HOUR_OF_DAY, 0);
                    calendar2.set(Calendar.MINUTE, 0);
                    calendar2.set(Calendar.SECOND, 0);
                    calendar2.set(Calendar.MILLISECOND, 0);

                    // calendar was taken at the start of sendNotif, so date1 is the current
                    // moment, not midnight.
                    long date1 = calendar.getTimeInMillis();


                    Date date2 = new Date();
                    try {
                        date2 = dateFormat.parse(c.getString(c.getColumnIndex("DAT")));
                    } catch (ParseException e) {

                    }
                    calendar2.setTimeInMillis(date2.getTime());
                    calendar2.set(Calendar.HOUR_OF_DAY, 0);
                    calendar2.set(Calendar.MINUTE, 0);
                    calendar2.set(Calendar.SECOND, 0);
                    calendar2.set(Calendar.MILLISECOND, 0);


                    long date22 = calendar2.getTimeInMillis() - alert[c.getInt(c.getColumnIndex("ALERT"))];


                    // Example: DAT two weeks ago, ALERT 0, now 10:00. diff is 14 days 10 hours,
                    // toDays truncates to 14, and 14 % 7 is 0, so an alarm is set for today at
                    // H:MIN. A DAT still in the future gives a negative diff and no alarm.
                    long diff = date1 - date22;

                    long day = TimeUnit.MILLISECONDS.toDays(diff);


                    if (diff >= 0 && day % 7 == 0) {

                        Calendar calendar3 = Calendar.getInstance();

                        calendar3.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
                        calendar3.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
                        calendar3.set(Calendar.SECOND, 0);
                        calendar3.set(Calendar.MILLISECOND, 0);

                        time = calendar3.getTimeInMillis() - alert[c.getInt(c.getColumnIndex("ALERT"))];

                    }

                } else if (c.getInt(c.getColumnIndex("REPEAT")) == 2) {


                    //get day
                    Calendar calendar5 = Calendar.getInstance();
                    Date date2 = new Date();
                    try {
                        date2 = dateFormat.parse(c.getString(c.getColumnIndex("DAT")));
                    } catch (ParseException e) {

                    }
                    calendar5.setTimeInMillis(date2.getTime());
                    // REPEAT 2 takes only the day of month from DAT.
                    int day = calendar5.get(Calendar.DAY_OF_MONTH);


                    Calendar calendar6 = Calendar.getInstance();
                    calendar6.set(Calendar.DAY_OF_MONTH, day);
                    calendar6.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
                    calendar6.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
                    calendar6.set(Calendar.SECOND, 0);
                    calendar6.set(Calendar.MILLISECOND, 0);

                    time = calendar6.getTimeInMillis() - alert[c.getInt(c.getColumnIndex("ALERT"))];

                    // Example: DAT on the 10th and today is the 15th. The 10th of this month has
                    // passed, so one month is added and the alarm goes to the 10th of next month.
                    if (time < Calendar.getInstance().getTimeInMillis()) {
                        calendar6.add(Calendar.MONTH, 1);
                        time = calendar6.getTimeInMillis() - alert[c.getInt(c.getColumnIndex("ALERT"))];
                    }

                }

                // Times already passed today are dropped, not moved forward.
                if (time > Calendar.getInstance().getTimeInMillis()) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
                }


            } while (c.moveToPrevious());
        }

        c.close();
        dbHelper.close();


        //schedule for next day
        Intent i = new Intent(ctx, MyNotifiBord.class);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 111111, i, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar2 = Calendar.getInstance();
        // A lenient Calendar rolls an overflowing day into the next month, so the 31st becomes the
        // 1st.
        calendar2.set(Calendar.DAY_OF_MONTH, calendar2.get(Calendar.DAY_OF_MONTH) + 1);
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 1);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(), pi);
        // Both calls use the same PendingIntent, so AlarmManager lets the repeating alarm replace
        // the one-shot one. It first fires at 00:00:01 tomorrow and then every 86400000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);

    }

}
