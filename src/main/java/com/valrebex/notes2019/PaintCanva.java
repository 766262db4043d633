/*
 * Lets the user draw a picture note on a DrawView and stores it as a JPEG in the app's files
 * directory, with rows in the LOG and MEDIA tables. onCreate either loads an existing entry named
 * by the "id" extra (date, title, note, parent and the saved picture as background) or prepares a
 * light grey blank background for a new entry under the "parent" extra. A horizontal icon list
 * (MyAdapter) switches tools, opens the stroke width and color dialogs (MyAdapterColor) and starts
 * the image picker, whose result arrives in onActivityResult. The date fields SY, SM, SD, SH and
 * SMin are shared by setStart, the date and time pickers and save. Back and home both open the
 * save dialog, which writes the file, inserts or updates the entry and then finishes.
 */
package com.valrebex.notes2019;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.byox.drawview.enums.BackgroundScale;
import com.byox.drawview.enums.BackgroundType;
import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;
import com.byox.drawview.views.DrawView;
import com.byox.drawview.views.MyMatrix;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class PaintCanva extends AppCompatActivity {
    private Bundle extras;
    Context ctx;
    private DB db;
    private SQLiteDatabase database;
    DisplayMetrics displayMetrics;
    private MyAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    private EditText text;
    private DrawView mDrawView;
    private String[] colors;
    private AlertDialog colorDialog;
    private MyAdapterColor list_adapter;
    /**
     * Request code passed to ImagePicker.start and checked again in onActivityResult to pick out
     * the picker's result.
     */
    private static final int RC_CODE_PICKER = 2000;
    private TextView mPreview;
    private boolean isChanged;
    private boolean isChanged2;
    /**
     * Current stroke width in pixels, shown as the start value of the width dialog; the seek bar
     * listener never lets it drop below 4.
     */
    private int nprogress = 4;
    /**
     * Written to ID_PARENT on save; comes from the LOG row when editing, or from the "parent"
     * extra when creating.
     */
    int parent = 0;
    /**
     * Random UUID with its dashes removed, used as the base name of the JPEG in getFilesDir and as
     * the MEDIA UNIC; when editing it is replaced by the stored UNIC, so saving rewrites the same
     * file.
     */
    String name_file = UUID.randomUUID().toString().replaceAll("-", ""), t;
    /**
     * Zero means a new entry and save inserts rows; any other value is the LOG row id that save
     * updates.
     */
    int id = 0;
    StringBuffer sb = new StringBuffer();
    int cou = 0;

    /**
     * Writes obj with standard Java serialization into an in-memory buffer and returns its bytes;
     * obj and everything it references must implement Serializable or writeObject throws.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }

    /**
     * Edits title and descr in a dialog prefilled with their current values; only OK copies the
     * fields back, and nothing reaches the database until save runs.
     */
    void dialog_title() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final View vi = getLayoutInflater().inflate(R.layout.dialog_save_picture, null);
        ((EditText) vi.findViewById(R.id.title)).setText(title);
        ((EditText) vi.findViewById(R.id.descr)).setText(descr);
        builder.setView(vi);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                title = ((EditText) vi.findViewById(R.id.title)).getText().toString();
                descr = ((EditText) vi.findViewById(R.id.descr)).getText().toString();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Asks whether to keep the drawing; both buttons finish the activity, but only OK writes the
     * file and the database rows. If the file can't be written, OK stores no rows and the activity
     * stays open with the drawing.
     */
    void save() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(getString(R.string.save_file));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The Fresco memory and disk caches are emptied before the JPEG at the name_file
                // path is rewritten, so no earlier decoded copy of that same path is served
                // afterwards.
                ImagePipeline imagePipeline = Fresco.getImagePipeline();
                imagePipeline.clearMemoryCaches();
                imagePipeline.clearDiskCaches();
                imagePipeline.clearCaches();

                // createCapture returns an array whose first element is the captured Bitmap when
                // BITMAP is asked for.
                Bitmap bitmap = (Bitmap) (mDrawView.createCapture(DrawingCapture.BITMAP))[0];
                File f = new File(getFilesDir().getPath() + "/" + name_file + ".jpg");
                boolean written = false;
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    // JPEG at quality 100; when it is not written, no database row is written
                    // either.
                    written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!written) return;
                ContentValues cv = new ContentValues();
                Calendar cal = Calendar.getInstance();
                // Seconds are forced to 0 and SM is zero-based as in Calendar, so SM 0 means
                // January.
                cal.set(SY, SM, SD, SH, SMin, 0);
                // Uses the same pattern that dateFormat parses back in onCreate when the entry is
                // reopened.
                cv.put("DAT", DateFormat.format("yyyy-MM-dd kk:mm:ss", cal).toString());
                cv.put("VID", 3);
                cv.put("TITLE", title);
                cv.put("NOTE", descr);
                cv.put("ID_PARENT", parent);
                long logId = -1;
                // New entry: the LOG row gets its own random UNIC, and the row id returned by
                // insert (or -1 if the insert fails) becomes ID_LOG of the MEDIA row that points
                // at the JPEG.
                if (id == 0) {
                    cv.put("UNIC", UUID.randomUUID().toString().replaceAll("-", ""));
                    logId = database.insert("LOG", null, cv);
                    cv = new ContentValues();
                    cv.put("F_PATH", f.getPath());
                    cv.put("ID_LOG", logId);
                    cv.put("VID", 1);
                    cv.put("VID_ROW", 1);
                    cv.put("F", "png");
                    // The MEDIA UNIC equals name_file, which is how onCreate later finds the file
                    // name again.
                    cv.put("UNIC", name_file);
                    cv.put("DISK", "");
                    database.insert("MEDIA", null, cv);

                } else {
                    // Editing only updates the LOG row; the MEDIA row stays as it is because the
                    // picture was written back to the same file name.
                    database.update("LOG", cv, "id=" + id, null);
                }

                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Back does not close the activity directly; it closes only through one of the save dialog's
     * buttons.
     */
    @Override
    public void onBackPressed() {
        save();
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.date:
                // Opens the date picker at the stored date; its listener then chains into the time
                // picker.
                DatePickerDialog dpd = new DatePickerDialog(ctx, myCallBackSD, SY, SM, SD);
                dpd.show();
                break;
            case android.R.id.home:
                save();
                break;
            case R.id.title:
                dialog_title();
                break;
        }
        return true;
    }

    /**
     * Fills in the current date and time when SY is still 0, as for a new entry; otherwise it
     * passes the stored values through a lenient Calendar, so for example SMin 75 becomes the next
     * hour with SMin 15.
     */
    void setStart() {
        Calendar myCalendar = Calendar.getInstance();
        if (SY != 0) myCalendar.set(SY, SM, SD, SH, SMin);
        SD = myCalendar.get(Calendar.DAY_OF_MONTH);
        SM = myCalendar.get(Calendar.MONTH);
        SY = myCalendar.get(Calendar.YEAR);
        SMin = myCalendar.get(Calendar.MINUTE);
        SH = myCalendar.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Stores the chosen date and then opens the time picker prefilled with SH and SMin, using
     * 24-hour mode when the system setting says so.
     */
    DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            SY = year;
            SM = monthOfYear;
            SD = dayOfMonth;
            TimePickerDialog tpd = new TimePickerDialog(ctx, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(ctx));
            tpd.show();
        }
    };

    /**
     * Stores the chosen time; if the time picker is cancelled, the new date stays with the old
     * time.
     */
    TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            SH = hourOfDay;
            SMin = minute;
        }
    };

    /**
     * SY equal to 0 is the "not set yet" marker that setStart checks.
     */
    private int SD = 0, SM = 0, SY = 0, SMin = 0, SH = 0;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.paint, menu);
        return true;
    }

    /**
     * Kept in memory until save writes them to TITLE and NOTE; both start empty for a new entry.
     */
    String title = "", descr = "";
    /**
     * Parses the DAT column in onCreate; the pattern matches the one save writes.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    /**
     * Only the picker's request code is handled: a cancelled pick returns at once, a successful
     * one with data sets the first image as the background, and other codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK && requestCode == RC_CODE_PICKER) {
            return;
        }

        if (resultCode == RESULT_OK && requestCode == RC_CODE_PICKER) {
            // Get a list of picked images
            if (data != null) {
                // The picker runs in single mode, so the first element is the chosen image; the
                // same list is passed back to the picker as origin next time.
                images = (ArrayList<Image>) ImagePicker.getImages(data);
                File f = new File(images.get(0).getPath());
                // The picked file is scaled CENTER_INSIDE into the screen size measured in
                // onCreate.
                mDrawView.setBackgroundImage(f, BackgroundType.FILE, BackgroundScale.CENTER_INSIDE, width, height);
                return;
            }

        }
    }

    /**
     * Index in icons of the highlighted mode; 3 matches the pen that DrawView uses by default
     * here.
     */
    int sel_pos = 3;
    public ArrayList<Image> images = new ArrayList<>();
    /**
     * Index into colors of the current draw color; the color array must therefore hold at least 11
     * entries.
     */
    int sel = 10;
    boolean b = false;
    boolean i = false;
    boolean u = false;
    boolean f = false;
    boolean s = false;

    /**
     * View width in pixels multiplied by density, so 1080 pixels at density 3.0 gives 3240.
     */
    int getWidth() {
        return (int) (mDrawView.getWidth() * displayMetrics.density);
    }

    int getHeight() {
        return (int) (mDrawView.getHeight() * displayMetrics.density);
    }

    /**
     * Screen size in pixels from onCreate, used as the target size for every background set on the
     * DrawView.
     */
    int width,height;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window features must be requested before setContentView, or requestWindowFeature
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.paint);

        toolbar = findViewById(R.id.toolbar);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        ctx = this;
        db = new DB(ctx);
        // One writable database serves the queries in onCreate and the insert and update in save.
        database = db.getWritableDatabase();
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        colors = getResources().getStringArray(R.array.color);

        mDrawView = findViewById(R.id.draw_view);
        // With no extras at all, no background is set and parent stays 0; a nonzero "id" means
        // editing, anything else means a new entry.
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
            if (extras.getInt("id") != 0) {
                id = extras.getInt("id");
                // Reads the single LOG row for this id to restore the date, title, note and
                // parent.
                Cursor c = database.query("LOG", null, " id=" + extras.getInt("id"), null, null, null, null);

                if (c.moveToFirst()) {
                    // определяем номера столбцов по имени в выборке
                    Calendar calNow = Calendar.getInstance();
                    try {
                        // If DAT cannot be parsed, calNow keeps the current time and the fields
                        // below take that instead.
                        calNow.setTimeInMillis(dateFormat.parse(c.getString(c.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    SD = calNow.get(Calendar.DAY_OF_MONTH);
                    SM = calNow.get(Calendar.MONTH);
                    SY = calNow.get(Calendar.YEAR);
                    SMin = calNow.get(Calendar.MINUTE);
                    SH = calNow.get(Calendar.HOUR_OF_DAY);
                    title = c.getString(c.getColumnIndex("TITLE"));
                    descr = c.getString(c.getColumnIndex("NOTE"));
                    parent = c.getInt(c.getColumnIndex("ID_PARENT"));


                    // Column 0 of the LOG row is used as its id to find the MEDIA rows linked to
                    // it.
                    Cursor mediaCursor = database.query("MEDIA", null, "ID_LOG=" + c.getInt(0), null, null, null, null);
                    if (mediaCursor.moveToFirst()) {
                        do {
                            // Each MEDIA row overwrites name_file; the posted runnables read it
                            // only when they run, after this loop, so every one loads the file of
                            // the last row.
                            name_file = mediaCursor.getString(mediaCursor.getColumnIndex("UNIC"));

                            // Posted so it runs after the DrawView is attached and laid out, then
                            // decodes the JPEG only if it still exists.
                            mDrawView.post(new Runnable() {
                                public void run() {
                                    File f = new File(getFilesDir().getPath() + "/" + name_file + ".jpg");
                                    if (f.exists()) {
                                        Bitmap bm = BitmapFactory.decodeFile(f.getPath());
                                        // A new MyMatrix is passed for placing the saved bitmap,
                                        // instead of a BackgroundScale.
                                        mDrawView.setBackgroundImage(bm, BackgroundType.BITMAP, new MyMatrix(), width, height);
                                    }
                                }
                            });
                        } while (mediaCursor.moveToNext());
                    }
                    mediaCursor.close();
                }
                c.close();
            } else {
                parent = extras.getInt("parent");

                mDrawView.post(new Runnable() {
                    public void run() {
                        // A screen-sized ARGB bitmap filled with #F5F5F5 becomes the background of
                        // a new drawing; the drawRect paints the same color over the whole canvas
                        // again.
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawColor(Color.parseColor("#F5F5F5"));

                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(Color.parseColor("#F5F5F5"));
                        paint.setAntiAlias(true);
                        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
                        mDrawView.setBackgroundImage(bitmap, BackgroundType.BITMAP, BackgroundScale.CENTER_INSIDE, width, height);
                    }
                });
            }
        }
        // Runs after loading, so an edited entry keeps its stored date and a new one gets the
        // current time.
        setStart();

        mDrawView.setPadding(0, 0, 0, 0);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(ctx);
        // The tool icons scroll sideways in one row.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);
        text = findViewById(R.id.text);


        TextView cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // Starts with the color at index sel so the color grid's check mark matches the pen.
        mDrawView.setDrawColor(Color.parseColor(colors[sel]));
        // The toolbar and the tool list are hidden while a stroke is in progress and shown again
        // when it ends.
        mDrawView.setOnDrawViewListener(new DrawView.OnDrawViewListener() {
            @Override
            public void onEndDrawing() {
                toolbar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestText() {
            }

            @Override
            public void onStartDrawing() {
                toolbar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }

            @Override
            public void onAllMovesPainted() {
            }

            @Override
            public void onClearDrawing() {
            }
        });
    }


    /**
     * The order of this array defines the positions handled in MyAdapter's switch: 0 undo, 1 redo,
     * 2 eraser, 3 pen, 4 width, 5 color, 6 image, then circle, rectangle, arrow, ellipse and line
     * for 7 to 11.
     */
    int[] icons = {R.drawable.ic_undo_black_24dp, R.drawable.ic_redo_black_24dp, R.drawable.ic_eraser, R.drawable.ic_brush_black_24dp, R.drawable.ic_line_weight_black_24dp, R.drawable.ic_color_lens_black_24dp, R.drawable.ic_image_black_24dp, R.drawable.ic_circle, R.drawable.ic_rectangle, R.drawable.ic_arrow, R.drawable.ic_oval, R.drawable.ic_line};

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;

            public ViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.icon);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note_icon, parent, false);
            ViewHolder vh = new ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Only mode icons (2, 3 and 7 to 11) are highlighted, and only when their position
            // equals sel_pos; undo, redo and the dialog icons never get the circle.
            if ((position == 2 && sel_pos == 2) || (position == 3 && sel_pos == 3) || (position == 7 && sel_pos == 7) || (position == 8 && sel_pos == 8) || (position == 9 && sel_pos == 9) || (position == 10 && sel_pos == 10) || (position == 11 && sel_pos == 11)) {
                holder.icon.setBackgroundResource(R.drawable.circle_black_500);
            } else
                holder.icon.setBackgroundResource(0);
            holder.icon.setImageResource(icons[position]);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the final value captured when the row was bound; every branch
                    // acts on mDrawView directly.
                    switch (position) {
                        case 0:
                            // Undo and redo are guarded by canUndo and canRedo and leave sel_pos
                            // unchanged.
                            if (mDrawView.canUndo()) mDrawView.undo();
                            break;
                        case 1:
                            if (mDrawView.canRedo()) mDrawView.redo();
                            break;
                        case 2:
                            mDrawView.setDrawingMode(DrawingMode.ERASER);
                            sel_pos = position;
                            break;
                        case 3:
                            mDrawView.setDrawingMode(DrawingMode.DRAW);
                            mDrawView.setDrawingTool(DrawingTool.PEN);
                            sel_pos = position;
                            break;
                        case 4: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                            final View vi = getLayoutInflater().inflate(R.layout.line_picker, null);

                            ((SeekBar) vi.findViewById(R.id.seekBar)).setProgress(nprogress);
                            // The preview view keeps its width and gets a height of nprogress
                            // pixels to show the stroke thickness.
                            vi.findViewById(R.id.view).setLayoutParams(new LinearLayout.LayoutParams(vi.findViewById(R.id.view).getLayoutParams().width, nprogress));

                            ((SeekBar) vi.findViewById(R.id.seekBar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // updated continuously as the user slides the thumb
                                    if (progress <= 4)
                                        nprogress = 4;
                                    else nprogress = progress;
                                    vi.findViewById(R.id.view).setLayoutParams(new LinearLayout.LayoutParams(vi.findViewById(R.id.view).getLayoutParams().width, nprogress));
                                    mDrawView.setDrawWidth(nprogress);
                                }

                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    // called when the user first touches the SeekBar
                                }

                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    // called after the user finishes moving the SeekBar
                                }
                            });

                            builder.setView(vi);
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {


                                }
                            });
                            builder.create().show();
                            break;
                        }
                        case 5: {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                            final View vi = getLayoutInflater().inflate(R.layout.color_picker, null);
                            RecyclerView recyclerView = vi.findViewById(R.id.recycler);
                            // Colors are laid out five to a row.
                            recyclerView.setLayoutManager(new GridLayoutManager(ctx, 5));
                            // The dialog is kept in colorDialog so a click on a color can dismiss it.
                            list_adapter = new PaintCanva.MyAdapterColor();
                            recyclerView.setAdapter(list_adapter);

                            builder.setView(vi);
                            builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            colorDialog = builder.create();
                            colorDialog.show();

                        }
                        break;
                        case 6:
                            // Starts the external picker with RC_CODE_PICKER; the chosen image
                            // arrives in onActivityResult.
                            ImagePicker.create(PaintCanva.this)
                                    .folderMode(true) // set folder mode
                                    .folderTitle("Folder") // folder selection title
                                    .imageTitle("Tap to select") // image selection title
                                    .single() // single mode
                                    .showCamera(true) // show camera or not
                                    .imageDirectory("Camera")   // directory name for captured image
                                    .origin(images)// can be returned by image picker
                                    .start(RC_CODE_PICKER); // start image picker activity with request code
                            break;
                        case 7:
                            // setDrawingMode returns the DrawView, so the tool can be set in the
                            // same chain.
                            mDrawView.setDrawingMode(DrawingMode.DRAW).setDrawingTool(DrawingTool.CIRCLE);
                            sel_pos = position;
                            break;
                        case 8:
                            mDrawView.setDrawingMode(DrawingMode.DRAW).setDrawingTool(DrawingTool.RECTANGLE);
                            sel_pos = position;
                            break;
                        case 9:
                            mDrawView.setDrawingMode(DrawingMode.DRAW).setDrawingTool(DrawingTool.ARROW);
                            sel_pos = position;
                            break;
                        case 10:
                            mDrawView.setDrawingMode(DrawingMode.DRAW).setDrawingTool(DrawingTool.ELLIPSE);
                            sel_pos = position;
                            break;
                        case 11:
                            mDrawView.setDrawingMode(DrawingMode.DRAW).setDrawingTool(DrawingTool.LINE);
                            sel_pos = position;
                            break;
                    }
                    // Rebinds every row after any click so the highlight follows the new sel_pos.
                    MyAdapter.this.notifyDataSetChanged();
                }
            });
        }


        @Override
        public int getItemCount() {
            return icons.length;
        }
    }

    /**
     * Fills the color dialog's grid from colors, marking the entry at sel with a check.
     */
    public class MyAdapterColor extends RecyclerView.Adapter<PaintCanva.MyAdapterColor.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;

            public ViewHolder(View view) {
                super(view);
                icon = view.findViewById(R.id.icon);
            }
        }

        @Override
        public MyAdapterColor.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paint_color, parent, false);
            MyAdapterColor.ViewHolder vh = new MyAdapterColor.ViewHolder(view);
            return vh;
        }

        @Override
        public void onBindViewHolder(PaintCanva.MyAdapterColor.ViewHolder holder, final int position) {
            // Tints the item's background drawable with the color by MULTIPLY; each entry of
            // colors must be a string Color.parseColor accepts, or it throws
            // IllegalArgumentException.
            holder.icon.getBackground().setColorFilter(Color.parseColor(colors[position]), PorterDuff.Mode.MULTIPLY);
            if (position == sel) holder.icon.setImageResource(R.drawable.ic_done_white);
            else holder.icon.setImageResource(0);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing sel before rebinding moves the check mark; the dialog is dismissed
                    // in the same click.
                    sel = position;
                    mDrawView.setDrawColor(Color.parseColor(colors[position]));
                    colorDialog.dismiss();
                    notifyDataSetChanged();
                }
            });

        }


        @Override
        public int getItemCount() {
            return colors.length;
        }
    }
}
