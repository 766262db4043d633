/*
 * Broadcast receiver that posts an event notification when an alarm for an EVENTS row fires. It
 * registers "channel1" on API 26+, looks up the row with the extras' id whose DAT to END_DAT date
 * range covers the "dat" extra, and posts only if that row's stored hour and minute equal the "h"
 * and "min" extras. The row's ICON and COLOR indexes pick the small icon and colour, and a tap
 * opens MainActivity with an empty bundle.
 */
package com.valrebex.notes2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

public class Notifi2 extends BroadcastReceiver {
    private int id,color,icon;
    private String descr;

    private Bundle extras;
    private SharedPreferences prefs;
    String title;
    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same channel id as Notifi but requested with low importance.
            NotificationChannel channel = new NotificationChannel("channel1", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(context.getString(R.string.app_name));
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        extras = intent.getExtras();

        DB db = new DB(context);
        SQLiteDatabase database = db.getWritableDatabase();

        // the date is bound as an argument; a missing one is compared as the text "null"
        String dat = String.valueOf(extras.getString("dat"));
        // strftime returns the start time's minute and hour as two-digit text under the aliases M
        // and H; results are ordered by ID, so moveToLast takes the highest-ID match.
        Cursor cursor = database.query("EVENTS",new String[]{"TITLE","DAT","ICON","COLOR","END_DAT","ID","ID_PARENT","strftime('%M',DAT) as M","strftime('%H',DAT) as H"}, "(date(DAT)<=? AND date(END_DAT)>=?) AND (ID="+extras.getInt("id")+")",new String[]{dat, dat},null,null," ID");

        if (cursor.moveToLast()) {
            icon = ArrayResource.icons[cursor.getInt(cursor.getColumnIndex("ICON"))];
            color = ContextCompat.getColor(context,ArrayResource.colors[cursor.getInt(cursor.getColumnIndex("COLOR"))]);


            // parseInt turns text such as "07" into 7 for the int comparison; a missing "h" or
            // "min" extra reads as 0, which matches only a start at hour or minute zero.
            if (extras.getInt("h")==Integer.parseInt(cursor.getString(cursor.getColumnIndex("H")))&&extras.getInt("min")==Integer.parseInt(cursor.getString(cursor.getColumnIndex("M")))) {
                id = cursor.getInt(cursor.getColumnIndex("ID"));
                Bundle bundle = new Bundle();
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.putExtras(bundle);
                title = cursor.getString(cursor.getColumnIndex("TITLE"));

                // Fixed request code with FLAG_CANCEL_CURRENT, so each post replaces the earlier
                // PendingIntent under this code.
                PendingIntent pen_intent = PendingIntent.getActivity(context,888887777, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1")
                        .setColor(color)
                        .setContentTitle(title)
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pen_intent)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setSmallIcon(icon);

                long[] pattern = new long[]{500, 500, 500, 500};
                builder.setVibrate(pattern);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                builder.setContentText(descr).setTicker(title);

                // The 2000 offset sets these ids apart from Notifi's 1000.
                mNotificationManager.notify(id + 2000, builder.build());

            }
            while (cursor.moveToNext()) {

            }
        }
        // Closed whether or not a row matched or the time check passed.
        cursor.close();
        db.close();
    }
}
