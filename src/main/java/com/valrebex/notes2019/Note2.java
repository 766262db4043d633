/*
 * Edits one diary entry with a title, a rich-text body, a date and time, a favourite flag, photo
 * and video attachments and one voice recording, and writes it to the LOG and MEDIA tables of a
 * local SQLite database. onCreate loads an existing row when the launching intent carries a
 * nonzero id, then fills the fields and the parallel attachment lists, and wires the recorder, the
 * player and two horizontal lists. The date, the flag and the attachment lists stay in fields
 * until save runs on back or home. save inserts or updates the LOG row, adds MEDIA rows for new
 * items and always finishes the activity. The inner adapters read and change the same lists, so
 * their indexes must stay aligned.
 */
package com.valrebex.notes2019;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import io.github.mthli.knife.KnifeText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.xml.sax.XMLReader;

public class Note2 extends AppCompatActivity {
    private DB db;
    private SharedPreferences sp;

    //поля
    private EditText text;
    private String title;
    private Bundle extras;
    private SQLiteDatabase database;
    /**
     * Row id of the note being edited. 0 means a new note, which save inserts instead of updating.
     */
    private int id = 0;
    /**
     * ID_PARENT written on save. It is taken from the LOG row for an existing note, or from the
     * "parent" extra for a new one.
     */
    private int parent = 0;
    private String descr;
    Context ctx;
    private boolean isChanged = false;
    private boolean isChanged2 = false;
    private KnifeText knife;
    private Toolbar toolbar;
    private RecyclerView recyclerView, recyclerView2;
    String loadedHtml;
    ActionMode mode;
    StringBuffer sb = new StringBuffer();
    MediaRecorder mediaRecorder;
    MediaPlayer mediaPlayer;
    private Chronometer mChronometer, chr1, chr2;
    private TextView mPreview;
    SeekBar mSeekBar;
    private Runnable mRunnable;
    int cou = 0;
    /**
     * Permission request codes: 1 asks for storage plus microphone before recording, and 2 asks
     * for storage before picking a video. They arrive in onRequestPermissionsResult, apart from
     * activity-result codes, so sharing the value 1 with SELECT_VIDEO does not clash.
     */
    public static final int RequestPermissionCode = 1;
    public static final int RequestPermissionCode2 = 2;
    /**
     * Base name of the voice file and the UNIC of its MEDIA row. A new note gets a fresh UUID with
     * its dashes removed. onCreate replaces it with the stored UNIC when the note has a VID 4 row.
     */
    String name_audio = UUID.randomUUID().toString().replaceAll("-", "");
    /**
     * Favourite state, stored as FLAG 1 or 0 and shown as a red or black tint on the flag menu
     * icon.
     */
    boolean fav = false;
    /**
     * Stores the picked date, then opens a time dialog seeded with the current hour and minute and
     * the device's 12/24-hour setting. Picking a date therefore always continues into picking a
     * time.
     */
    DatePickerDialog.OnDateSetListener myCallBackSD = new DatePickerDialog.OnDateSetListener()
    {public void onDateSet(DatePicker view, int yy, int mm, int dd)
    {SY=yy; SM=mm; SD=dd;
        TimePickerDialog tpd=new TimePickerDialog(ctx, myCallBackTS, SH, SMin, DateFormat.is24HourFormat(ctx));
        tpd.show();}};
    /**
     * Stores only hour and minute. The full value is assembled from the SY..SMin fields when
     * saving.
     */
    TimePickerDialog.OnTimeSetListener myCallBackTS = new TimePickerDialog.OnTimeSetListener() {public void onTimeSet(TimePicker view, int hh, int mm){
        SH=hh; SMin=mm;
    }};
    /**
     * Entry date parts in Calendar terms: SM is zero-based (0 is January) and SH runs 0–23. They
     * stay zero until setStart or a loaded row fills them.
     */
    private int SD=0, SM=0, SY=0, SMin=0, SH=0;
    /**
     * Parses the DAT column when a note is loaded. It uses the same pattern string that save
     * formats DAT with.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    /**
     * Runs the 300 ms seek-bar refresh loop posted by initializeSeekBar.
     */
    private Handler mHandler = new Handler();
    int sel_pos = 0;
    boolean b,i,u,f,s= false;
    /**
     * Icons of the formatting toolbar. Their order is the position that MyAdapter's switch maps to
     * bold, italic, underline, strikethrough, quote and bullet, and the array length sets the item
     * count.
     */
    int[] icons={R.drawable.ic_format_bold_black_24dp, R.drawable.ic_format_italic_black_24dp, R.drawable.ic_format_underlined_black_24dp,
    R.drawable.ic_strikethrough_s_black_24dp, R.drawable.ic_format_quote_black_24dp, R.drawable.ic_format_list_bulleted_black_24dp};
    private MyAdapter adapter;
    private Adapter adapter2;
    /**
     * Full path of the voice note in the app's files dir, set in onCreate from name_audio with a
     * .3gp extension. The recorder writes this file and the player reads it.
     */
    String AudioSavePathInDevice = null;
    /**
     * Parallel lists with one entry per attachment at the same index: kind (1 for a picked image,
     * 2 for a video), file path and UNIC. An empty UNIC marks an item attached in this session
     * that has no MEDIA row yet.
     */
    ArrayList<Integer> images_vid = new ArrayList<>();
    ArrayList<String> images_path = new ArrayList<>();
    ArrayList<String> images_unic = new ArrayList<>();
    /**
     * DISK values, appended only for MEDIA rows loaded in onCreate. A non-empty value makes
     * deletion also queue a DEL_MEDIA row.
     */
    ArrayList<String> images_drive = new ArrayList<>();
    /**
     * Latest result of the image picker, passed back to it as origin.
     */
    public ArrayList<Image> images = new ArrayList<>();
    Menu menu;
    /**
     * Labels of the attach dialog. Index 0 opens the image picker and any other index opens the
     * video picker.
     */
    private String[] items;

    //разное
    private static final int SELECT_VIDEO = 1;
    private String selectedVideoPath = "";
    private String unic_video = "";
    private String drive_video = "";

    /**
     * Keeps the latest action mode in the mode field before passing it on to the superclass.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
            this.mode = mode;
        super.onActionModeStarted(mode);
    }

    /**
     * Persists the note if it has any content, then closes the screen in every case.
     */
    void save(){
        try {
            // Stops a running recording so the file is complete before it is registered. stop
            // throws when nothing is recording, and that exception is ignored.
            if (mediaRecorder != null) mediaRecorder.stop();
        } catch (Exception e){}

        // Writes only when the body, the title, an attachment or the audio file is present.
        // Otherwise nothing is stored but the activity still finishes, so an untouched new note
        // leaves no row.
        if (knife.toHtml().length()>0 || ((EditText)findViewById(R.id.title)).getText().toString().length()>0||
                images_path.size()>0  || new File(AudioSavePathInDevice).exists()){
            ContentValues cv = new ContentValues();
            // Builds DAT from the picked parts with seconds set to zero. For example SM=2 is the
            // third month and is formatted as 03.
            Calendar c=Calendar.getInstance(); c.set(SY, SM, SD, SH, SMin, 0);
            cv.put("DAT",DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString());
            cv.put("VID", 2);
            cv.put("TITLE", ((EditText)findViewById(R.id.title)).getText().toString());
            String description = knife.toHtml();
            cv.put("NOTE", description);
            cv.put("FLAG", fav ? 1 : 0);
            cv.put("ID_PARENT", parent);

            // logId is the LOG id that MEDIA rows point to: the existing id, or the id that insert
            // returns for a new note (insert returns -1 on failure).
            long logId = id;
            // A new note gets its own random UNIC only on insert. An update leaves the stored UNIC
            // untouched, because cv does not contain it.
            if (id==0){cv.put("UNIC", UUID.randomUUID().toString().replaceAll("-", ""));
                logId = database.insert("LOG", null, cv);}
            else database.update("LOG", cv, "id="+ id, null);


            // Adds the audio row only once. It is skipped when a MEDIA row with this name_audio
            // already exists, as it does for a note loaded with audio.
            if (new File(AudioSavePathInDevice).exists()) {
                Cursor audio = database.query("MEDIA", null, "UNIC=?", new String[]{name_audio}, null, null, null);
                if (!audio.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("F_PATH", AudioSavePathInDevice);
                    values.put("ID_LOG", logId);
                    values.put("VID", 4);
                    values.put("VID_ROW", 4);
                    values.put("F", "3jp");
                    values.put("UNIC", name_audio);
                    values.put("DISK", "");
                    database.insert("MEDIA", null, values);
                }
                audio.close();
            }

            // For an item with an empty UNIC, inserts a MEDIA row with a fresh UNIC and copies the
            // file into the files dir as <unic>.mp4 for VID 2 or <unic>.jpg otherwise. onCreate
            // looks there when F_PATH no longer exists; for example, unic abc with VID 2 becomes
            // files/abc.mp4.
            for (int i=0; i<images_path.size(); i++){
                    if (images_unic.get(i)!=null){

                        if (images_unic.get(i).equals("")){
                            ContentValues values = new ContentValues();
                            values.put("F_PATH", images_path.get(i));
                            values.put("ID_LOG", logId);
                            values.put("VID", images_vid.get(i));
                            values.put("VID_ROW", images_vid.get(i));
                            String unic = UUID.randomUUID().toString().replaceAll("-", "");
                            values.put("UNIC", unic);
                            values.put("DISK", "");
                            database.insert("MEDIA", null, values);
                            File sourceFile = new File(images_path.get(i));
                            File destinationFile = new File(getFilesDir().getPath()+"/"+unic+(images_vid.get(i)==2?".mp4":".jpg"));
                            // A copy failure is only logged, and the MEDIA row inserted above
                            // stays.
                            try {copy(sourceFile, destinationFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Items with a UNIC came from the database. A row is inserted again
                            // only when none with that UNIC is found, and the new row then gets a
                            // new UNIC.
                            Cursor cu = database.query("MEDIA", null, "UNIC = ?", new String[]{images_unic.get(i)}, null, null, null);
                            if (!cu.moveToFirst()){
                                ContentValues values = new ContentValues();
                                values.put("F_PATH", images_path.get(i));
                                values.put("ID_LOG", logId);
                                values.put("VID", images_vid.get(i));
                                values.put("VID_ROW", images_vid.get(i));
                                String unic = UUID.randomUUID().toString().replaceAll("-", "");
                                values.put("UNIC", unic);
                                values.put("DISK", "");
                                database.insert("MEDIA", null, values);
                                File sourceFile = new File(images_path.get(i));
                                File destinationFile = new File(getFilesDir().getPath()+"/"+unic+(images_vid.get(i)==2?".mp4":".jpg"));
                                try {copy(sourceFile, destinationFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            cu.close();
                        }
                    }
            }
        }
        // Reached on every path, so back and home always close the screen after the save attempt.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back runs save instead of the default handling, and save calls finish itself.
        save();
    }

    @Override
    protected void onDestroy() {
        // Ends the refresh loop before the player it reads is released.
        mHandler.removeCallbacks(mRunnable);
        if (mediaPlayer != null) mediaPlayer.release();
        if (mediaRecorder != null) mediaRecorder.release();
        database.close();
        super.onDestroy();
    }

    /**
     * Starts a new recording into AudioSavePathInDevice, or asks for permissions first. The
     * permission callback calls record again once both permissions are granted.
     */
    void record(){
        if (checkPermission()) {
            try {
                // Stops playback before the recorder takes over the same file.
                if (mediaPlayer != null) if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            } catch (Exception e){}
            ((LinearLayout) findViewById(R.id.ll_player)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.ll_rec)).setVisibility(View.VISIBLE);
            // Starts the recording timer from zero by setting its base to the current elapsed
            // time.
            mChronometer.setBase(SystemClock.elapsedRealtime());
            mChronometer.start();
            // Builds a fresh recorder each time, because a stopped MediaRecorder must be
            // configured again before another start.
            MediaRecorderReady();
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (IllegalStateException | IOException e) {e.printStackTrace();
                // Nothing records, so the recording panel and its timer go away again.
                mChronometer.stop();
                ((LinearLayout) findViewById(R.id.ll_rec)).setVisibility(View.GONE);
            }
        } else {requestPermission();}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                save();
                break;
            case R.id.attach:
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(getString(R.string.media));
                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                });
                builder.setItems(items, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int option) {
                    if (option == 0) {
                        ImagePicker.create(Note2.this)
                                .folderMode(true) // folder mode
                                .folderTitle("Folder") // folder selection title
                                .imageTitle("Tap to select") // image selection title
                                .single() // single mode
                                .showCamera(true) // show camera or not
                                .imageDirectory("Camera") // directory name for captured image
                                .origin(images) // original selected images, used in multi mode
                                .start(RC_CODE_PICKER); // start image picker activity with request code
                    } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Picking a video needs storage permission. If it is missing, it is
                        // requested with code 2, and onRequestPermissionsResult opens the video
                        // picker after a grant.
                        ActivityCompat.requestPermissions(Note2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestPermissionCode2);
                    } else {
                        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(i, SELECT_VIDEO);
                    }
                }});
                builder.show();
                break;
            case R.id.date:
                // Opens at the note's current date. Choosing a date chains into the time dialog
                // through myCallBackSD.
                DatePickerDialog dpd=new DatePickerDialog(ctx, myCallBackSD, SY, SM, SD);
                dpd.show();
                break;
            case R.id.flag:
                // Toggles fav and recolours the icon. The menu field is set in
                // onCreateOptionsMenu, which runs before any item can be tapped.
                MenuItem flagItem = menu.findItem(R.id.flag);
                if (!fav) {
                    flagItem.getIcon().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                    fav = true;
                } else {
                    flagItem.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                    fav = false;
                }
                break;
            case R.id.voice:
                record();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note, menu);
        this.menu = menu;
        MenuItem flagItem = menu.findItem(R.id.flag);
        if (fav) flagItem.getIcon().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        else flagItem.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        return true;
    }
    /**
     * Fills the date parts. While SY is still 0 (a new note) they become the current date and
     * time; otherwise the loaded values are kept after Calendar normalises them. For example, a
     * new note opened at 14:05 gets SH=14 and SMin=5.
     */
    void setStart(){
        //день старта
        Calendar c= Calendar.getInstance();
        if (SY!=0) c.set(SY,SM,SD,SH,SMin);
        SD=c.get(Calendar.DAY_OF_MONTH); SM=c.get(Calendar.MONTH); SY=c.get(Calendar.YEAR);
        SMin=c.get(Calendar.MINUTE); SH=c.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Sets the two playback timers from the player. chr2's base is now minus the total duration,
     * so it reads the length (65000 ms reads 01:05). chr1's base is now minus the current
     * position, so it reads the part already played.
     */
    protected void getAudioStats() {

        //get our audio duration
        final int duration = mediaPlayer.getDuration();
        chr2.setBase(SystemClock.elapsedRealtime() - duration);
        chr1.setBase(SystemClock.elapsedRealtime() - mediaPlayer.getCurrentPosition());


    }
    /**
     * Starts a loop on mHandler that refreshes the seek bar (in whole seconds) and the timers.
     * Each run reposts itself after 300 ms, so the loop continues until removeCallbacks runs on
     * pause, stop, completion or destroy.
     */
    protected void initializeSeekBar() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer!=null) {
                    int mCurrentPosition = mediaPlayer.getCurrentPosition() / 1000; // in seconds
                    mSeekBar.setProgress(mCurrentPosition);
                    getAudioStats();
                }
                mHandler.postDelayed(mRunnable, 300);
            }
        };
        mHandler.post(mRunnable);
    }
    /**
     * Resets playback: releases the player, prepares a new one on the same file, and returns the
     * seek bar, chr1 and the play icon to the start. It also configures a fresh recorder so record
     * and stop_record have one. Does nothing when mediaPlayer is null.
     */
    protected void stopPlaying() {
        if (mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            MediaRecorderReady();

            ImageView play_pause = (ImageView) findViewById(R.id.play);
            play_pause.setImageResource(R.drawable.ic_play_arrow_black_24dp);

            if (mHandler!=null) {mHandler.removeCallbacks(mRunnable);}
            chr1.setBase(SystemClock.elapsedRealtime());
            prepare();
            mSeekBar.setProgress(0);
        }
    }

    /**
     * Builds and prepares a new player on the audio file and scales the seek bar to its length in
     * whole seconds; 65400 ms gives max 65. If the file can't be opened, the IOException is only
     * logged and the completion listener is not set.
     */
    void prepare(){
        // Prepare the MediaPlayer
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(AudioSavePathInDevice);
            mediaPlayer.prepare();
            mSeekBar.setMax(mediaPlayer.getDuration() / 1000);
            // At the end of playback, resets the icon, the refresh loop and chr1. SeekBar clamps
            // the progress value to its max, so the bar shows its end.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    ImageView play_pause = (ImageView) findViewById(R.id.play);
                    play_pause.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                    if (mHandler!=null) {mHandler.removeCallbacks(mRunnable);}
                    chr1.setBase(SystemClock.elapsedRealtime());
                    mSeekBar.setProgress(mp.getDuration());
                }
            });
        } catch (IOException e) {e.printStackTrace();}
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.note2);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        // ctx is shared by the dialogs, toasts, permission checks and both adapters.
        ctx = this;
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        items = new String[]{getString(R.string.photo), getString(R.string.video)};

        mSeekBar=(SeekBar)findViewById(R.id.seek);
        // Only a user drag seeks. Progress is in seconds, so progress 5 seeks to 5000 ms and sets
        // chr1 to 00:05. Updates from the refresh loop have fromUser false and are ignored.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer!=null) {
                    if (fromUser) {
                        mediaPlayer.seekTo(progress * 1000);
                        chr1.setBase(SystemClock.elapsedRealtime() - progress * 1000);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mChronometer = (Chronometer) findViewById(R.id.chronometer);
        chr1 = (Chronometer) findViewById(R.id.chr1);
        chr2 = (Chronometer) findViewById(R.id.chr2);

        db = new DB(ctx);
        // Writable database kept for the activity's lifetime and used by save and by the
        // attachment delete handler.
        database = db.getWritableDatabase();
        knife = (KnifeText) findViewById(R.id.knife);
        knife.setMovementMethod(LinkMovementMethod.getInstance());

        // A nonzero "id" extra opens that LOG row. Otherwise the "parent" extra is kept for the
        // new note.
        if (getIntent().getExtras() != null){
            extras = getIntent().getExtras();
            if (extras.getInt("id")!=0) {
                id = extras.getInt("id");
                Cursor cursor = database.query("LOG", null, " id=" + extras.getInt("id"), null, null, null, null);
                if (cursor.moveToFirst()){
                    title = cursor.getString(cursor.getColumnIndex("TITLE"));
                    descr = cursor.getString(cursor.getColumnIndex("NOTE"));
                    parent = cursor.getInt(cursor.getColumnIndex("ID_PARENT"));
                    fav = cursor.getInt(cursor.getColumnIndex("FLAG")) == 1;
                    ((EditText)findViewById(R.id.title)).setText(title);
                    // loadedHtml keeps the HTML exactly as loaded.
                    knife.fromHtml(descr); loadedHtml = descr;

                    Calendar cale=Calendar.getInstance();
                    // If DAT doesn't parse, the error is logged and cale stays at the current
                    // time.
                    try {cale.setTimeInMillis(dateFormat.parse(cursor.getString(cursor.getColumnIndex("DAT"))).getTime());
                    } catch (ParseException e) {e.printStackTrace();}
                    SD=cale.get(Calendar.DAY_OF_MONTH); SM=cale.get(Calendar.MONTH); SY=cale.get(Calendar.YEAR);
                    SMin=cale.get(Calendar.MINUTE); SH=cale.get(Calendar.HOUR_OF_DAY);

                    // Loads the note's MEDIA rows, matched on column 0 of the LOG row. A VID 4 row
                    // supplies name_audio, and every other row becomes one entry in each
                    // attachment list.
                    Cursor mediaCursor = database.query("MEDIA", null, "ID_LOG=" + cursor.getInt(0), null, null, null, null);
                    if (mediaCursor.moveToFirst()) do {
                        if (mediaCursor.getInt(mediaCursor.getColumnIndex("VID"))==4){
                            name_audio = mediaCursor.getString(mediaCursor.getColumnIndex("UNIC"));
                        }
                        else {

                        images_vid.add(mediaCursor.getInt(mediaCursor.getColumnIndex("VID")));
                        images_unic.add(mediaCursor.getString(mediaCursor.getColumnIndex("UNIC")));
                        // When the original path is gone, uses the copy that save made in the
                        // files dir: <UNIC>.mp4 for VID 2, otherwise <UNIC>.jpg.
                        if (!new File(mediaCursor.getString(mediaCursor.getColumnIndex("F_PATH"))).exists()) {
                            File localFile = new File(ctx.getFilesDir().getPath()+ "/" + mediaCursor.getString(mediaCursor.getColumnIndex("UNIC")) +
                                    (mediaCursor.getInt(mediaCursor.getColumnIndex("VID"))==2?".mp4":".jpg"));
                            images_path.add(localFile.getPath());
                        } else
                            images_path.add(mediaCursor.getString(mediaCursor.getColumnIndex("F_PATH")));
                        images_drive.add(mediaCursor.getString(mediaCursor.getColumnIndex("DISK")));
                        }
                    } while (mediaCursor.moveToNext()); mediaCursor.close();
                }
                cursor.close();
            } else parent = extras.getInt("parent");
        }

        // Runs after loading, so a stored date wins over the current time.
        setStart();

        // Derived after name_audio may have been replaced, so a loaded note points at its existing
        // recording.
        AudioSavePathInDevice = getFilesDir().getPath()+"/"+name_audio+".3gp";

        // Shows the player panel only when a recording file already exists.
        if (new File(AudioSavePathInDevice).exists()) ((LinearLayout)findViewById(R.id.ll_player)).setVisibility(View.VISIBLE);

        // Prepares the player up front so play, stop and the timers have one. With no file,
        // setDataSource fails and the error is only logged.
        prepare(); getAudioStats();
        ((ImageView)findViewById(R.id.record)).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
            record();
        }});
        ((ImageView)findViewById(R.id.stop_record)).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
            // Stops recording and switches to the player panel. stopPlaying then reloads the
            // player on the new file, and getAudioStats shows its length.
            mediaRecorder.stop();
            ((LinearLayout)findViewById(R.id.ll_rec)).setVisibility(View.GONE);
            ((LinearLayout)findViewById(R.id.ll_player)).setVisibility(View.VISIBLE);
            stopPlaying();
            getAudioStats();
        }});
        ((ImageView)findViewById(R.id.play)).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
            // The play button toggles. Pause removes the refresh loop and start restarts it.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    ImageView play_pause = (ImageView) findViewById(R.id.play);
                    play_pause.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    if (mHandler != null) {mHandler.removeCallbacks(mRunnable);}
                } else {
                    mediaPlayer.start();
                    ImageView play_pause = (ImageView) findViewById(R.id.play);
                    play_pause.setImageResource(R.drawable.ic_pause_black_24dp);
                    initializeSeekBar();
                    getAudioStats();
                }
            }

        }});
        ((ImageView)findViewById(R.id.stop)).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
            stopPlaying();
        }});

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Formatting toolbar with one item per icon.
        recyclerView.setNestedScrollingEnabled(false);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(ctx);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);

        // Attachment strip bound to the parallel lists.
        recyclerView2 = (RecyclerView) findViewById(R.id.recycler_view2);
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(ctx);
        mLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView2.setLayoutManager(mLayoutManager2);
        adapter2 = new Adapter();
        recyclerView2.setAdapter(adapter2);

    }
    /**
     * Writes data as bytes to a file named pdfName, in a folder named after the package in
     * external storage. It then asks another app to show the file as text/html through a
     * FileProvider URI with read access granted. Write errors are logged, a failed URI or launch
     * is ignored, and the result is always false.
     */
    public boolean createPDF(String data, String pdfName, ContextWrapper cw)
    {
        String templatePath = cw.getBaseContext().getPackageName();
        File folder= new File(Environment.getExternalStorageDirectory(), templatePath);
        if(!folder.exists())
        {
            // mkdir creates only this one level, and its result is not checked.
            folder.mkdir();
        }
        File myFile = new File(folder,pdfName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(myFile);
            byte[] b = data.getBytes();
            fOut.write(b, 0, b.length);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if(fOut != null){
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            Intent int1 =new Intent(Intent.ACTION_VIEW);
            Uri uri= FileProvider.getUriForFile(ctx, "com.valrebex.notes.imagepicker.provider", myFile);
            int1.setDataAndType(uri, "text/html");
            int1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(int1);
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Configures a recorder for microphone input in a 3GP container with AMR-NB, writing to
     * AudioSavePathInDevice, after releasing the previous recorder. Callers must still prepare and
     * start it.
     */
    public void MediaRecorderReady(){
        if (mediaRecorder != null) mediaRecorder.release();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(AudioSavePathInDevice);
    }
    private void requestPermission() {
        ActivityCompat.requestPermissions(Note2.this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO
        }, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RequestPermissionCode:
                if (grantResults.length> 0) {
                    boolean StoragePermission = grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED;
                    boolean RecordPermission = grantResults[1] ==
                            PackageManager.PERMISSION_GRANTED;

                    if (StoragePermission && RecordPermission) {
                        Toast.makeText(ctx, "Permission Granted",
                                Toast.LENGTH_LONG).show();
                        record();
                    } else {
                        Toast.makeText(ctx,"Permission Denied",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case RequestPermissionCode2:
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, SELECT_VIDEO);
                }
                break;
        }
    }
    /**
     * True only when both storage and microphone permissions are granted.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED &&result1 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code for the image picker, distinct from SELECT_VIDEO.
     */
    private static final int RC_CODE_PICKER = 2000;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_VIDEO) {
                selectedVideoPath = getPath(data.getData());
                try {
                    if (selectedVideoPath!=null) {
                        recyclerView2.setVisibility(View.VISIBLE);
                        images_path.add(selectedVideoPath);
                        images_vid.add(2);
                        images_unic.add("");
                        adapter2.notifyDataSetChanged();
                    }
                } catch (Exception e){e.printStackTrace();}
            }
            if ((requestCode == RC_CODE_PICKER) && (resultCode == RESULT_OK) && (data != null)) {
                recyclerView2.setVisibility(View.VISIBLE);
                // Replaces images with the latest picker result. In single mode that is one image,
                // appended with VID 1.
                images = (ArrayList<Image>) ImagePicker.getImages(data);
                for (int i = 0; i < images.size(); i++) {
                    images_path.add(images.get(i).getPath());
                    images_vid.add(1);
                    images_unic.add("");
                }
                adapter2.notifyDataSetChanged();
            }
        }
    }

    /* method for parsing selected video path */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Video.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        else return null;
    }
    /**
     * Copies src to dst in a single channel transfer, creating or overwriting dst. Both streams
     * are closed after the transfer.
     */
    public void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Adapter for attachment thumbnails. Its count and contents come straight from images_path, so
     * any change to the lists must be followed by a notify call.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {

        /**
         * Reassigned at every bind before use, so it holds only the URI of the item bound last.
         */
        Uri uri = null;

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public SimpleDraweeView img;
            public ImageView del;

            public MyViewHolder(View view) {
                super(view);
                img = (SimpleDraweeView) view.findViewById(R.id.img);
                del = (ImageView) view.findViewById(R.id.del);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_img, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {

                uri = Uri.fromFile(new File(images_path.get(position)));


            BaseControllerListener listener = new BaseControllerListener<ImageInfo>()
            {
                @Override
                public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable
                        animatable) {

                }
                @Override
                public void onFailure(String id, Throwable throwable) {

                }
            };
                // Requests the local file with thumbnail previews enabled, which lets videos show
                // a frame. The image is decoded resized to 400×400.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setResizeOptions(new ResizeOptions(400, 400))
                        .build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setControllerListener(listener)
                        .build();

                holder.img.setController(controller);

            // position is captured at bind time. Every removal calls notifyDataSetChanged, so each
            // item is rebound with fresh positions.
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (images_unic.get(position)!=null){
                        // An unsaved item is only removed from the lists, because no MEDIA row or
                        // file copy exists for it yet.
                        if (images_unic.get(position).equals("")) {
                            if (images_path.size()>position) images_path.remove(position);
                            if (images_vid.size()>position) images_vid.remove(position);
                            if (images_unic.size()>position) images_unic.remove(position);
                            notifyDataSetChanged();
                        } else {
                            // For a saved item, after confirmation: deletes the files-dir copy,
                            // queues a non-empty DISK value in DEL_MEDIA and sets the
                            // refresh_drive preference, deletes the MEDIA row, then removes the
                            // list entries.
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(getString(R.string.s33));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    File file = new File(getFilesDir().getPath() + "/" + images_unic.get(position) +
                                            (images_vid.get(position)==2 ? ".mp4" :".jpg"));
                                    if (file.exists()) file.delete();

                                    if (!images_drive.get(position).equals("")){
                                        ContentValues values = new ContentValues();
                                        values.put("DISK", images_drive.get(position));
                                        database.insert("DEL_MEDIA", null, values);
                                        // commit writes the preference synchronously.
                                        sp.edit().putBoolean("refresh_drive", true).commit();
                                    }

                                    database.delete("MEDIA", "UNIC=?",
                                            new String[]{images_unic.get(position)});

                                    if (images_path.size()>position) images_path.remove(position);
                                    if (images_vid.size()>position) images_vid.remove(position);
                                    if (images_unic.size()>position) images_unic.remove(position);
                                    if (images_drive.size()>position) images_drive.remove(position);
                                    notifyDataSetChanged();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {}
                            }); builder.create().show();
                        }
                    } else {
                        database.delete("MEDIA", "UNIC=?", new String[]{images_unic.get(position)});

                }}});
        }

        @Override
        public int getItemCount() {
            return images_path.size();
        }
    }

    /**
     * Adapter for the formatting toolbar, with one button per entry of icons.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder{
            public ImageView icon;

            public ViewHolder(View v) {
                super(v);
                icon = (ImageView) v.findViewById(R.id.icon);

            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_note_icon, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            holder.icon.setImageResource(icons[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Formatting needs a selection. With a bare caret, a toast is shown and
                    // nothing changes.
                    if (knife.getSelectionStart() == knife.getSelectionEnd()) {
                        Toast.makeText(ctx, getString(R.string.s225), Toast.LENGTH_LONG).show();
                    } else {
                        // format codes passed to KnifeText.contains
                        switch (position){
                            // Each button passes the negation of contains, so the style turns on
                            // when it is absent from the selection and off when it is present.
                            case 0:
                                knife.bold(!knife.contains(1));
                                break;
                            case 1:
                                knife.italic(!knife.contains(2));
                                break;
                            case 2:
                                knife.underline(!knife.contains(3));
                                break;
                            case 3:
                                knife.strikethrough(!knife.contains(4));
                                break;
                            case 4:
                                knife.quote(!knife.contains(6));
                                break;
                            case 5:
                                knife.bullet(!knife.contains(5));
                                break;
                        }
                    }
                    // Rebinds the icons after every tap.
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getItemCount() {
            return icons.length;
        }
    }

    /**
     * Html.fromHtml tag handler that turns <strike> and <s> tags into StrikethroughSpan.
     */
    public class MyHtmlTagHandler implements Html.TagHandler {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
                processStrike(opening, output);
            }
        }

        /**
         * An opening tag leaves a zero-length SPAN_MARK_MARK marker at the current end. A closing
         * tag finds the latest marker, removes it and adds a span from its start to the end. For
         * "<s>ab</s>", the marker sits at 0 and the close at length 2 gives a span over 0..2; an
         * empty pair adds no span.
         */
        private void processStrike(boolean opening, Editable output) {
            int len = output.length();
            if(opening) {
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                Object obj = getLast(output, StrikethroughSpan.class);
                int where = output.getSpanStart(obj);

                output.removeSpan(obj);

                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        /**
         * Scans the spans of the given kind from last to first and returns the first one still
         * flagged SPAN_MARK_MARK, which is the most recently opened marker. Returns null when
         * there is none.
         */
        private Object getLast(Editable text, Class kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            if (objs.length == 0) {
                return null;
            } else {
                for(int i = objs.length;i>0;i--) {
                    if(text.getSpanFlags(objs[i-1]) == Spannable.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }
                return null;
            }
        }
    }

}
