/*
 * Builds the screen that creates or edits one row of the NOTIFI table: a reminder with title,
 * subtitle, colour, icon, start date and time, repeat mode, alert choice and an end-date rule.
 * onCreate reads an "id" extra and, if it is present, loads that row into the activity fields;
 * otherwise id stays 0 and setStart fills the date fields with the current moment. The dialogs,
 * pickers and adapters only change those shared fields and their labels. Save reads all of them at
 * once and then inserts or updates the row. After a save or delete the activity finishes and sets
 * the shared PendingIntent to fire at once, so MyNotifiBord gets a broadcast right after the
 * change.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

public class AddNotifi extends AppCompatActivity {

	ArrayList<String> spr_name = new ArrayList<>();
	ArrayList<Integer> spr_ids = new ArrayList<>();
	/**
	 * The same pattern parses DAT and END_DAT when a row is loaded, and through toPattern() it
	 * formats them on save, so stored text and parsing always use one pattern.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
	AlarmManager alarmManager;
	/**
	 * Built once in onCreate and reused by both Save and Delete.
	 */
	PendingIntent pendingIntent;
	/**
	 * Indexes into ArrayResource.icons and ArrayResource.colors, not resource ids; they are stored
	 * as is in ICON and COLOR.
	 */
	private int icon=0,col=0;
	/**
	 * 0 means a new row that Save inserts; any other value is the row that Save updates and Delete
	 * removes.
	 */
	private int id;
	private EditText subtitle;
	private AutoCompleteTextView title;
	private String time_format;
	/**
	 * 0 means not chosen yet; setStart copies the start date into these while endYear is 0.
	 */
	private int endDay = 0, endMonth = 0, endYear = 0;
	private TextView restic;
	private Bundle bundle;
	private SQLiteDatabase database;
	private DB db;
	/**
	 * Index into the restic array and stored in PERIOD; 1 means a chosen end date (picked through
	 * myCallBackSD2), 0 means an end far after the start for repeating events.
	 */
	int resticIndex = 0;
	private String[] someStringArrayRestic, someStringArrayAlert, someStringArrayPeriod;
	Context ctx;
	/**
	 * One dialog field is shared by both pickers, so the adapter clicks dismiss whichever picker
	 * was opened last.
	 */
	private Adapter list_adapter; private Adapter2 list_adapter2; private AlertDialog dialog;
	/**
	 * Four parallel lists filled from one query, so the same index refers to the same row in all
	 * of them.
	 */
	ArrayList<String> spr_title = new ArrayList<>();
	ArrayList<Integer> spr_icon = new ArrayList<>();
	ArrayList<Integer> spr_color = new ArrayList<>();
	ArrayList<String> spr_subtitle = new ArrayList<>();

	// В диалоге выбора цветов на нажатие кнопки класть цвет на кнопку
	public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
		public class MyViewHolder extends RecyclerView.ViewHolder {
			public ImageView icon;
			public MyViewHolder(View view) {
				super(view);
				icon = view.findViewById(R.id.icon);
			}
		}

		@Override
		public Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(ctx)
					.inflate(R.layout.item_color, parent, false);
			return new Adapter.MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(final Adapter.MyViewHolder holder, final int position) {
			// Each cell is tinted with the colour at its position. A tap stores the position in
			// col and tints both the colour swatch and the icon background on the form, so they
			// always show the same colour.
			holder.icon.getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[position]), PorterDuff.Mode.MULTIPLY);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					col = position;
					((ImageView) findViewById(R.id.color)).getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[position]), PorterDuff.Mode.MULTIPLY);
					((ImageView) findViewById(R.id.icon)).getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[position]), PorterDuff.Mode.MULTIPLY);

				}
			});

		}

		@Override
		public int getItemCount() {
			// One cell per entry in ArrayResource.colors, so every position a click can store is a
			// valid index for col.
			return ArrayResource.colors.length;
		}
	}
	// В диалоге выбора значков на нажатие кнопки класть значок на кнопку
	public class Adapter2 extends RecyclerView.Adapter<Adapter2.MyViewHolder> {
		public class MyViewHolder extends RecyclerView.ViewHolder {
			public ImageView icon;
			public MyViewHolder(View view) {
				super(view);
				icon = (ImageView) view.findViewById(R.id.icon);
			}
		}

		@Override
		public Adapter2.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(ctx)
					.inflate(R.layout.item_icon, parent, false);
			return new Adapter2.MyViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(final Adapter2.MyViewHolder holder, final int position) {
			// Cells show the icons themselves, and a tap stores the position as the icon index.
			holder.icon.setImageResource(ArrayResource.icons[position]);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					icon = position;
					((ImageView) findViewById(R.id.icon)).setImageResource(ArrayResource.icons[position]);
				}
			});

		}

		@Override
		public int getItemCount() {
			// Cell count matches ArrayResource.icons, so the stored index stays in range.
			return ArrayResource.icons.length;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
	Toolbar toolbar;
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_notifi);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
		toolbar.setTitle(getString(R.string.s153));
		ctx = this;
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(this, MyNotifiBord.class);
		// The request code is fixed and FLAG_UPDATE_CURRENT is set, so every open of this screen
		// gets the same PendingIntent. Each AlarmManager.set with it replaces the alarm set
		// before.
		pendingIntent = PendingIntent.getBroadcast(this, 8888888, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Chosen from the device's 24-hour setting and used only for the start-time label in
		// setStart.
		if (DateFormat.is24HourFormat(this)) time_format = "kk:mm";
		else time_format = "hh:mm a";
		// -----------------------------------------------------------------------
		((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		title = findViewById(R.id.title); subtitle=findViewById(R.id.content);

		title.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Save is greyed and disabled while the title is empty. When an existing row is
				// loaded, the setText below fires this listener and enables Save again.
				if (charSequence.length() == 0) {
					((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(AddNotifi.this, R.color.md_grey_400)); // цвет кнопки добавить
					((TextView) findViewById(R.id.save)).setEnabled(false);
				} else {
					((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(AddNotifi.this, R.color.colorAccent)); // цвет кнопки добавить
					((TextView) findViewById(R.id.save)).setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		// в этом месте мы открываем или создаем БД (она создастся только если не существует)  DB интерфейсный класс
		db = new DB(this);
		// The writable database is opened once and kept for the load, delete, save and
		// autocomplete queries.
		database = db.getWritableDatabase();
		spr_ids.clear(); spr_name.clear();
		// Получаем информацию о том, передали мы нам id события или нет
		bundle = getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so an extras bundle without "id" also leaves
		// id at 0 and Save inserts.
		if (bundle == null) {      // событие не передано - создаем новое
			id = 0;
		} else {               // если передано - получаем информацию об  этом событии

			id = bundle.getInt("id");
			// показываем кнопку Удалить
			((TextView) findViewById(R.id.delete)).setVisibility(View.VISIBLE);
			// The id is an int, so joining it straight into the selection always gives a numeric
			// filter.
			Cursor c = database.query("NOTIFI", null, " id=" + id, null, null, null, null);
			if (c.moveToFirst()) {
				// repeatIndex and alertIndex must be set here, before the period and alert labels
				// are filled from them further down.
				repeatIndex = c.getInt(c.getColumnIndex("REPEAT"));
				alertIndex = c.getInt(c.getColumnIndex("ALERT"));
				title.setText(c.getString(c.getColumnIndex("TITLE")));
				subtitle.setText(c.getString(c.getColumnIndex("SUBTITLE")));
				col = c.getInt(c.getColumnIndex("COLOR"));
				icon = c.getInt(c.getColumnIndex("ICON"));
				Calendar calendar = Calendar.getInstance();
				try {
					// If parsing fails the calendar keeps the current time, so the start fields
					// then show the present moment and not the stored one.
					calendar.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("DAT"))).getTime());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				startDay = calendar.get(Calendar.DAY_OF_MONTH);
				// Calendar.MONTH is zero-based, the same form DatePickerDialog takes, so these
				// values go straight to the picker.
				startMonth = calendar.get(Calendar.MONTH);
				startYear = calendar.get(Calendar.YEAR);
				startMinute = calendar.get(Calendar.MINUTE);
				startHour = calendar.get(Calendar.HOUR_OF_DAY);
				resticIndex = c.getInt(c.getColumnIndex("PERIOD"));
				// END_DAT is read back only for the chosen-date mode. In other modes the end
				// fields stay 0 and setStart later fills them with the start date.
				if (resticIndex == 1) {
					try {
						calendar.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("END_DAT"))).getTime());
					} catch (ParseException e) {
						e.printStackTrace();
					}
					endDay = calendar.get(Calendar.DAY_OF_MONTH);
					endMonth = calendar.get(Calendar.MONTH);
					endYear = calendar.get(Calendar.YEAR);
				}
			}
			c.close();
		}
		// These arrays are indexed by repeatIndex, alertIndex and resticIndex, so stored values
		// must stay within their lengths.
		someStringArrayPeriod = getResources().getStringArray(R.array.period);    // вернет весь рессурс array
		someStringArrayAlert = getResources().getStringArray(R.array.alert);
		someStringArrayRestic = getResources().getStringArray(R.array.restic);
		((ImageView)findViewById(R.id.color)).getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);   // рисуем на вью выбранный значок цвета
		((ImageView)findViewById(R.id.icon)).getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);   // рисуем на вью выбранный значок цвета
		((ImageView)findViewById(R.id.icon)).setImageResource( ArrayResource.icons[icon]);   // рисуем на вью выбранный значок цвета
		((ImageView) findViewById(R.id.color)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens a 5-column grid of colours; the adapter is created anew each time and the
				// dialog is kept in the field so a cell click can close it.
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(getString(R.string.get_color));
				LayoutInflater inflater = getLayoutInflater();
				View binderView = inflater.inflate(R.layout.dialog_color, null);
				RecyclerView card_recycler_view = binderView.findViewById(R.id.recycler);
				card_recycler_view.setLayoutManager(new GridLayoutManager(ctx, 5));
				list_adapter = new Adapter(); card_recycler_view.setAdapter(list_adapter); card_recycler_view.setHasFixedSize(true);

				builder.setView(binderView);
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dialog =  builder.create();
				dialog.show();
			}
		});
		((ImageView) findViewById(R.id.icon)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				LayoutInflater inflater = getLayoutInflater();
				builder.setTitle(getString(R.string.get_icon));
				// The icon picker reuses the colour dialog layout, with only the adapter and title
				// changed.
				View binderView = inflater.inflate(R.layout.dialog_color, null);
				RecyclerView card_recycler_view = binderView.findViewById(R.id.recycler);
				card_recycler_view.setLayoutManager(new GridLayoutManager(ctx, 5));
				list_adapter2 = new Adapter2(); card_recycler_view.setAdapter(list_adapter2); card_recycler_view.setHasFixedSize(true);

				builder.setView(binderView);
				builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				dialog =  builder.create();
				dialog.show();
			}
		});
		// -----------------------------------------------------------------------
		((TextView) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The row is removed first. Then the alarm is set for the current time so
				// MyNotifiBord is told of the change right away, the same as after Save.
				database.delete("NOTIFI", "id=" + id, null);
				finish();
				alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

			}
		});
		// set TextView   установить расписание
		final TextView period_text = (TextView) findViewById(R.id.period_text);
		final TextView alert_text = (TextView) findViewById(R.id.alert_text);
		// Both labels must be assigned before setStart runs, because it writes the formatted date
		// and time into them.
		start_date = (TextView) findViewById(R.id.date_text);
		start_time = (TextView) findViewById(R.id.time_text);

		// обработчик кнопки "Дата события"
		setStart();
		((LinearLayout) findViewById(R.id.date)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// диалог выбора даты
				new DatePickerDialog(AddNotifi.this, myCallBackSD, startYear, startMonth, startDay).show();
			}
		});
		// Shows the loaded repeat mode, or index 0 for a new event.
		period_text.setText(someStringArrayPeriod[repeatIndex]);

		((LinearLayout) findViewById(R.id.period)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(AddNotifi.this)
						.setSingleChoiceItems(someStringArrayPeriod, repeatIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
								repeatIndex = item;
								period_text.setText(someStringArrayPeriod[repeatIndex]);
								// Mode 3 hides the end-date row; on Save any repeatIndex of 3 or
								// more gets an END_DAT equal to DAT.
								if (repeatIndex == 3) // если выбран режим расписание
									((LinearLayout) findViewById(R.id.restic)).setVisibility(View.GONE);
								else
									((LinearLayout) findViewById(R.id.restic)).setVisibility(View.VISIBLE);
							}
						});
				adb.show();
			}
		});
		// Shows the loaded alert choice, or index 0 for a new event.
		alert_text.setText(someStringArrayAlert[alertIndex]);
		((LinearLayout) findViewById(R.id.alert)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(AddNotifi.this)
						.setSingleChoiceItems(someStringArrayAlert, alertIndex, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();
								alertIndex = item;
								alert_text.setText(someStringArrayAlert[alertIndex]);
							}
						});
				adb.show();
			}
		});

		// --------------------------------------------------------------------
		if (repeatIndex == 3) // если выбран режим расписание
			((LinearLayout) findViewById(R.id.restic)).setVisibility(View.GONE);
		else
			((LinearLayout) findViewById(R.id.restic)).setVisibility(View.VISIBLE);

		restic = (TextView) findViewById(R.id.restic_text);
		// Even when a saved end date is loaded, the label shows the array text, not the date,
		// until the end picker is used again.
		restic.setText(someStringArrayRestic[resticIndex]);
		((LinearLayout) findViewById(R.id.restic)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(ctx)
						.setSingleChoiceItems(someStringArrayRestic,
								resticIndex, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int item) {
										dialog.dismiss();
										resticIndex = item;
										restic.setText(someStringArrayRestic[resticIndex]);
										// Choosing index 1 opens the end-date picker seeded from
										// the end fields. With no saved end date, setStart has
										// already copied the start date into them, so the picker
										// opens on the start day.
										if (resticIndex == 1) {
											new DatePickerDialog(ctx, myCallBackSD2,endYear, endMonth, endDay).show();
										} // если выбрана определенная дата то вызываем часть обработчика date.
									}
								});
				adb.show();
			}
		});
		// --------------------------------------------------------------------
		((LinearLayout) findViewById(R.id.time)).setOnClickListener(new View.OnClickListener() {
			// The time picker is seeded from startHour and startMinute and follows the device's
			// 24-hour setting; its callback stores the result and relabels through setStart.
			public void onClick(View v) {
				// диалог выбора времени
				TimePickerDialog dialog = new TimePickerDialog(AddNotifi.this, myCallBackTS, startHour, startMinute,
						DateFormat.is24HourFormat(AddNotifi.this));
				dialog.show();
			}
		});
		// --------------------------------------------------------------------
		// обработчик кнопки Сохранить
		((TextView) findViewById(R.id.save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Seconds are set to 0 here, so the stored DAT always ends in ":00".
				Calendar c = Calendar.getInstance();
				c.set(startYear, startMonth, startDay, startHour, startMinute, 0);  // c.set(year, month, dateOfMonth, hourOfDay, minute);
				// заносим данные по событию
				// создаем объект для данных
				ContentValues cv = new ContentValues();

				cv.put("H", startHour);
				cv.put("MIN", startMinute);
				cv.put("REPEAT", repeatIndex);
				cv.put("ALERT", alertIndex);
				cv.put("OFF", 1);
				// Written with the same pattern that onCreate parses, so an edited row loads back
				// the same date and time.
				cv.put("DAT", DateFormat.format(dateFormat.toPattern(), c).toString());
				cv.put("TITLE", title.getText().toString());
				cv.put("SUBTITLE", subtitle.getText().toString());
				cv.put("PERIOD", resticIndex);
				cv.put("SOURCE", "");
				cv.put("COLOR", col);
				cv.put("ICON", icon);
				// For repeat modes 0 to 2, resticIndex 0 stores an end 50 years after the start.
				// For example, a start in year N at some day and time gets END_DAT in year N+50 at
				// the same month, day and time.
				if (repeatIndex < 3) { // если событие повторяется, заполняем дату окончания
					if(resticIndex == 0) {
						c.add(Calendar.YEAR,50);
						cv.put("END_DAT", DateFormat.format(dateFormat.toPattern(), c).toString());
						// Moves c back to the start moment after the end text has been written.
						c.add(Calendar.YEAR,-50);
					} else {
						// A chosen end date takes the start's hour and minute, so the last
						// occurrence falls at the same time of day.
						Calendar c1 = Calendar.getInstance();
						c1.set(endYear, endMonth, endDay, startHour, startMinute, 0);
						cv.put("END_DAT", DateFormat.format(dateFormat.toPattern(), c1).toString());
					}
				} else {
					// Modes without a repeat end at their own start moment.
					cv.put("END_DAT", DateFormat.format(dateFormat.toPattern(), c).toString());
				}

				// Nonzero id updates the loaded row; 0 inserts a new one.
				if (id != 0) {
					// вносим изменения по id
					database.update("NOTIFI", cv, "id=" + id, null);
				} else {
					// добавляем запись в таблицу записей
					database.insert("NOTIFI", null, cv);
				}
				// закрываем форму
				finish();
				// сразу оповещаем MyNotifiBord об изменениях
				alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), pendingIntent);

			}
		});
		// --------------------------------------------------------------------
		Cursor c = database.rawQuery("SELECT DISTINCT TITLE, ICON, COLOR, SUBTITLE FROM NOTIFI",
				null);
		// ставим позацию курсора на первую строку выборки
		// если в выборке нет строк, вернется false
		if (c.moveToFirst()) {

			// DISTINCT covers all four columns, so one title saved with different icons, colours
			// or subtitles is added once per combination and shows up more than once in the list.
			do {
				spr_title.add(c.getString(c.getColumnIndex("TITLE")));
				spr_icon.add(c.getInt(c.getColumnIndex("ICON")));
				spr_color.add(c.getInt(c.getColumnIndex("COLOR")));
				spr_subtitle.add(c.getString(c.getColumnIndex("SUBTITLE")));
				// переход на следующую строку
				// а если следующей нет (текущая - последняя), то false - выходим из цикл
			} while (c.moveToNext());
		}
		c.close();
		// The suggestions come straight from spr_title, duplicates included.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_dropdown_item_1line, spr_title);
		title.setAdapter(adapter);
		title.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(android.widget.AdapterView<?> parent,
											android.view.View v, int position, long id) {
						// indexOf returns the first match, so with titles [A, B, A] picking either
						// A gives index 0 and copies the first A's icon, colour and subtitle.
						int index = spr_title.indexOf(adapter.getItem(position));
						// Copies the icon, colour and subtitle of the picked row and redraws the
						// swatch and icon just as the picker dialogs do.
						icon = spr_icon.get(index);col = spr_color.get(index);
						subtitle.setText(spr_subtitle.get(index));

						((ImageView)findViewById(R.id.color)).getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);   // рисуем на вью выбранный значок цвета
						((ImageView)findViewById(R.id.icon)).getBackground().setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[col]), PorterDuff.Mode.MULTIPLY);   // рисуем на вью выбранный значок цвета
						((ImageView)findViewById(R.id.icon)).setImageResource( ArrayResource.icons[icon]);   // рисуем на вью выбранный значок цвета
					}
				});

	}




	// день события
	private int startDay = 0;
	// месяц события
	private int startMonth = 0;
	// год события
	private int startYear = 0;
	// время события
	private int startMinute = 0;
	private int startHour = 0;
	int pageIndex = 0;
	// устанавливаем переключатель для выбранного режима расписания
	int repeatIndex = 0;
	int alertIndex = 0;
	TextView start_date;
	TextView start_time;

	/**
	 * While startYear is 0 the current moment is used. Otherwise the calendar is rebuilt from the
	 * fields, and reading them back stores Calendar's values; seconds are left at the current time
	 * but Save overwrites them.
	 */
	void setStart() {
		Calendar c = Calendar.getInstance();
		if (startYear != 0)
			c.set(startYear, startMonth, startDay, startHour, startMinute);
		startDay = c.get(Calendar.DAY_OF_MONTH);
		startMonth = c.get(Calendar.MONTH);
		startYear = c.get(Calendar.YEAR);
		startMinute = c.get(Calendar.MINUTE);
		startHour = c.get(Calendar.HOUR_OF_DAY);

		// Labels are always redrawn from the same calendar the fields were read from, so they
		// always agree.
		start_time.setText(DateFormat.format(time_format, c));
		start_date.setText(DateFormat.format(getString(R.string.date_format3), c));
		// Gives the end fields a start-day default the first time only, so a saved or picked end
		// date is never overwritten.
		if (endYear == 0) {
			endDay = c.get(Calendar.DAY_OF_MONTH);
			endMonth = c.get(Calendar.MONTH);
			endYear = c.get(Calendar.YEAR);
		}
	}

	int unit = 0,val = 0;

	/**
	 * Only hour and minute change; setStart keeps the chosen date and redraws both labels.
	 */
	TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			startHour = selectedHour;
			startMinute = selectedMinute;
			setStart();
		}
	};

	/**
	 * Stores the picked start date and lets setStart redraw the labels and, on first use, seed the
	 * end date.
	 */
	DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			startYear = year;startMonth = monthOfYear;startDay = dayOfMonth;
			setStart();
		}
	};
	/**
	 * Stores the end date used by Save when resticIndex is 1.
	 */
	DatePickerDialog.OnDateSetListener myCallBackSD2 = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			endYear = year;	endMonth = monthOfYear;	endDay = dayOfMonth;

			Calendar c = Calendar.getInstance();
			if (endYear != 0)
				c.set(endYear, endMonth, endDay);

			// The restic label now shows the chosen date in place of the array text.
			restic.setText(DateFormat.format(getString(R.string.date_format3), c));
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}
}
