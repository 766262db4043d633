/*
 * Creates or edits one row of the EVENTS table and then fires an immediate alarm broadcast to
 * MyNotifiBord2. The intent extras choose the mode: a nonzero "id" loads that row into the screen,
 * and otherwise the "dat" extra gives the date while the current clock gives the time. The pickers
 * and choice dialogs write into shared fields: the start and end date parts, repeatIndex,
 * alertIndex, resticIndex, reps, icon and col. setStart and the label TextViews show those fields,
 * and the save listener turns them into ContentValues. The title box also suggests earlier titles,
 * and picking one copies that title's icon and colour.
 */
package com.valrebex.notes2019;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class Event extends AppCompatActivity {


    /**
     * Intent extras, kept so the save and delete listeners can re-read "id" later to choose
     * between update and insert.
     */
    private Bundle extras;

    private SQLiteDatabase database;
    private AlarmManager am;
    /**
     * Row ID of the event being edited; used in the WHERE clause of the update.
     */
    private int id;
    private SharedPreferences sp;
    Context ctx;
    /**
     * Label arrays loaded from resources in onCreate; repeatIndex, alertIndex and resticIndex are
     * indexes into the period, alert and restic arrays.
     */
    private String[] someStringArrayRestic,someStringArrayPeriod, someStringArrayAlert, items_menu;
    private EditText descr;
    private Toolbar toolbar;
    private DB db;
    private String time_format;
    private PendingIntent pendingIntent;
    /**
     * Most recently created dialog; the colour and icon adapters dismiss it on item click, so it
     * must hold the grid dialog before any grid cell can be tapped.
     */
    private AlertDialog dialog;
    private Adapter list_adapter;
    private RecyclerView recyclerView;
    private Adapter2 list_adapter2;
    private AutoCompleteTextView title;
    private TextView start_date, start_time;



    /**
     * Shows the end rule chosen in resticIndex, or the end date or repetition count that goes with
     * it.
     */
    TextView restic;
    int  s;
    /**
     * repeatIndex is the repeat choice (REPEAT column), alertIndex the alert choice (ALERT) and
     * resticIndex the end rule (PERIOD): 0 means no end, 1 means until a date and 2 means a count;
     * all three stay 0 for a new event.
     */
    int repeatIndex = 0, alertIndex = 0, resticIndex = 0, old_per;
    /**
     * Parses the DAT and END_DAT strings read back from EVENTS, which use this same pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    /**
     * Repetition count for end rule 2; it falls back to 1 when the typed text is not an integer.
     */
    int reps = 1;
    /**
     * Indexes into ArrayResource.icons and ArrayResource.colors; 0 unless loaded from a row,
     * picked in a grid or copied from a suggested title.
     */
    private int icon=0, col=0;

    /**
     * Parallel lists filled from the same cursor row, so index i of spr_title, spr_icon and
     * spr_color describe one distinct title/icon/colour combination.
     */
    ArrayList<String > spr_title = new ArrayList<String>();
    ArrayList<String > spr_subtitle = new ArrayList<String>();
    ArrayList<Integer> spr_icon = new ArrayList<Integer>();
    ArrayList<Integer> spr_color = new ArrayList<Integer>();

    /**
     * Stores the picked hour and minute, then setStart rebuilds the calendar and refreshes both
     * start labels.
     */
    TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            startHour = hourOfDay;
            startMinute = minute;
            setStart();
        }
    };

    /**
     * Stores the picked start date (month is 0-based, as in Calendar) and redraws the labels
     * through setStart.
     */
    DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int y, int m, int d) {
            startYear = y; startMonth = m; startDay = d;
            setStart();
        }
    };
    /**
     * Stores the end date for end rule 1 and shows it in restic; if endYear is still 0 the label
     * shows today instead.
     */
    DatePickerDialog.OnDateSetListener myCallBackSD2 = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int y, int m, int d) {
            endYear = y; endMonth = m; endDay = d;
            Calendar c = Calendar.getInstance();
            if (endYear!=0)  c.set(endYear,endMonth,endDay);
            restic.setText(android.text.format.DateFormat.format(getString(R.string.date_format3),c));
        }
    };
    /**
     * Start date and time parts plus end date parts, in Calendar units with 0-based months;
     * startYear==0 tells setStart that no start date has been set yet.
     */
    private int startDay=0, startMonth=0, startYear=0,startMinute=0,startHour=0,endDay=0, endMonth=0, endYear=0;


    /**
     * Only the toolbar back arrow closes the screen, but every item is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId(); //получение item

        if (id == android.R.id.home) {finish();}// получение id выбранного item
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    int sel =0;
    /**
     * Wires the screen in a fixed order: the views and database must exist before the extras are
     * read, and the extras must be read before setStart and the labels use the fields.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //добавлем кнопку назад
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        ctx = this;
        toolbar.setTitle(getString(R.string.event)); //заголовок тулбара

        // Only the three label arrays are read here; the preferences object is stored without
        // further use in this method.
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        someStringArrayPeriod = getResources().getStringArray(R.array.period2);
        someStringArrayAlert = getResources().getStringArray(R.array.alert2);
        someStringArrayRestic = getResources().getStringArray(R.array.restic);


        // Picks the label pattern for start_time from the system 24-hour setting; the time picker
        // uses the same setting.
        if (DateFormat.is24HourFormat(ctx)) {
            time_format = "kk:mm";
        }
        else
        {
            time_format = "hh:mm a";
        }

        items_menu = new String[]{getString(R.string.s216),getString(R.string.s217)};

        am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // One broadcast PendingIntent with a fixed request code. Save and delete both set an
        // RTC_WAKEUP alarm for the current moment with it, so MyNotifiBord2 is triggered right
        // after every change, and each new set replaces a still-pending alarm for the same intent.
        pendingIntent = PendingIntent.getBroadcast(ctx, 8888888, new Intent(ctx, MyNotifiBord2.class), PendingIntent.FLAG_UPDATE_CURRENT);

        db = new DB(ctx);
        // Writable database kept for the activity's life; the load, the suggestion query, delete,
        // update and insert all use it.
        database = db.getWritableDatabase();


        title = (AutoCompleteTextView) findViewById(R.id.title);
        descr = (EditText) findViewById(R.id.descr);



        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            // count is the number of characters inserted by this edit, so a deletion gives 0 and
            // greys the save label, while any typing colours it; saving itself checks the trimmed
            // title separately.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count==0) ((TextView)findViewById(R.id.save)).setTextColor(ContextCompat.getColor(ctx, R.color.md_grey_400));
                else ((TextView)findViewById(R.id.save)).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent));
            }

            public void afterTextChanged(Editable s) {}


        });


        final TextView period = (TextView) findViewById(R.id.period_text);
        final TextView alert = (TextView) findViewById(R.id.alert_text);
        restic  = (TextView) findViewById(R.id.restic_text);
        start_date = (TextView) findViewById(R.id.date_text);
        start_time = (TextView) findViewById(R.id.time_text);


        // With no extras at all, the date fields stay 0 and setStart later fills them with the
        // current date and time.
        if (getIntent().getExtras()!=null){
            extras = getIntent().getExtras();
            if (extras.getInt("id")!=0){
                ((TextView)findViewById(R.id.delete)).setVisibility(View.VISIBLE);
                this.id = extras.getInt("id");
                // Loads the row whose ID matches the extra; the integer is concatenated straight
                // into the selection.
                Cursor c=database.query("EVENTS",null," ID="+extras.getInt("id"),null,null,null,null);
                if (c.moveToFirst()){

                    Calendar c2 = Calendar.getInstance();
                    try {
                        // Converts the stored DAT text to a calendar; if parsing fails, c2 keeps
                        // the current time and the fields take that value.
                        c2.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) { e.printStackTrace();  }

                    startDay=c2.get(Calendar.DAY_OF_MONTH); startMonth=c2.get(Calendar.MONTH); startYear=c2.get(Calendar.YEAR);
                    startMinute=c2.get(Calendar.MINUTE); startHour=c2.get(Calendar.HOUR_OF_DAY); endDay=startDay; endMonth=startMonth; endYear=startYear;

                    ((EditText) findViewById(R.id.title)).setText(c.getString(c.getColumnIndex("TITLE")));
                    ((EditText) findViewById(R.id.descr)).setText(c.getString(c.getColumnIndex("NOTE")));
                    repeatIndex = c.getInt(c.getColumnIndex("REPEAT"));
                    alertIndex= c.getInt(c.getColumnIndex("ALERT"));
                    icon= c.getInt(c.getColumnIndex("ICON"));
                    col = c.getInt(c.getColumnIndex("COLOR"));
                    resticIndex = c.getInt(c.getColumnIndex("PERIOD"));
                    // The end date is read for end rules 1 and 2; for rule 0 the endYear, endMonth
                    // and endDay fields keep the start day, as for a new event.
                    if (resticIndex>0) {
                        try {
                            c2.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("END_DAT"))).getTime());
                        } catch (ParseException e) { e.printStackTrace();  }
                        endDay=c2.get(Calendar.DAY_OF_MONTH); endMonth=c2.get(Calendar.MONTH); endYear=c2.get(Calendar.YEAR);
                    }

                    ((TextView)findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the row, then fires the alarm at once so the receiver runs
                            // after the deletion.
                            database.delete("EVENTS","id="+extras.getInt("id"),null);
                            am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
                            finish();
                        }
                    });
                }
                c.close();
            }
            else
            {

                // New event: the hour and minute come from now, but the day comes from the "dat"
                // extra. The end date starts on that same day, so the until-date picker opens
                // there.
                Calendar c2 = Calendar.getInstance();
                startMinute=c2.get(Calendar.MINUTE); startHour=c2.get(Calendar.HOUR_OF_DAY);
                try {
                    c2.setTimeInMillis(dateFormat.parse(extras.getString("dat")).getTime());
                } catch (ParseException e) { e.printStackTrace();  }
                startDay=c2.get(Calendar.DAY_OF_MONTH); startMonth=c2.get(Calendar.MONTH); startYear=c2.get(Calendar.YEAR); endDay=c2.get(Calendar.DAY_OF_MONTH); endMonth=c2.get(Calendar.MONTH); endYear=c2.get(Calendar.YEAR);

            }

        }

        // Normalizes the start fields and writes the start date and time labels for whichever
        // branch ran above.
        setStart();



        ((ImageView)findViewById(R.id.color)).getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.icon)).getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);
        ((ImageView)findViewById(R.id.icon)).setImageResource(ArrayResource.icons[icon]);

        ((ImageView)findViewById(R.id.color)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Colour chooser: a 5-column grid backed by Adapter. Storing the dialog in the
                // field lets a tapped cell close it after setting col.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getString(R.string.get_color));
                View view = getLayoutInflater().inflate(R.layout.dialog_color,null);
                RecyclerView listView = (RecyclerView) view.findViewById(R.id.recycler);
                listView.setLayoutManager(new GridLayoutManager(ctx, 5));
                list_adapter  = new Adapter();
                listView.setAdapter(list_adapter);
                listView.setHasFixedSize(true);
                builder.setView(view);
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
                dialog = builder.create();
                dialog.show();
            }
        });

        ((ImageView)findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Icon chooser: the same dialog layout, but backed by Adapter2, which sets icon
                // instead of col.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                LayoutInflater inflater = getLayoutInflater();

// Включаем наш макет в текущий диалог
                builder.setTitle(getString(R.string.get_icon));
                View view = inflater.inflate(R.layout.dialog_color,null);
                RecyclerView listView = (RecyclerView) view.findViewById(R.id.recycler);
                listView.setLayoutManager(new GridLayoutManager(ctx, 5));
                list_adapter2  = new Adapter2();
                listView.setAdapter(list_adapter2);
                listView.setHasFixedSize(true);
                builder.setView(view);
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
                dialog = builder.create();
                dialog.show();
            }
        });

        ((LinearLayout)findViewById(R.id.date)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current start date; myCallBackSD stores the result.
                new DatePickerDialog(ctx, myCallBackSD, startYear, startMonth, startDay).show();
            }
        });

        // Initial labels come from the loaded or default indexes, so a stored value outside the
        // array bounds would fail here.
        period.setText(someStringArrayPeriod[repeatIndex]);
        restic.setText(someStringArrayRestic[resticIndex]);

        ((LinearLayout)findViewById(R.id.restic)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing an end rule closes the list and updates restic. Rule 1 then asks for
                // the end date, rule 2 asks for a count, and rule 0 needs nothing more.
                new AlertDialog.Builder(ctx)
                        .setSingleChoiceItems(someStringArrayRestic, resticIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                resticIndex = which;
                                restic.setText(someStringArrayRestic[resticIndex]);

                                if (resticIndex==1)
                                {
                                    new DatePickerDialog(ctx, myCallBackSD2, endYear, endMonth, endDay).show();
                                }
                                else
                                if (resticIndex==2)
                                {

                                    final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    LayoutInflater inflater = getLayoutInflater();

// Включаем наш макет в текущий диалог
                                    builder.setTitle(getString(R.string.s221));
                                    final View v = inflater.inflate(R.layout.dialog_event_reps, null);
                                    ((EditText)v.findViewById(R.id.reps)).setText(""+reps);


                                    builder.setView(v)
                                            // Добавляем кнопки
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    try{
                                                        // A count that is not an integer falls back to 1:
                                                        // typing "abc" makes reps 1 and restic shows the
                                                        // rule label followed by ": 1".
                                                        reps = Integer.parseInt(((EditText)v.findViewById(R.id.reps)).getText().toString());

                                                    }catch (Exception e){reps=1;}
                                                    // The count ends reps-1 repeat periods after the start.
                                                    Calendar c3 = Calendar.getInstance(); c3.set(startYear, startMonth, startDay);
                                                    c3.add(repeatIndex == 1 ? Calendar.WEEK_OF_YEAR : repeatIndex == 2 ? Calendar.MONTH : Calendar.YEAR, reps - 1);
                                                    endDay=c3.get(Calendar.DAY_OF_MONTH); endMonth=c3.get(Calendar.MONTH); endYear=c3.get(Calendar.YEAR);

                                                    restic.setText(someStringArrayRestic[resticIndex]+": "+reps);
                                                }
                                            });


                                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) { }
                                    });
                                    // The click parameter named dialog hides the field, so the
                                    // field is reached through Event.this.
                                    Event.this.dialog = builder.create();
                                    Event.this.dialog.show();
                                }
                            }
                        })
                        .show();
            }
        });

        ((LinearLayout)findViewById(R.id.period)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a repeat shows the end-rule row only when repeatIndex>0, because an end
                // rule matters only for repeating events.
                new AlertDialog.Builder(ctx)
                        .setSingleChoiceItems(someStringArrayPeriod, repeatIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                repeatIndex = which;
                                period.setText(someStringArrayPeriod[repeatIndex]);
                                if (repeatIndex>0) ((LinearLayout)findViewById(R.id.restic)).setVisibility(View.VISIBLE);
                                else ((LinearLayout)findViewById(R.id.restic)).setVisibility(View.GONE);
                            }
                        })
                        .show();
            }
        });

        // Applies the same visibility rule to the loaded or default repeatIndex when the screen
        // opens.
        if (repeatIndex>0) ((LinearLayout)findViewById(R.id.restic)).setVisibility(View.VISIBLE);
        else ((LinearLayout)findViewById(R.id.restic)).setVisibility(View.GONE);

        alert.setText(someStringArrayAlert[alertIndex]);
        ((LinearLayout)findViewById(R.id.alert)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ctx)
                        .setSingleChoiceItems(someStringArrayAlert, alertIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                alertIndex = which;
                                alert.setText(someStringArrayAlert[alertIndex]);
                            }
                        })
                        .show();
            }
        });



        ((LinearLayout)findViewById(R.id.time)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the current start hour and minute, in 24-hour mode when the system uses
                // it.
                new TimePickerDialog(ctx, myCallBackTS, startHour, startMinute,DateFormat.is24HourFormat(ctx)).show();
            }
        });



        ((TextView)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // A blank or whitespace-only title saves nothing; the screen still closes and the
                // alarm still fires below.
                if (title.getText().toString().trim().length()>0) {

                    Calendar c =Calendar.getInstance();
                    // Seconds are forced to 0; the leftover milliseconds from getInstance do not
                    // appear in the formatted text.
                    c.set(startYear,startMonth,startDay,startHour,startMinute,0);


                    ContentValues cv = new ContentValues();
                    cv.put("TITLE", title.getText().toString());
                    cv.put("NOTE", descr.getText().toString());
                    cv.put("ALERT", alertIndex);
                    cv.put("PERIOD", resticIndex);
                    cv.put("REPEAT", repeatIndex);
                    cv.put("ICON", icon);
                    cv.put("COLOR", col);
                    cv.put("DAT", android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString());

                    // END_DAT depends on the repeat and end rule. A one-off event stores its own
                    // start. A repeat with rule 0 stores the start plus 50 years, so a start in
                    // year Y ends in Y+50. Any other rule stores the end date at the start's hour
                    // and minute.
                    if (repeatIndex>0) {

                        if (resticIndex==0) {
                            c.add(Calendar.YEAR,50);
                            cv.put("END_DAT", android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString());
                            // Undoes the 50-year shift so c is back at the start time.
                            c.add(Calendar.YEAR,-50);
                        } else {
                            Calendar c2 =Calendar.getInstance();
                            c2.set(endYear,endMonth,endDay,startHour,startMinute,0);
                            cv.put("END_DAT", android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", c2).toString());
                        }

                    } else {
                        cv.put("END_DAT", android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString());
                    }

                    // A fresh 32-character hex value (a random UUID with its dashes removed) is
                    // written on every save, including updates.
                    cv.put("UNIC", UUID.randomUUID().toString().replaceAll("-", ""));

                    // The id kept from a nonzero "id" extra chooses update over insert, matching
                    // the load branch in onCreate.
                    if (id!=0) database.update("EVENTS", cv, "id="+id, null);
                    else database.insert("EVENTS", null, cv);

                }

                // Closes the screen and fires the alarm immediately, whether or not a row was
                // written.
                finish();
                am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);
            }
        });


        // Horizontal, non-nested-scrolling list; only its layout manager is set here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx);
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Distinct title/icon/colour triples, so one title can appear several times with different
        // icons or colours.
        Cursor c = database.rawQuery("SELECT DISTINCT TITLE, ICON, COLOR FROM EVENTS",null);
        if (c.moveToFirst()){
            do {
                spr_title.add(c.getString(c.getColumnIndex("TITLE")));

                spr_icon.add(c.getInt(c.getColumnIndex("ICON")));
                spr_color.add(c.getInt(c.getColumnIndex("COLOR")));
            }while (c.moveToNext());
        }
        c.close();

        // Suggestions come from spr_title, so the dropdown can list the same title more than once.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                android.R.layout.simple_dropdown_item_1line, spr_title);
        title.setAdapter(adapter);
        title.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // indexOf returns the first match, so a repeated title always takes the
                        // icon and colour of its first triple. For example, if "Gym" appears at
                        // index 2 with icon 4 and at index 5 with icon 7, picking either entry
                        // sets icon 4.
                        int pos = spr_title.indexOf(adapter.getItem(position));
                        icon = spr_icon.get(pos);
                        col = spr_color.get(pos);
                        ((ImageView)findViewById(R.id.color)).getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);
                        ((ImageView)findViewById(R.id.icon)).getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);
                        ((ImageView)findViewById(R.id.icon)).setImageResource(ArrayResource.icons[icon]);


                    }
                }
        );
    }
    /**
     * Builds a calendar from the start fields, or from the current time when startYear is 0, then
     * writes it back. The round trip normalizes the values, so startYear, startMonth and startDay
     * are real values after the first call, and it redraws both start labels.
     */
    void setStart ()
    {
        // Calendar.set leaves the seconds at the current time, but neither label shows them.
        Calendar c2 = Calendar.getInstance();
        if (startYear!=0) c2.set(startYear,startMonth,startDay,startHour,startMinute);

        startDay=c2.get(Calendar.DAY_OF_MONTH); startMonth=c2.get(Calendar.MONTH); startYear=c2.get(Calendar.YEAR);
        startMinute=c2.get(Calendar.MINUTE); startHour=c2.get(Calendar.HOUR_OF_DAY);


        start_time.setText(android.text.format.DateFormat.format(time_format,c2));
        start_date.setText(android.text.format.DateFormat.format(getString(R.string.date_format3),c2));
    }
    /**
     * Colour grid: one cell per ArrayResource.colors entry, and the adapter position is the colour
     * index stored in col.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;

            itemView = LayoutInflater.from(ctx).inflate(R.layout.item_color, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            // Tints the cell background with the colour at this position, in the same way the
            // screen's colour and icon views are tinted.
            holder.icon.getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[position]), PorterDuff.Mode.MULTIPLY);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog held in the field, which is the colour dialog that created
                    // this adapter, before col is changed.
                    dialog.dismiss();
                    col = position;
                    ((ImageView)findViewById(R.id.color)).getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[position]), PorterDuff.Mode.MULTIPLY);
                    ((ImageView)findViewById(R.id.icon)).getBackground().setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[position]), PorterDuff.Mode.MULTIPLY);

                }
            });
        }

        @Override
        public int getItemCount() {
            return ArrayResource.colors.length;
        }

        /**
         * Holds the cell's ImageView so binding does not search for it again.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public MyViewHolder(View row) {
                super(row);
                icon = (ImageView) row.findViewById(R.id.icon);
            }
        }
    }
    /**
     * Icon grid: one cell per ArrayResource.icons entry, and the adapter position becomes the icon
     * index stored in icon.
     */
    public class Adapter2 extends RecyclerView.Adapter<Adapter2.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = null;

            itemView = LayoutInflater.from(ctx).inflate(R.layout.item_icon, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

            holder.icon.setImageResource(ArrayResource.icons[position]);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the icon dialog through the shared field, then shows the picked image
                    // on the screen's icon view without changing its tint.
                    dialog.dismiss();
                    icon = position;
                    ((ImageView)findViewById(R.id.icon)).setImageResource(ArrayResource.icons[position]);

                }
            });
        }

        @Override
        public int getItemCount() {
            return ArrayResource.icons.length;
        }

        /**
         * Holds the cell's ImageView for binding, as in Adapter.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public MyViewHolder(View row) {
                super(row);
                icon = (ImageView) row.findViewById(R.id.icon);
            }
        }
    }
}
