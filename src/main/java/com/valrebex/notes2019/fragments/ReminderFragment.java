/*
 * Shows the reminders stored in the NOTIFI table as a list grouped by repeat period, with a header
 * row before each group. onCreateView opens the database, the alarm broadcast and the adapter, and
 * onResume then calls load_notifi, which rebuilds the shared arr_notifi list that NotifiAdapter
 * reads for every count, view type and bind. Flipping a row's switch writes the OFF column back to
 * the table and, when turned on, schedules an immediate broadcast to MyNotifiBord. Tapping a row
 * or the floating button opens AddNotifi, with or without a row id. The database helper is opened
 * in onCreateView and closed in onDestroyView, so load_notifi only works while a view exists.
 */
package com.valrebex.notes2019.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrebex.notes2019.AddNotifi;
import com.valrebex.notes2019.ArrayResource;
import com.valrebex.notes2019.DB;
import com.valrebex.notes2019.MyNotifiBord;
import com.valrebex.notes2019.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ReminderFragment extends Fragment {

    private View root;
    SQLiteDatabase database;
    Context ctx;
    DB db;
    private SharedPreferences sp;
    private TextView no_notifi;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    private String[] alertArray, periodArray;
    private String time_format;

    private NotifiAdapter adapter_notifi;
    /**
     * Holds header and reminder rows in display order; it is a field, so it survives view
     * recreation until the next load_notifi clears it.
     */
    ArrayList<TypeNotifi> arr_notifi = new ArrayList<>();

    /**
     * Parses the DAT column; kk is the 1 to 24 hour field, so a stored value such as "2019-03-01
     * 14:30:00" parses as 14:30 that day.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up reminders added or edited in AddNotifi, since that
        // screen is started without waiting for a result.
        load_notifi();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the helper opened in onCreateView; a recreated view opens a new DB, so database
        // is reassigned before the next load.
        db.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ctx = getContext();
        root = inflater.inflate(R.layout.fragment_reminder, container, false);

        sp = PreferenceManager.getDefaultSharedPreferences(ctx);

        db = new DB(ctx);
        database = db.getWritableDatabase();

        // Follows the device clock setting: hour 14 and minute 5 later display as "14:05" with
        // kk:mm or "02:05 PM" with hh:mm a.
        if (DateFormat.is24HourFormat(ctx)) {
            time_format = "kk:mm";
        } else {
            time_format = "hh:mm a";
        }

        FloatingActionButton fab = (FloatingActionButton) root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts AddNotifi with no extras, unlike a row tap, which passes the row id under
                // "id".
                startActivity(new Intent(ctx, AddNotifi.class));
            }
        });

        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(ctx, MyNotifiBord.class);
        // Request code 8888888 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so every later alarmManager.set replaces the previous alarm rather than adding another.
        pendingIntent = PendingIntent.getBroadcast(ctx, 8888888, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // These arrays are indexed directly by the stored ALERT and REPEAT values, so those
        // columns must stay within the array bounds.
        alertArray = getResources().getStringArray(R.array.alert);
        periodArray = getResources().getStringArray(R.array.period);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ctx);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter_notifi = new NotifiAdapter();
        recyclerView.setAdapter(adapter_notifi);
        recyclerView.setHasFixedSize(true);

        no_notifi = (TextView) root.findViewById(R.id.no);
        // On first creation the list is still empty here, so the placeholder shows until onResume
        // loads rows; on a recreated view it reflects the previous load.
        if (arr_notifi.size() > 0) {
            no_notifi.setVisibility(View.GONE);
        } else {
            no_notifi.setVisibility(View.VISIBLE);
        }

        return root;
    }

    void load_notifi() {

        arr_notifi.clear();

        // Sorting by REPEAT first keeps all rows of one period together, which the single-pass
        // header insertion below depends on; within a period, rows run by hour then minute.
        Cursor cursor = database.query("NOTIFI", null, null, null, null, null, "REPEAT ASC, H ASC, MIN ASC");
        if (cursor.moveToFirst()) {
            // Starting at -1, which no array index can equal, forces a header before the first
            // row; for REPEAT values 0, 0, 2 the list becomes header, item, item, header, item.
            int headerRepeat = -1;
            do {

                // a header row starts each new repeat period
                if (headerRepeat != cursor.getInt(cursor.getColumnIndex("REPEAT"))) {
                    headerRepeat = cursor.getInt(cursor.getColumnIndex("REPEAT"));
                    // Type 0 marks a header; only title, the period name, is used when binding it.
                    arr_notifi.add(new TypeNotifi(0, 0, 0, "", 0, "", 0, periodArray[headerRepeat], 0, "", 0, 0, "", 0, 0, 0));
                }

                // If parsing fails, the current time is kept, so the row shows today's date
                // instead of being dropped.
                Date startDate = new Date();
                try {
                    startDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // The first column of the query is taken as the row id used by the switch update
                // and the edit screen; OFF becomes check, so a stored 1 shows the switch on.
                arr_notifi.add(new TypeNotifi(1, cursor.getInt(cursor.getColumnIndex("H")), cursor.getInt(cursor.getColumnIndex("MIN")), cursor.getString(cursor.getColumnIndex("TITLE")),
                        cursor.getInt(cursor.getColumnIndex("REPEAT")), DateFormat.format(getString(R.string.date_format3), startDate.getTime()).toString(), cursor.getInt(cursor.getColumnIndex("OFF")),
                        cursor.getString(cursor.getColumnIndex("TITLE")), cursor.getInt(0), cursor.getString(cursor.getColumnIndex("SUBTITLE")), cursor.getInt(cursor.getColumnIndex("VID")),
                        cursor.getInt(cursor.getColumnIndex("ALERT")), cursor.getString(cursor.getColumnIndex("SOURCE")), cursor.getInt(cursor.getColumnIndex("M")), cursor.getInt(cursor.getColumnIndex("COLOR")),
                        cursor.getInt(cursor.getColumnIndex("ICON"))));

            } while (cursor.moveToNext());
        }
        cursor.close();
        // The null check covers a call before onCreateView has found the placeholder view.
        if (no_notifi != null) {
            if (arr_notifi.size() > 0) {
                no_notifi.setVisibility(View.GONE);
            } else {
                no_notifi.setVisibility(View.VISIBLE);
            }
        }
        adapter_notifi.notifyDataSetChanged();
    }

    /**
     * One entry of arr_notifi; type 0 is a header and any other value an item, and data and title
     * both receive TITLE for item rows.
     */
    public class TypeNotifi {
        public int h, min, period, check, id, alert, type, m, vid;
        public String data, title, subtitle, date, source;
        int color, icon;

        public TypeNotifi(int type, int h, int min, String data, int period, String date, int check, String title, int id, String subtitle, int vid, int alert, String source, int m, int color, int icon) {
            this.h = h;
            this.min = min;
            this.period = period;
            this.date = date;
            this.check = check;
            this.data = data;
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.vid = vid;
            this.source = source;
            this.alert = alert;
            this.type = type;
            this.m = m;
            this.color = color;
            this.icon = icon;
        }
    }

    /**
     * Reads arr_notifi directly, so every change to that list must be followed by a notify call
     * before the RecyclerView reads it again.
     */
    public class NotifiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public TextView headerTitle;

            public HeaderViewHolder(View v) {
                super(v);
                headerTitle = (TextView) itemView.findViewById(R.id.header_id);
            }
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txt1, txt2, txt3, txt4, time;
            public SwitchCompat sw;
            public ImageView iw;

            public MyViewHolder(View view) {
                super(view);
                time = (TextView) view.findViewById(R.id.time);
                txt1 = (TextView) view.findViewById(R.id.txt1);
                txt2 = (TextView) view.findViewById(R.id.txt2);
                txt3 = (TextView) view.findViewById(R.id.txt3);
                txt4 = (TextView) view.findViewById(R.id.txt4);
                iw = (ImageView) view.findViewById(R.id.icon);
                sw = (SwitchCompat) view.findViewById(R.id.sw);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType){
                case TYPE_HEADER:
                    View v1 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list_notifi_header, parent, false);
                    return new HeaderViewHolder(v1);
                case TYPE_ITEM:
                    View v2 = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list_notifi, parent, false);
                    return new MyViewHolder(v2);
                default:
                    // Unreachable while getItemViewType only returns TYPE_HEADER or TYPE_ITEM.
                    throw new RuntimeException("No match for " + viewType + ".");
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {

            if (viewHolder instanceof HeaderViewHolder) {
                final HeaderViewHolder vh = (HeaderViewHolder) viewHolder;
                vh.headerTitle.setText(arr_notifi.get(position).title);
            } else if (viewHolder instanceof MyViewHolder){
                final MyViewHolder vh = (MyViewHolder) viewHolder;

                // Only the hour and minute are set on today's date, because just the time part is
                // formatted.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, arr_notifi.get(position).h);
                calendar.set(Calendar.MINUTE, arr_notifi.get(position).min);

                vh.time.setText(DateFormat.format(time_format, calendar));

                vh.txt1.setText(arr_notifi.get(position).title);
                if (arr_notifi.get(position).subtitle.length() > 0) {
                    vh.txt2.setVisibility(View.VISIBLE);
                    vh.txt2.setText(arr_notifi.get(position).subtitle);
                } else {
                    vh.txt2.setVisibility(View.GONE);
                }
                if (!arr_notifi.get(position).date.equals("")) {
                    vh.txt3.setVisibility(View.VISIBLE);
                    vh.txt3.setText(arr_notifi.get(position).date);
                } else {
                    vh.txt3.setVisibility(View.GONE);
                }

                // Both branches show the same alert text; a nonzero m only differs by hiding the
                // date line even when a date exists.
                if (arr_notifi.get(position).m == 0) {
                    vh.txt4.setText(alertArray[arr_notifi.get(position).alert]);
                } else {
                    vh.txt4.setText(alertArray[arr_notifi.get(position).alert]);
                    vh.txt3.setVisibility(View.GONE);
                }

                // icon and color index the ArrayResource tables, and the color is multiplied into
                // the icon's background drawable.
                vh.iw.setImageResource(ArrayResource.icons[arr_notifi.get(position).icon]);
                vh.iw.getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[arr_notifi.get(position).color]), PorterDuff.Mode.MULTIPLY);

                if (arr_notifi.get(position).check == 1) {
                    vh.sw.setChecked(true);
                } else {
                    vh.sw.setChecked(false);
                }

                // The listener captures this bind's position; that stays correct only because
                // every list change calls notifyDataSetChanged and rebinds.
                vh.sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // only react to user taps, not to setChecked during binding
                        if (buttonView.isPressed()) {
                            ContentValues cv = new ContentValues();
                            if (isChecked) {
                                cv.put("OFF", 1);
                                arr_notifi.get(position).check = 1;

                                Calendar c1 = Calendar.getInstance();
                                long mills = c1.getTimeInMillis();
                                // The trigger time is the current moment, so the broadcast to
                                // MyNotifiBord fires right away rather than at the row's own time.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, mills, pendingIntent);
                            } else {
                                cv.put("OFF", 0);
                                arr_notifi.get(position).check = 0;
                            }

                            // Updates just the tapped row by its id; the in-memory check was
                            // already changed above, so the redraw matches without reloading.
                            database.update("NOTIFI", cv, "id=" + arr_notifi.get(position).id, null);

                            notifyDataSetChanged();
                        }
                    }
                });

                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i1 = new Intent(ctx, AddNotifi.class);
                        Bundle bundle1 = new Bundle();
                        bundle1.putInt("id", arr_notifi.get(position).id);
                        i1.putExtras(bundle1);
                        startActivity(i1);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return arr_notifi.size();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;
            // Any type other than 0 is drawn as a reminder row, so only header entries need type
            // 0.
            switch (arr_notifi.get(position).type) {
                case 0:
                    viewType = TYPE_HEADER;
                    break;
                case 1:
                    viewType = TYPE_ITEM;
                    break;
                default:
                    viewType = TYPE_ITEM;
            }
            return viewType;
        }
    }

}
