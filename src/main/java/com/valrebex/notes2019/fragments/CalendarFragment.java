/*
 * Shows a month calendar of events from the EVENTS table: a 7-column, 42-cell grid on top and,
 * below it, the events of the selected day. A background task runs calculate(), which moves the
 * shared calendar to the grid's first cell and fills parallel per-cell arrays. It then calls
 * calc_data(), which maps each cell's date to icon and colour entries; the grid adapter reads
 * those arrays and that map. Tapping a cell copies that cell's array values into the sel_* fields,
 * and calc() reloads the day list. Both loaders filter by REPEAT: 1 matches the weekday, 2 the day
 * of month, 3 day and month, and any other value every day in the event's range.
 */
package com.valrebex.notes2019.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrebex.notes2019.ArrayResource;
import com.valrebex.notes2019.DB;
import com.valrebex.notes2019.Event;
import com.valrebex.notes2019.MainActivity;
import com.valrebex.notes2019.R;
import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarFragment extends Fragment {
    private SharedPreferences sp;
    /**
     * Month on screen. calculate() walks it across the grid's 42 days and back, so after each run
     * it sits on day 1 of that month at midnight; month changes and getCurrMonth() read it on the
     * UI thread.
     */
    protected Calendar calendar;
    private RecyclerView gridview, gridview2;
    private MyAdapter adapter;
    private MyAdapter2 adapter2;
    /**
     * Task in flight, or null once onPostExecute has run; onResume starts a new task only when
     * this is null.
     */
    private MyTask mt;
    private SQLiteDatabase db;
    private DB dbHelper;
    private Context ctx;
    /**
     * Chosen in onCreateView from the device's 24-hour setting and used to format each listed
     * event's start time.
     */
    private String time_format;
    /**
     * Month names indexed by Calendar.MONTH, so getCurrMonth() needs them in January-first order.
     */
    private String[] arr_month;
    private int vid;
    ArrayList<Integer> vids = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();
    ArrayList<Integer> selected = new ArrayList<>();
    private int code;
    /**
     * Rows for the selected day, refilled by calc() and shown by adapter2.
     */
    ArrayList<TypeDay> items = new ArrayList<>();
    /**
     * Parallel per-cell arrays, all indexed by grid position 0..41 (six rows of seven) and filled
     * together in calculate(): days holds the day of month, weekdays the weekday with 0 = Sunday,
     * days_m the 0-based month and days_y the year.
     */
    int[] days = new int[42];
    int[] weekdays = new int[42];
    int[] days_m = new int[42];
    int[] days_y = new int[42];
    /**
     * days_dmy holds the yyyy-MM-dd keys used in the SQL range, in hashMap and in the today and
     * selection checks; days_dmy2 holds the display form from R.string.date_format; day2 and day3
     * hold the dd and dd MMM strings matched against monthly and yearly events.
     */
    String[] days_dmy = new String[42];
    String[] days_dmy2 = new String[42];
    String[] day2 = new String[42];
    String[] day3 = new String[42];
    /**
     * Icon entries per cell date. calc_data() rebuilds it under the fragment's lock on the task
     * thread, and the grid's bind reads it under the same lock.
     */
    Map<String, ArrayList<TypeMap>> hashMap = new HashMap<>();
    /**
     * Parses the DAT column; the add buttons also pass dates in this shape by appending 00:00:00
     * to sel_day.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
    int max;
    /**
     * sel_day is the selected day as yyyy-MM-dd for queries and highlighting; sel_day2 is the same
     * day formatted for the header text.
     */
    private String sel_day, sel_day2;
    /**
     * Compared against the event start's dd and dd MMM strings for monthly and yearly events.
     */
    private String sel_day_d, sel_d_m;
    private int sel_w;
    /**
     * Fixed when the view is created, so the today highlight does not move if the date changes
     * while the screen stays open.
     */
    String today;
    int ty, tm, td;
    LayoutInflater inf;
    /**
     * ui() overwrites this from the first_day preference, with default 0, before any grid is
     * built. calculate() uses it in its offset arithmetic.
     */
    static int FIRST_DAY_OF_WEEK = 1; // 0-Sunday, 1-Monday
    private View root;

    /**
     * One row of the day list. Every instance built in calc() gets an empty image_p and alarm 0,
     * and time is the event's start formatted with time_format.
     */
    public class TypeDay {
        public String title, time, descr, image_p;
        public int alarm, id, icon, color;

        public TypeDay(int id, String time, String title, String descr, String image_p, int alarm, int icon, int color) {
            this.title = title;
            this.time = time;
            this.descr = descr;
            this.image_p = image_p;
            this.alarm = alarm;
            this.icon = icon;
            this.color = color;
            this.id = id;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.next:
                onNextMonth();
                break;
            case R.id.prev:
                onPreviousMonth();
                break;
            default:
                getActivity().finish();
        }

        return true;
    }

    /**
     * Reloads the selected day's events into items and refreshes the list below the grid. The SQL
     * picks rows whose DAT..END_DAT date range covers sel_day, ordered by start hour then minute,
     * and each row is then kept or dropped by its REPEAT value. Synchronized, so on the UI thread
     * it waits while calculate() holds the lock.
     */
    synchronized void calc() {
        ((TextView) root.findViewById(R.id.dat)).setText(sel_day2);
        items.clear();
        Cursor cr = db.rawQuery("SELECT ID, ICON, TITLE, NOTE, COLOR, DAT, END_DAT, REPEAT, strftime('%w',DAT) as W," +
                "strftime('%M',DAT) as M,strftime('%H',DAT) as H FROM EVENTS " +
                " WHERE (date(DAT)<=date('" + sel_day + "') AND date(END_DAT)>=date('" + sel_day + "')) ORDER BY H, M ", null);

        // On an empty result items stays empty and the list shows no rows.
        if (cr.moveToFirst()) {
            do {
                Date date = new Date();
                try {
                    // If DAT does not parse, date keeps the current time, which then feeds the
                    // displayed time and the day and month checks below.
                    date = dateFormat.parse(cr.getString(cr.getColumnIndex("DAT")));
                } catch (ParseException e) {
                }
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                // W is strftime('%w') of DAT, with 0 = Sunday, the numbering sel_w uses. An event
                // starting on a Wednesday shows on every Wednesday inside its range.
                if (cr.getInt(cr.getColumnIndex("REPEAT")) == 1) {
                    if (sel_w == cr.getInt(cr.getColumnIndex("W"))) {
                        items.add(new TypeDay(
                                cr.getInt(0),
                                DateFormat.format(time_format, c).toString(),
                                cr.getString(cr.getColumnIndex("TITLE")),
                                cr.getString(cr.getColumnIndex("NOTE")),
                                "",
                                0,
                                cr.getInt(cr.getColumnIndex("ICON")),
                                cr.getInt(cr.getColumnIndex("COLOR"))
                        ));
                    }
                } else if (cr.getInt(cr.getColumnIndex("REPEAT")) == 2) {
                    // Kept when the start's day of month matches: a start on the 15th shows on the
                    // 15th of each month in range, and a start on the 31st never matches a 30-day
                    // month.
                    if (sel_day_d.equals(DateFormat.format("dd", c).toString())) {
                        items.add(new TypeDay(
                                cr.getInt(0),
                                DateFormat.format(time_format, c).toString(),
                                cr.getString(cr.getColumnIndex("TITLE")),
                                cr.getString(cr.getColumnIndex("NOTE")),
                                "",
                                0,
                                cr.getInt(cr.getColumnIndex("ICON")),
                                cr.getInt(cr.getColumnIndex("COLOR"))
                        ));
                    }
                } else if (cr.getInt(cr.getColumnIndex("REPEAT")) == 3) {
                    // Both the day and the locale's abbreviated month must match, so such an event
                    // shows once per year within its range.
                    if (sel_d_m.equals(DateFormat.format("dd MMM", c).toString())) {
                        items.add(new TypeDay(
                                cr.getInt(0),
                                DateFormat.format(time_format, c).toString(),
                                cr.getString(cr.getColumnIndex("TITLE")),
                                cr.getString(cr.getColumnIndex("NOTE")),
                                "",
                                0,
                                cr.getInt(cr.getColumnIndex("ICON")),
                                cr.getInt(cr.getColumnIndex("COLOR"))
                        ));
                    }
                } else {
                    // Any other REPEAT value, including 0, shows on every day from DAT to END_DAT.
                    items.add(new TypeDay(
                            cr.getInt(0),
                            DateFormat.format(time_format, c).toString(),
                            cr.getString(cr.getColumnIndex("TITLE")),
                            cr.getString(cr.getColumnIndex("NOTE")),
                            "",
                            0,
                            cr.getInt(cr.getColumnIndex("ICON")),
                            cr.getInt(cr.getColumnIndex("COLOR"))
                    ));
                }


            } while (cr.moveToNext());
        }
        cr.close();
        adapter2.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        root = inflater.inflate(R.layout.fragment_calendar, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        ui();

        arr_month = getResources().getStringArray(R.array.month);
        dbHelper = new DB(getContext());
        db = dbHelper.getWritableDatabase();
        ctx = getContext();

        // kk:mm gives 24-hour times; hh:mm a gives 12-hour times with an AM/PM marker.
        if (DateFormat.is24HourFormat(ctx)) {
            time_format = "kk:mm";
        } else {
            time_format = "hh:mm a";
        }

        gridview = root.findViewById(R.id.gridview);
        gridview2 = root.findViewById(R.id.gridview2);

        // Starts at the current moment; the first calculate() snaps it to day 1 of this month.
        calendar = Calendar.getInstance();
        today = (DateFormat.format("yyyy-MM-dd", calendar)).toString();

        // The selection starts on today, so the day list opens with today's events.
        sel_day = (DateFormat.format("yyyy-MM-dd", calendar)).toString();
        sel_day2 = (DateFormat.format(getString(R.string.date_format), calendar)).toString();

        sel_day_d = (DateFormat.format("dd", calendar)).toString();
        sel_d_m = (DateFormat.format("dd MMM", calendar)).toString();
        // Same 0 = Sunday numbering as the W column and the weekdays array.
        sel_w = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        ty = calendar.get(Calendar.YEAR);
        tm = calendar.get(Calendar.MONTH);
        td = calendar.get(Calendar.DAY_OF_MONTH);

        inf = getLayoutInflater();

        gridview.setNestedScrollingEnabled(false);
        gridview.setHasFixedSize(true);
        // Keeps all 42 cells cached, the adapter's full item count.
        gridview.setItemViewCacheSize(42);
        gridview.setDrawingCacheEnabled(true);
        gridview.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Seven columns, so the 42 cells form six week rows.
        gridview.setLayoutManager(new GridLayoutManager(getActivity(), 7));


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        gridview2.setLayoutManager(layoutManager);

        adapter2 = new MyAdapter2();
        gridview2.setNestedScrollingEnabled(false);
        gridview2.setAdapter(adapter2);

        adapter = new MyAdapter();
        adapter.setHasStableIds(true);
        gridview.setAdapter(adapter);


        ((ImageView) root.findViewById(R.id.left)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The grid stays hidden while the task recomputes it; onBindViewHolder shows it
                // again when cell 41 is bound.
                gridview.setVisibility(View.INVISIBLE);
                onPreviousMonth();
                ((TextView) root.findViewById(R.id.title)).setText(getCurrMonth());
            }
        });

        ((ImageView) root.findViewById(R.id.right)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gridview.setVisibility(View.INVISIBLE);
                onNextMonth();

                ((TextView) root.findViewById(R.id.title)).setText(getCurrMonth());
            }
        });

        ((MainActivity) getActivity()).toolbar.setTitle(getCurrMonth());
        ((NestedScrollView) root.findViewById(R.id.nested)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // The indicator view appears on any downward scroll and is hidden again only when
                // the view is back at the very top.
                if (scrollY > oldScrollY) {
                    root.findViewById(R.id.view).setVisibility(View.VISIBLE);
                }
                if (scrollY == 0) {
                    root.findViewById(R.id.view).setVisibility(View.GONE);
                }

            }
        });
        ((TextView) root.findViewById(R.id.add)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens Event with id 0 instead of a row ID, plus the selected day at midnight.
                Bundle bundle = new Bundle();
                bundle.putInt("id", 0);
                bundle.putString("dat", sel_day + " 00:00:00");
                Intent intent1 = new Intent();
                intent1.putExtras(bundle);
                intent1.setClass(ctx, Event.class);
                startActivity(intent1);
            }
        });

        return root;
    }

    /**
     * Reads first_day with default 0. A value of 1 labels w1..w7 Monday to Sunday, and any other
     * value labels them Sunday to Saturday. It needs sp and root to be set first.
     */
    void ui() {
        FIRST_DAY_OF_WEEK = sp.getInt("first_day", 0);
        if (FIRST_DAY_OF_WEEK == 1) {
            ((TextView) root.findViewById(R.id.w1)).setText(getResources().getString(R.string.mon));
            ((TextView) root.findViewById(R.id.w2)).setText(getResources().getString(R.string.tue));
            ((TextView) root.findViewById(R.id.w3)).setText(getResources().getString(R.string.wed));
            ((TextView) root.findViewById(R.id.w4)).setText(getResources().getString(R.string.thu));
            ((TextView) root.findViewById(R.id.w5)).setText(getResources().getString(R.string.fri));
            ((TextView) root.findViewById(R.id.w6)).setText(getResources().getString(R.string.sat));
            ((TextView) root.findViewById(R.id.w7)).setText(getResources().getString(R.string.sun));
        } else {
            ((TextView) root.findViewById(R.id.w1)).setText(getResources().getString(R.string.sun));
            ((TextView) root.findViewById(R.id.w2)).setText(getResources().getString(R.string.mon));
            ((TextView) root.findViewById(R.id.w3)).setText(getResources().getString(R.string.tue));
            ((TextView) root.findViewById(R.id.w4)).setText(getResources().getString(R.string.wed));
            ((TextView) root.findViewById(R.id.w5)).setText(getResources().getString(R.string.thu));
            ((TextView) root.findViewById(R.id.w6)).setText(getResources().getString(R.string.fri));
            ((TextView) root.findViewById(R.id.w7)).setText(getResources().getString(R.string.sat));
        }
    }

    // Set Next Month

    protected final synchronized void onNextMonth() {
        // Moves calendar to day 1 of the next month and starts a grid task. It sets the toolbar
        // title at once from the moved calendar, while the grid arrays catch up when the task
        // finishes.
        max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Calendar.add clamps the day to the new month's length, so day 31 plus one month lands on
        // that month's last day; setting day 1 next makes this irrelevant.
        calendar.add(Calendar.MONTH, 1); // increment
        calendar.set(Calendar.DATE, 1);
        mt = new MyTask();
        mt.execute();
        ((MainActivity) getActivity()).toolbar.setTitle(getCurrMonth());
    }

    // Set Previous Month
    protected final synchronized void onPreviousMonth() {
        // Same steps as onNextMonth, one month back.
        max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.add(Calendar.MONTH, -1); // decrement
        calendar.set(Calendar.DATE, 1);
        mt = new MyTask();
        mt.execute();
        ((MainActivity) getActivity()).toolbar.setTitle(getCurrMonth());
    }


    /**
     * Display current month and year on title
     *
     * @return current month "month yyyy"
     */

    public String getCurrMonth() {
        // MONTH is 0-based, so arr_month needs at least 12 entries; the year is appended after a
        // space.
        return arr_month[calendar.get(Calendar.MONTH)] + DateFormat.format(" yyyy", calendar).toString();
    }

    /**
     * One icon on a grid cell. Every construction in calc_data passes 0 for id and attach, and the
     * grid bind reads only icons and colors, as indexes into the ArrayResource arrays.
     */
    public class TypeMap {
        public int icons, colors, ids;
        int attach;

        public TypeMap(int id, int icon, int color, int attach) {
            this.icons = icon;
            this.ids = id;
            this.colors = color;
            this.attach = attach;
        }

    }

    /**
     * Grid of the 42 cells. Each cell is drawn from the parallel arrays at its position and from
     * its date's hashMap entry.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            FlexboxLayout flexboxLayout;
            TextView dayView;
            ConstraintLayout body;

            public ViewHolder(View view) {
                super(view);
                body = view.findViewById(R.id.body);
                flexboxLayout = view.findViewById(R.id.flex);
                dayView = view.findViewById(R.id.date);


                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Copies the tapped cell's precomputed values into the selection fields,
                        // so calc() queries that day with that cell's weekday and day strings.
                        sel_day = days_dmy[getAdapterPosition()];
                        sel_day2 = days_dmy2[getAdapterPosition()];
                        sel_day_d = day2[getAdapterPosition()];
                        sel_d_m = day3[getAdapterPosition()];
                        sel_w = weekdays[getAdapterPosition()];
                        // Reloads the day list for the new selection.
                        calc();
                        // Rebinds every cell so the selected background moves to the tapped cell.
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        }

        int d = 0;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.calendar_item, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyAdapter.ViewHolder holder, final int position) {
            // Shows the plain day number; the month comes from days_m.
            holder.dayView.setText("" + (days[position]));

            // Cells from the neighbouring months get grey text and their own backgrounds. In both
            // branches today is checked first, so today's cell never shows the selected
            // background.
            if (days_m[position] != calendar.get(Calendar.MONTH)) {
                holder.dayView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_grey_600));

                if (today.equals(days_dmy[position])) {
                    holder.body.setBackgroundResource(R.drawable.d3);
                } else if (sel_day.equals(days_dmy[position])) {
                    holder.body.setBackgroundResource(R.drawable.d6);
                } else {
                    holder.body.setBackgroundResource(R.drawable.d2);
                }
            } else {
                holder.dayView.setTextColor(ContextCompat.getColor(getContext(), R.color.md_black_1000));

                if (today.equals(days_dmy[position])) {
                    holder.body.setBackgroundResource(R.drawable.d4);
                } else if (sel_day.equals(days_dmy[position])) {
                    holder.body.setBackgroundResource(R.drawable.d5);
                } else {
                    holder.body.setBackgroundResource(R.drawable.d1);
                }
            }

            // Holders are recycled, so icons from the cell this view showed before are removed
            // first.
            holder.flexboxLayout.removeAllViews();
            ArrayList<TypeMap> arr;
            // Read under the fragment's lock because calc_data() rebuilds the map on the task
            // thread.
            synchronized (CalendarFragment.this) { arr = hashMap.get(days_dmy[position]); }
            // arr is null until the first task finishes; after that every grid date has a list,
            // which is empty when nothing matches.
            if (arr != null) {
                for (int z = 0; z < arr.size(); ++z) {
                    View v = inf.inflate(R.layout.item_flex_icon, null);
                    ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                    // The ICON and COLOR database values are used directly as indexes into
                    // ArrayResource.icons and ArrayResource.colors.
                    imageView.setImageResource(ArrayResource.icons[arr.get(z).icons]);
                    imageView.setColorFilter(ContextCompat.getColor(getActivity(), ArrayResource.colors[arr.get(z).colors]), PorterDuff.Mode.SRC_ATOP);
                    holder.flexboxLayout.addView(v);
                }
            }

            // Position 41 is the last cell, so binding it reveals the grid that the arrow handlers
            // hid.
            if (position == 41) {
                gridview.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Six weeks always fit a month: at most 6 leading cells plus 31 days is 37, which is
            // at most 42.
            return 42;
        }
    }


    /**
     * List of the selected day's events, backed by items.
     */
    public class MyAdapter2 extends RecyclerView.Adapter<MyAdapter2.ViewHolder> {
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, time, descr;
            ImageView icon, alarm;

            public ViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                descr = (TextView) view.findViewById(R.id.descr);
                time = (TextView) view.findViewById(R.id.time);
                alarm = (ImageView) view.findViewById(R.id.alarm);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }

        public MyAdapter2() {

        }

        int d = 0;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_calendar_day, parent, false);

            view.setOnClickListener(mOnClickListener);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyAdapter2.ViewHolder holder, final int position) {
            // ICON and COLOR index the same ArrayResource arrays as the grid icons.
            holder.icon.setImageResource(ArrayResource.icons[items.get(position).icon]);
            holder.icon.setColorFilter(
                    ContextCompat.getColor(getActivity(), ArrayResource.colors[items.get(position).color]),
                    PorterDuff.Mode.SRC_ATOP
            );

            holder.title.setText(items.get(position).title);
            holder.descr.setText(items.get(position).descr);
            holder.time.setText(items.get(position).time);


            // Opens Event with the row's ID and the selected day at midnight.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", items.get(position).id);
                    bundle.putString("dat", sel_day + " 00:00:00");
                    Intent intent = new Intent();
                    intent.setClass(ctx, Event.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {

            // The count follows items, so calc()'s notify resizes the list.
            return items.size();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mt == null) {
            mt = new MyTask();
            mt.execute();
        }
        calc();
    }


    /**
     * Redraws the grid from the arrays as they stand; nothing is recomputed.
     */
    protected void updateCurrentMonth() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Calculate the 42 days of the grid shown for the current month
     * and save them in the days arrays
     */
    synchronized void calculate() {
        // Normalised to midnight on day 1, so the walk below starts from the month's first day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // DAY_OF_WEEK runs from 1 = Sunday to 7 = Saturday.
        int dweek = calendar.get(Calendar.DAY_OF_WEEK);
        int offset;

        // move back to the first cell of the grid
        if (dweek > 1) {
            // With Monday first and a month starting on a Wednesday (dweek 4), offset is 2 and the
            // calendar moves back 2 days to Monday. With Sunday first, offset is 1 and it moves
            // back dweek - 1 days.
            offset = FIRST_DAY_OF_WEEK + 1;
            calendar.add(Calendar.DAY_OF_MONTH, (dweek - offset) * -1);
        } else {
            // A month starting on a Sunday goes back 6 days to the previous Monday when Monday is
            // first, and stays put when Sunday is first (offset 0).
            offset = FIRST_DAY_OF_WEEK * 6;
            if (offset > 0) {
                calendar.add(Calendar.DAY_OF_MONTH, offset * -1);
            }
        }

        // The value is discarded; the call only makes the Calendar recompute from the fields set
        // above before they are read.
        calendar.getTimeInMillis();

        for (int c = 0; c < 42; c++) {
            days[c] = calendar.get(Calendar.DAY_OF_MONTH);
            days_m[c] = calendar.get(Calendar.MONTH);
            days_y[c] = calendar.get(Calendar.YEAR);
            days_dmy[c] = DateFormat.format("yyyy-MM-dd", calendar).toString();
            days_dmy2[c] = DateFormat.format(ctx.getString(R.string.date_format), calendar).toString();
            day2[c] = DateFormat.format("dd", calendar).toString();
            day3[c] = DateFormat.format("dd MMM", calendar).toString();
            // The minus 1 gives 0 = Sunday, to match the W column for weekly events.
            weekdays[c] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        calendar.getTimeInMillis();

        // return to the first day of the month
        if (dweek > 1) {
            // The walk moved back dweek - offset days and then forward 42, so this undoes it. In
            // the Wednesday example: -2 + 42 + (4 - 42 - 2) = 0, back on day 1.
            calendar.add(Calendar.DAY_OF_MONTH, (dweek - 42) - offset);
        } else {
            // The walk moved back offset days and then forward 42, so adding offset - 42 returns
            // to day 1.
            calendar.add(Calendar.DAY_OF_MONTH, offset - 42);
        }

        // Runs inside this synchronized method, so the map is rebuilt while the lock is still
        // held.
        calc_data();
    }

    /**
     * Runs one query per grid cell, 42 per build, and stores matched icon entries under the cell's
     * yyyy-MM-dd key. It applies calc()'s REPEAT rules using the cell's own weekday and day
     * strings instead of the selection's.
     */
    void calc_data() {
        // Cleared first so dates from the previous grid do not linger.
        hashMap.clear();
        for (int i = 0; i < days_dmy.length; i++) {

            ArrayList<TypeMap> arr = hashMap.get(days_dmy[i]);
            if (arr == null) {
                arr = new ArrayList<>();
            }

            Cursor cr = db.rawQuery("SELECT ID, ICON, COLOR, DAT, END_DAT, REPEAT, strftime('%w',DAT) as W," +
                    "strftime('%M',DAT) as M,strftime('%H',DAT) as H FROM EVENTS " +
                    " WHERE (date(DAT)<='" + days_dmy[i] + "' AND date(END_DAT)>='" + days_dmy[i] + "') ORDER BY H, M ", null);
            if (cr.moveToFirst()) {
                do {
                    Date date = new Date();
                    try {
                        date = dateFormat.parse(cr.getString(cr.getColumnIndex("DAT")));
                    } catch (ParseException e) {
                    }
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    if (cr.getInt(cr.getColumnIndex("REPEAT")) == 1) {
                        // Weekly events are compared with this cell's weekday, not with the
                        // selected day's.
                        if (weekdays[i] == cr.getInt(cr.getColumnIndex("W"))) {
                            arr.add(new TypeMap(0, cr.getInt(cr.getColumnIndex("ICON")), cr.getInt(cr.getColumnIndex("COLOR")), 0));
                        }
                    } else if (cr.getInt(cr.getColumnIndex("REPEAT")) == 2) {
                        if (day2[i].equals(DateFormat.format("dd", c).toString())) {
                            arr.add(new TypeMap(0, cr.getInt(cr.getColumnIndex("ICON")), cr.getInt(cr.getColumnIndex("COLOR")), 0));
                        }
                    } else if (cr.getInt(cr.getColumnIndex("REPEAT")) == 3) {
                        if (day3[i].equals(DateFormat.format("dd MMM", c).toString())) {
                            arr.add(new TypeMap(0, cr.getInt(cr.getColumnIndex("ICON")), cr.getInt(cr.getColumnIndex("COLOR")), 0));
                        }
                    } else {
                        arr.add(new TypeMap(0, cr.getInt(cr.getColumnIndex("ICON")), cr.getInt(cr.getColumnIndex("COLOR")), 0));
                    }

                } while (cr.moveToNext());
            }
            // Stored even when empty, which is how bind tells a loaded cell from an unbuilt map.
            hashMap.put(days_dmy[i], arr);
            cr.close();
        }
    }

    /**
     * Builds the 42-cell grid and its icon map off the UI thread, then refreshes the grid.
     * Each month change starts a run, and the runs go one after another; resume starts one only
     * when none is pending, and clearing mt in onPostExecute allows that again. calculate() holds
     * the fragment's lock, so the UI thread's month change, day list and icon lookup wait for it.
     */
    class MyTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread, so the 42 queries stay off the UI thread.
            calculate();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread. It rebinds the grid from the new arrays and map, sets the
            // title, and clears mt so onResume may start another task.
            adapter.notifyDataSetChanged();
            ((TextView) root.findViewById(R.id.title)).setText(getCurrMonth());

            mt = null;

        }
    }
}
