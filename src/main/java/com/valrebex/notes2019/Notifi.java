/*
 * Broadcast receiver that posts a reminder notification for a NOTIFI row when an alarm fires. It
 * makes sure "channel1" exists on API 26+, reads title, subtitle, id and date from the intent
 * extras, and posts only if the row with that id has OFF=1 and its DAT to END_DAT range covers the
 * given date. The row's ICON and COLOR indexes choose the small icon and accent colour, and a tap
 * opens MainActivity with "vid" set to 6.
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

public class Notifi extends BroadcastReceiver {
    private Bundle bundle,extras;
    private int id,color,icon;
    private String title,subtitle,descr;
    private SharedPreferences prefs;
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel1", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.app_name));
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        extras = intent.getExtras();
        // Extras are read without a null check, so the broadcast must carry a bundle.
        title = extras.getString("title");
        subtitle = extras.getString("subtitle");

        DB db = new DB(context);
        SQLiteDatabase database = db.getWritableDatabase();

        // the date is bound as an argument; a missing one is compared as the text "null"
        String dat = String.valueOf(extras.getString("dat"));
        // date() drops the time part, so a row counts on every day from its start date to its end
        // date inclusive; with no match nothing is posted.
        Cursor cursor = database.query("NOTIFI", null, "OFF=1 AND id="+extras.getInt("id")+" AND (date(DAT)<=? AND date(END_DAT)>=?)", new String[]{dat, dat}, null, null, null);

        if (cursor.moveToFirst()) {
            // ICON and COLOR hold indexes into the shared ArrayResource arrays, not resource ids.
            icon = ArrayResource.icons[cursor.getInt(cursor.getColumnIndex("ICON"))];
            color = ContextCompat.getColor(context,ArrayResource.colors[cursor.getInt(cursor.getColumnIndex("COLOR"))]);

            bundle = new Bundle();
            bundle.putInt("vid", 6);

            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtras(bundle);

            // Fixed request code with FLAG_CANCEL_CURRENT: each post cancels the earlier
            // PendingIntent under this code and makes a new one.
            PendingIntent pen_intent = PendingIntent.getActivity(context,333333, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1")
                    .setColor(color)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pen_intent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setSmallIcon(icon);

            long[] pattern = new long[]{500, 500, 500, 500};
            builder.setVibrate(pattern);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            builder.setContentText(subtitle).setTicker(title);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channel1");
                builder.setOnlyAlertOnce(true);
            }

            id = cursor.getInt(0);
            mNotificationManager.notify(id+1000, builder.build());
        }
        // Closed whether or not a row matched.
        cursor.close();
        db.close();
    }
}
