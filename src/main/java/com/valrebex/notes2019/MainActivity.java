/*
 * Runs a notes app's main screen: a bottom navigation bar swaps four tab fragments, while
 * interstitial ads and a rating prompt are timed through default shared preferences. After Google
 * sign-in it builds a Drive client limited to the app data space, finds or creates a media folder
 * and a data folder, and then, based on vid, either uploads media files followed by the database
 * or lists existing backups for restore. Upload and download each run as a chain of callbacks,
 * where every success or failure listener starts the next file until none remain.
 */
package com.valrebex.notes2019;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrebex.notes2019.fragments.CalendarFragment;
import com.valrebex.notes2019.fragments.ContentFragment;
import com.valrebex.notes2019.fragments.ReminderFragment;
import com.valrebex.notes2019.fragments.SettingsFragment;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Besides the screen itself, this class owns the backup state: open database handles, the
 * pending-download lists and the backup list the dialog shows.
 */
public class MainActivity extends AppCompatActivity {

    public Toolbar toolbar;
    private TextView mTextMessage;
    private SharedPreferences sp;
    private InterstitialAd interstitial;
    /**
     * onActivityResult matches this value to know that the result came from the intent started in
     * signIn.
     */
    protected static final int RC_SIGN_IN = 0;
    private GoogleSignInClient mGoogleSignInClient;
    Drive googleDriveService;
    /**
     * Only readFile assigns this, after a successful read.
     */
    private String mOpenFileId;
    DriveServiceHelper mDriveServiceHelper;
    Context ctx;
    /**
     * This indeterminate "please wait" dialog is shared by the folder lookup, the backup, the
     * delete and the restore steps, so whichever step finishes or fails must dismiss it.
     */
    ProgressDialog pd;
    /**
     * This horizontal dialog counts files, with its max set to the number of media files to upload
     * or download.
     */
    private ProgressDialog mProgressDialog;
    private MyAdapter list_adapter;
    /**
     * The backup list dialog is kept here so a tapped restore item can close it once the database
     * download succeeds.
     */
    AlertDialog dialog;

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // The fragment swap is posted to the main thread's queue, so it runs after this
            // callback has already returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    FragmentManager fm = getSupportFragmentManager();
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every back
                    // stack entry, so each tab starts from an empty stack.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                    try {
                        switch (item.getItemId()) {
                            case R.id.navigation_home:
                                setTitle(getString(R.string.title_home));
                                // Class.newInstance uses reflection and can throw
                                // IllegalAccessException or InstantiationException, which the
                                // catch blocks below print.
                                fm.beginTransaction().replace(R.id.container, ContentFragment.class.newInstance()).commit();
                                break;
                            // This branch does not call setTitle, so the previous tab's title
                            // stays in the toolbar.
                            case R.id.navigation_calendar:
                                fm.beginTransaction().replace(R.id.container, CalendarFragment.class.newInstance()).commit();
                                break;
                            case R.id.navigation_notifications:
                                setTitle(getString(R.string.title_notifications));
                                fm.beginTransaction().replace(R.id.container, ReminderFragment.class.newInstance()).commit();
                                break;
                            case R.id.navigation_more:
                                setTitle(getString(R.string.settings));
                                fm.beginTransaction().replace(R.id.container, SettingsFragment.class.newInstance()).commit();
                                break;
                        }

                        // Every tab switch either shows an interstitial that is already loaded or
                        // asks load_ad for one, and load_ad enforces its own ten-minute gap.
                        if(interstitial!=null)displayInterstitial(); else  load_ad();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }

                }
            });


            // Returning true marks the tapped item as selected right away, even though the
            // fragment is replaced later.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Java memory and transcoder: Fresco's native libraries are not needed to show pictures.
        Fresco.initialize(getApplicationContext(), ImagePipelineConfig.newBuilder(getApplicationContext())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build());
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // View elevation exists only from API 21 on, so older devices skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {toolbar.setElevation(0);}
        ctx = this;
        pd = new ProgressDialog(MainActivity.this);
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(false);
        mProgressDialog = new ProgressDialog(MainActivity.this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);

        // getSupportActionBar is non-null here because setSupportActionBar ran just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        mTextMessage = (TextView) findViewById(R.id.message);
        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Selecting the home item fires the listener set on the line above, which is what loads
        // ContentFragment at startup.
        navigation.setSelectedItemId(R.id.navigation_home);



        Calendar now = Calendar.getInstance();
        // The first launch stores a date three days ahead. Because the check below adds one more
        // day, a first launch at time T first shows the prompt after T plus four days.
        if (sp.getLong("rate", 0) == 0)
            sp.edit().putLong("rate", Calendar.getInstance().getTimeInMillis() + (3 * DateUtils.DAY_IN_MILLIS)).commit();
        // After "click" is set by the OK button the prompt never shows again. Cancel stores the
        // current time in "rate", so the prompt returns one day later.
        if (!sp.getBoolean("click", false) && sp.getLong("rate", 0) + DateUtils.DAY_IN_MILLIS < now.getTimeInMillis()) {
            dialog_rate();
        }
        // The requested scope covers only the app data space on Drive, and the email is requested
        // as well.
        mGoogleSignInClient =  GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata")).requestEmail().build());


    }

    /**
     * signIn builds its own client with the same scope and email request, and the result comes
     * back to onActivityResult under RC_SIGN_IN.
     */
    public void signIn() {

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);

    }

    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial != null && interstitial.isLoaded()) {
            Calendar now = Calendar.getInstance();
            // The time an ad is shown is stored in "show", and load_ad compares against it before
            // loading another ad.
            sp.edit().putLong("show", now.getTimeInMillis()).commit();

            interstitial.show();
            // Dropping the reference makes the next onStart or tab switch call load_ad instead of
            // showing the same ad again.
            interstitial = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same show-or-load check that tab switches use also runs each time the activity
        // becomes visible.
        if(interstitial!=null)displayInterstitial(); else load_ad();

    }

    void load_ad() {
        Calendar now = Calendar.getInstance();
        // 1 * 600000 ms is ten minutes. If an ad was shown at 12:00, no new ad loads until after
        // 12:10, and on a first run "show" is 0, so loading starts at once.
        if (sp.getLong("show", 0) + (1 * 600000) < now.getTimeInMillis()) {
            interstitial = new InterstitialAd(MainActivity.this);
            interstitial.setAdUnitId(getString(R.string.banner2));
            // Devices whose hashed ids are added with addTestDevice get test ads rather than live
            // ones.
            AdRequest adRequest2 = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("500F92822EDFFB1DAA07F05DE1C81091")
                    .addTestDevice("9CD58DDFCB96C3508A478E7DA1654F87")
                    .addTestDevice("66D5F5FD6FD5FBB8CCBA6F68CBDE5872")
                    .build();
            interstitial.loadAd(adRequest2);
        }
    }

    /**
     * This field holds the rating dialog's inflated view and is replaced on each dialog_rate call.
     */
    View v;
    void dialog_rate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        v = inflater.inflate(R.layout.dialog_rate, null);

        builder.setView(v)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the store page through ACTION_VIEW and sets "click", which stops
                        // the prompt for good.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valrebex.notes")));
                        sp.edit().putBoolean("click", true).commit();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Calendar c = Calendar.getInstance();
                        // Storing the current time moves the prompt window forward one day from
                        // now.
                        sp.edit().putLong("rate", c.getTimeInMillis()).commit();

                    }
                }).create().show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        switch (requestCode) {
            case RC_SIGN_IN:
                // A cancelled sign-in or one with no data is ignored without any message.
                if (resultCode == RESULT_OK && resultData != null) {
                    handleSignInResult(resultData);
                }
                break;

        }
    }

    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> {
                    // The signed-in email is saved under "account" before the Drive client is
                    // built.
                    sp.edit().putString("account", googleAccount.getEmail()).commit();
                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(
                                    this, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
                    credential.setSelectedAccount(googleAccount.getAccount());
                     // The credential is tied to the chosen account and only the appdata scope, so
                     // this Drive client can reach only the app's hidden data folder.
                     googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setApplicationName("Drive API Migration")
                                    .build();

                    // searchFolders needs mDriveServiceHelper to be set, which is why it is called
                    // right after the helper is created.
                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                     searchFolders();
                })
                .addOnFailureListener(exception -> Log.e("exception", "Unable to sign in.", exception));
    }
    /**
     * Does nothing until sign-in has built the helper. A successful listing goes on to createFile,
     * whose new id is passed to saveFile.
     */
    public void query() {
        if (mDriveServiceHelper != null) {
            mDriveServiceHelper.queryFiles()
                    .addOnSuccessListener(fileList -> {
                        StringBuilder builder = new StringBuilder();
                        for (File file : fileList.getFiles()) {
                            builder.append(file.getName()).append("\n");
                        }

                       createFile();


                    })
                    .addOnFailureListener(exception -> Log.e("exception", "Unable to query files.", exception));
        }
    }
    private void createFile() {
        if (mDriveServiceHelper != null) {

             mDriveServiceHelper.createFile()
                    .addOnSuccessListener(fileId -> {
                        saveFile(fileId);
                    })
                    .addOnFailureListener(exception ->
                            Log.e("exception", "Couldn't create file.", exception));

        }
    }

    /**
     * On success only the id is kept in mOpenFileId, and the returned name and content are not
     * used.
     */
    private void readFile(String fileId) {
        if (mDriveServiceHelper != null) {

            mDriveServiceHelper.readFile(fileId)
                    .addOnSuccessListener(nameAndContent -> {
                        mOpenFileId = fileId;

                    })
                    .addOnFailureListener(exception ->
                            Log.e("exception", "Couldn't read file.", exception));
        }
    }

    private void saveFile(String mOpenFileId) {
    }

    /**
     * Looks up both app folders in the Drive appdata space and creates any that are missing. The
     * media folder goes first, so its id is saved before the data folder starts the upload.
     * mDriveServiceHelper must be set before this is called. The progress dialog shown here is
     * closed in the vid 2 listing path, by the backup, or when a lookup fails.
     */
    public void searchFolders() {
        pd.show();
        String[] items = {"com.valrebex.notes.media", "com.valrebex.notes.data"};
        for(int i=0;i<items.length;i++) {
            // The lambdas below need an effectively final copy of the loop index to pick the
            // matching folder name.
            int finalI = i;
              mDriveServiceHelper.queryFiles2(items[i])
                      .addOnSuccessListener(fileList -> {
                  // An empty result means the folder does not exist yet, so it is created and its
                  // new id goes to folderId under the same name.
                  if (fileList.getFiles().size() == 0) {
                      if (mDriveServiceHelper != null) {

                          mDriveServiceHelper.createFolder(items[finalI])
                                  .addOnSuccessListener(folderID -> {
                                      folderId(folderID, items[finalI])
                                      ;
                                  })
                                  .addOnFailureListener(exception -> {
                                          pd.dismiss();
                                          Log.e("exception", "Couldn't create folder.", exception);
                                  });

                      }
                  }
                  else {
                      // Every folder that matches by name is passed on, so two same-named folders
                      // would each trigger the vid action in folderId.
                      for (File file : fileList.getFiles()) {

                          folderId(file.getId(), file.getName());
                      }
                  }
              })

                      .addOnFailureListener(exception -> {pd.dismiss(); Log.e("exception", "Unable to query files.", exception);});
        }
    }

    /**
     * Sorts a folder id by name: the media id is only saved, while the data id is saved and then
     * starts the action that vid selects. A vid other than 1 or 2 does nothing more.
     */
    void folderId(String id,String name){
        if(name.equals("com.valrebex.notes.data")){
            sp.edit().putString("drive_data",id).commit();
            // With vid 1, media files upload first, and get_row ends that chain by calling
            // create_backup for the database.
            if(vid==1)create_backup_media();else
                if(vid==2){
                    // With vid 2, the data folder is listed so the user can pick a backup to
                    // restore or delete.
                    mDriveServiceHelper.queryFiles3(id)
                            .addOnSuccessListener(fileList -> {
                                // Clearing first keeps repeated listings from adding entries
                                // twice.
                                arr.clear();
                                for (File file : fileList.getFiles()) {
                                    // Size is stored in whole kilobytes through integer division,
                                    // so 5000 bytes becomes 4 and 2048 becomes 2.
                                    arr.add(new TypeBackup(file.getId(),file.getCreatedTime().toStringRfc3339(),file.getSize()==0?0:file.getSize()/1024));
                                }
                                // pd is closed once the listing arrives, before the list dialog
                                // opens.
                                pd.dismiss();


                                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

                                builder.setTitle(getString(R.string.get_backup));
                                RecyclerView recyclerView;
                                LayoutInflater inflater = getLayoutInflater();
                                // The dialog_color layout is reused here only for its recycler
                                // view.
                                View  v = inflater.inflate(R.layout.dialog_color, null);

                                recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
                                recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
                                // The new adapter reads the shared arr list filled just above.
                                list_adapter = new MyAdapter();


                                recyclerView.setAdapter(list_adapter);
                                recyclerView.setHasFixedSize(true);
                                builder.setView(v);

                                // Cancel only closes the dialog and leaves arr unchanged.
                                builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {


                                    }
                                });


                                // Kept in the field so an item's restore handler can dismiss this
                                // dialog.
                                dialog = builder.create();
                                dialog.show();
                            })
                            .addOnFailureListener(exception -> {pd.dismiss(); Log.e("exception", "Unable to query files.", exception);});
                }
        }
        else
        if(name.equals("com.valrebex.notes.media")){
            sp.edit().putString("drive_media",id).commit();

        }
    }

    /**
     * Uploads diary.db from the app's database path into the saved data folder. It runs only when
     * the helper exists and "drive_data" is set, shows a toast on success, and on failure only
     * closes the dialog.
     */
    public void create_backup() {
        if (mDriveServiceHelper != null&&sp.getString("drive_data",null)!=null) {
            pd.show();
           mDriveServiceHelper.create_backup(sp.getString("drive_data",null),getDatabasePath("diary.db").getAbsolutePath())
                    .addOnSuccessListener( v-> {
                        pd.dismiss();
                        Toast.makeText(ctx,getString(R.string.s178),Toast.LENGTH_LONG).show();
                    })
                    .addOnFailureListener(exception ->pd.dismiss());
        }
    }

    int row=0;

    /**
     * These two lists run in parallel, so index i holds a Drive file id and the local path it
     * downloads to.
     */
    ArrayList<String> arr_disk=new ArrayList<>();
    ArrayList<String> arr_path=new ArrayList<>();

    /**
     * incr_f is the next index into the parallel lists, and total_f is their size when the
     * download starts.
     */
    int incr_f=0;
    int total_f=0;

    /**
     * Handles one MEDIA row whose DISK is empty on each call and calls itself again from the
     * upload's success listener, so files upload one at a time. When no such row is left, it
     * starts the database backup. total is only passed along.
     */
    void get_row(int total){
        Cursor cursor= database.query("MEDIA", null, "DISK=''", null, null, null, null);
     if(cursor.moveToFirst()){
        this.id=cursor.getInt(cursor.getColumnIndex("ID"));
        String ext="";
         String mimeType="image/jpeg";
        // VID 1 and 3 map to .jpg, 2 to .mp4 and 4 to .3gp. Any other value keeps image/jpeg with
        // no extension.
        switch (cursor.getInt(cursor.getColumnIndex("VID"))){
            case 1:ext=".jpg";mimeType="image/jpeg"; break; case 2: ext=".mp4";mimeType="video/mp4";break;
            case 3:ext=".jpg";mimeType="image/jpeg"; break; case 4: ext=".3gp";mimeType="video/3gpp";break;
        }
         // This local copy of column 0 is the row id that the listener below uses for its update.
         int id=cursor.getInt(0);

         // A media file lives in the app files directory, named after its UNIC value plus the
         // extension.
         java.io.File file=new java.io.File(ctx.getFilesDir().getPath()+ "/" +cursor.getString(cursor.getColumnIndex("UNIC"))+ext);
         if(file.exists())
         mDriveServiceHelper.create_backup_media(sp.getString("drive_media",null),file.getPath(),mimeType,cursor.getString(cursor.getColumnIndex("UNIC")))
                 .addOnSuccessListener(s-> {
                     ContentValues cv = new ContentValues();
                     // Writing the returned Drive id into DISK removes the row from the "DISK=''"
                     // query, and that is what lets the chain move on and finally end.
                     cv.put("DISK",s);
                     database.update("MEDIA", cv, "ID="+id, null);
                     // row counts successful uploads for the progress bar only. create_backup_media
                     // resets it when a run starts.
                     row++;

                     mProgressDialog.setProgress(row);
                     // The next pending row is fetched only after this upload finished, so uploads
                     // never overlap.
                     get_row(total);

                 })
                 .addOnFailureListener(exception ->{
                     // A failure ends the chain. Rows already uploaded keep their DISK value, so
                     // the next run picks up only the rest.
                     Toast.makeText(ctx,"error"+exception.getMessage(),Toast.LENGTH_LONG).show();
                     mProgressDialog.dismiss();
                     pd.dismiss();
                 });
         else {
             // A row whose local file is gone is deleted, so the query will not return it again
             // and the chain can go on.
             database.delete("MEDIA", "ID=" + id, null);
             get_row(total);
         }

     }
     else{
         // With no pending rows left, the database backup starts and the file counter dialog
         // closes.
         create_backup();
         mProgressDialog.dismiss();
     }
        // The values the callbacks need were read before this point, so closing the cursor here
        // does not affect them.
        cursor.close();
    }
    /**
     * Both create_backup_media and recover_media close the previous DB and open a new one before
     * using database.
     */
    DB db;
    private SQLiteDatabase database;
    private int id;
    /**
     * Needs the helper and the media folder id. It counts pending rows to set the progress max, so
     * three pending files give max 3, and row goes up by one on each upload.
     */
    public void create_backup_media() {
        if (mDriveServiceHelper != null&&sp.getString("drive_media",null)!=null) {
            if(db!=null)db.close();
            db = new DB(ctx);
            database = db.getWritableDatabase();
            Cursor cursor= database.query("MEDIA", null, "DISK=''", null, null, null, null);
            int total=cursor.getCount();

            if(total>0){
                mProgressDialog.setMessage("Uploading file ...");
               mProgressDialog.setMax(total);
               // row restarts at zero so the bar counts only this run.
               row=0;
               mProgressDialog.show();
               get_row(total);
            }
            else create_backup();

            cursor.close();
        }
    }

    /**
     * Runs after a backup database has been downloaded. It reopens the DB so it reads the restored
     * file, then queues each row that has a Drive copy but no local file.
     */
    void recover_media(){
        arr_disk.clear();
        arr_path.clear();
        if(db!=null)db.close();
        db = new DB(ctx);
        database = db.getWritableDatabase();
        Cursor cursor = database.query("MEDIA", null, null, null, null, null, null);
        if (cursor.moveToFirst())
            do {
                String ext=".jpg";

                switch (cursor.getInt(cursor.getColumnIndex("VID"))){
                    case 1:ext=".jpg"; break;    case 2: ext=".mp4"; break;
                    case 3:ext=".jpg"; break;  case 4:ext=".3gp"; break;
                }
                java.io.File file=new java.io.File(ctx.getFilesDir().getPath()+ "/" +cursor.getString(cursor.getColumnIndex("UNIC"))+ext);
                // Rows with an empty DISK were never uploaded, so they have nothing to download
                // and are skipped.
                if(!file.exists()&&!cursor.getString(cursor.getColumnIndex("DISK")).equals("")){
                    arr_disk.add(cursor.getString(cursor.getColumnIndex("DISK")));
                    arr_path.add(file.getPath());
                }

            } while (cursor.moveToNext());
        cursor.close();


            incr_f=0;
            total_f=arr_path.size();
            if(arr_path.size()>0){
                mProgressDialog.setMessage("Downloading file ...");
                mProgressDialog.setMax(arr_path.size());
                mProgressDialog.show();
                recover_file();
            }
            // With nothing to download, the activity restarts at once so the screens load the
            // restored database.
            if(arr_path.size()==0){
                finish();
                startActivity(new Intent(ctx,MainActivity.class));
            }

    }

    /**
     * Downloads the entry at incr_f. Success and failure both advance the index, and the activity
     * restarts when incr_f reaches total_f. With three files where the second fails, incr_f goes
     * 1, 2, 3, and then the restart happens.
     */
    void  recover_file(){
        mDriveServiceHelper.recover(arr_disk.get(incr_f),arr_path.get(incr_f))
                .addOnSuccessListener( v-> {
                    incr_f++;

                    mProgressDialog.setProgress(incr_f);

                if(total_f==incr_f) {
                    mProgressDialog.dismiss();
                    finish();
                    startActivity(new Intent(ctx,MainActivity.class));
                }else  recover_file();

            })
            .addOnFailureListener(exception ->{
                incr_f++;

                if(total_f!=incr_f)recover_file();
                else {
                    mProgressDialog.dismiss();
                    finish();
                    startActivity(new Intent(ctx,MainActivity.class));
                }

            } );

    }
    void upload(){

    }

    /**
     * folderId reads this value, where 1 means upload a backup, 2 means list backups, and any
     * other value only stores the folder ids.
     */
    public int vid=0;

    /**
     * Shows the entries of arr in the backup dialog. Each row's delete icon removes that backup
     * from Drive, and tapping the row restores it.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {


        // Provide a reference to the views for each data item
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView del;
            public TextView title;

            public ViewHolder(View v) {
                super(v);

                del = (ImageView) v.findViewById(R.id.del);
                title = (TextView) v.findViewById(R.id.title);

            }
        }


        // Create new views (invoked by the layout manager)
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
            // create a new view
           View v = LayoutInflater.from(parent.getContext())
                   .inflate(R.layout.item_backup, parent, false);
           MyAdapter.ViewHolder vh = new MyAdapter.ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) // replace the contents of a view (invoked by the layout manager)
        {


            // The title shows the backup's creation time as an RFC 3339 string.
            holder.title.setText(arr.get(position).date);

            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDriveServiceHelper != null) {
                        pd.show();
                        // The local entry is removed and the list refreshed only after Drive
                        // confirms the delete.
                        mDriveServiceHelper.deleteFile(arr.get(position).drive_id)
                                .addOnSuccessListener( vs-> {
                                    pd.dismiss();
                                    arr.remove(position);
                                    notifyDataSetChanged();
                                })
                                .addOnFailureListener(exception ->pd.dismiss());
                    }

                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pd.show();

                        // The chosen backup is downloaded over diary.db, and then recover_media
                        // fetches any media files missing on this device.
                        mDriveServiceHelper.recover(arr.get(position).drive_id,getBaseContext().getDatabasePath("diary.db").getAbsolutePath())
                                .addOnSuccessListener(vs-> {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    recover_media();
                                })
                                .addOnFailureListener(exception ->pd.dismiss());

                }
            });


        }



        @Override
        public int getItemCount() {
            return arr.size();
        }

    }

    /**
     * folderId fills this list and MyAdapter reads and changes it.
     */
    ArrayList<TypeBackup> arr=new ArrayList<>();
    /**
     * A backup entry holds its Drive file id, its creation time as text and its size in kilobytes.
     */
    public class TypeBackup{
        public String drive_id,date;
        long size;
        public TypeBackup(String id,String date,long size){
        this.drive_id=id;
        this.date=date;
        this.size=size;
        }
    }
}
