/*
 * Screen that creates a folder row in the LOG table or edits an existing one, with a title, one of
 * ten colours and an optional icon. onCreate reads the extras: a nonzero "id" loads that row's
 * title, colour index, icon index and parent, otherwise only "parent" is taken for a new row. Two
 * grids share the selection fields sel and sel2 with the activity; a tap changes the field,
 * rebinds the old and new cells and calls folder() to repaint the preview. The title watcher keeps
 * title_length current so check_sel() enables Save only for a title that is not blank, and Save
 * inserts or updates the row and closes the screen.
 */
package com.valrebex.notes2019;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.UUID;

public class NewFolder extends AppCompatActivity {
    private Toolbar toolbar;
    private Context ctx;
    private DB db;
    private SQLiteDatabase database;
    private RecyclerView recyclerView;
    private Bundle extras;
    /**
     * Trimmed title length, seeded from a loaded row and then kept current by the title watcher;
     * check_sel() enables Save only while it is above zero.
     */
    private int title_length;
    /**
     * Row id of the folder being edited; 0 means a new folder, which makes Save insert instead of
     * update.
     */
    int id = 0;
    /**
     * ID_PARENT written on save: from the loaded row when editing, from the "parent" extra when
     * creating, and 0 when no extras arrive.
     */
    int parent = 0;
    private MyAdapter adapter;
    /**
     * Chosen colour index. It indexes both the swatches below and ArrayResource.colors in
     * folder(), so it must stay within both arrays.
     */
    int sel = 0;
    /**
     * Chosen index into ArrayResource.icons, or -1 for no icon; -1 is also what Save stores in
     * that case.
     */
    int sel2 = -1;
    /**
     * Swatches for the colour grid, one cell per entry; a cell's position here is the index saved
     * as COLOR.
     */
    int[] swatches = {R.drawable.circle_cyan,R.drawable.circle_teal,R.drawable.circle_green,R.drawable.circle_amber,R.drawable.circle_deep_orange,R.drawable.circle_red,R.drawable.circle_pink,R.drawable.circle_blue,R.drawable.circle_indigo,R.drawable.circle_blue_grey};
    private Adapter list_adapter;
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_folder);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setTitle(getString(R.string.new_folder));

        ctx = this;
        db = new DB(ctx);
        // One writable handle serves both the load below and the insert or update on Save.
        database = db.getWritableDatabase();

        if (getIntent().getExtras()!=null) {
            extras = getIntent().getExtras();

            // A missing "id" key reads as 0, so extras without it are treated as a new folder.
            if (extras.getInt("id")!=0) {
                id = extras.getInt("id");
                // If no row matches, title, colour, icon and parent keep their defaults.
                Cursor cursor = database.query("LOG",null," id="+extras.getInt("id"),null,null,null,null);
                if (cursor.moveToFirst()) {
                    EditText e = findViewById(R.id.title);
                    e.setText(cursor.getString(cursor.getColumnIndex("TITLE")));
                    // setText above runs before the watcher is attached, so title_length has to be
                    // seeded here for check_sel() to enable Save straight away.
                    title_length = cursor.getString(cursor.getColumnIndex("TITLE")).length();
                    sel = cursor.getInt(cursor.getColumnIndex("COLOR"));
                    sel2 = cursor.getInt(cursor.getColumnIndex("ICON"));
                    parent = cursor.getInt(cursor.getColumnIndex("ID_PARENT"));
                }
                cursor.close();
            }
            else parent = extras.getInt("parent");
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setNestedScrollingEnabled(false);
        // Seven columns: the ten swatches fill one row of seven and a second row of three.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(ctx,7);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new MyAdapter();
        recyclerView.setAdapter(adapter);

        // This local shadows the field; the icon grid's view is not kept after onCreate.
        RecyclerView recyclerView = findViewById(R.id.recycler_view2);
        RecyclerView.LayoutManager mLayoutManager2 = new GridLayoutManager(ctx,7);
        recyclerView.setLayoutManager(mLayoutManager2);
        list_adapter = new Adapter();
        recyclerView.setAdapter(list_adapter);
        recyclerView.setHasFixedSize(true);

        // Paints the preview with the loaded or default colour and icon before any tap.
        folder();

        EditText e = findViewById(R.id.title);
        e.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                title_length = s.toString().trim().length();
                // Re-evaluated on every edit, so clearing the title disables Save again.
                check_sel();
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
            public void onTextChanged(CharSequence s, int start,int before, int count) { }
        });

        // Initial Save state: disabled for a new folder, enabled when a stored title was loaded.
        check_sel();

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
                EditText edit = findViewById(R.id.title);
                ContentValues values = new ContentValues();
                Calendar c = Calendar.getInstance();

                values.put("VID",1);
                // The title is stored trimmed, as the enable check counts it.
                values.put("TITLE",edit.getText().toString().trim());
                values.put("COLOR",sel);
                values.put("ICON",sel2);
                values.put("FOLDER",1);
                values.put("ID_PARENT",parent);

                // Only new rows get a creation time and a 32-character key made from a random UUID
                // with its hyphens removed.
                if (id==0) {
                    values.put("DAT",  DateFormat.format("yyyy-MM-dd kk:mm:ss", c).toString());
                    values.put("UNIC", UUID.randomUUID().toString().replaceAll("-",""));
                    database.insert("LOG", null, values);
                }
                else database.update("LOG",values,"id="+id,null);
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }
    /**
     * The toolbar's back arrow closes the screen; true is returned for every item, so all
     * selections count as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) finish();
        return true;
    }
    /**
     * Save is recoloured and toggled together, so a greyed button never accepts clicks.
     */
    void check_sel() {
        if (title_length>0) {
            ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(ctx,R.color.colorAccent));
            ((TextView) findViewById(R.id.save)).setEnabled(true);
        }
        else {
            ((TextView) findViewById(R.id.save)).setTextColor(ContextCompat.getColor(ctx,R.color.md_grey_400));
            ((TextView) findViewById(R.id.save)).setEnabled(false);
        }
    }
    /**
     * Tints the folder image with the selected colour using MULTIPLY; when sel2 is -1, resource 0
     * clears the icon overlay.
     */
    void folder() {
        ((ImageView) findViewById(R.id.folder)).setColorFilter(ContextCompat.getColor(ctx,ArrayResource.colors[sel]),PorterDuff.Mode.MULTIPLY);
        if (sel2!=-1) ((ImageView) findViewById(R.id.icon)).setImageResource(ArrayResource.icons[sel2]);
        else ((ImageView) findViewById(R.id.icon)).setImageResource(0);
    }
    /**
     * Icon grid, one cell per ArrayResource.icons entry; a tap toggles that icon as sel2.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public MyViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(ctx).inflate(R.layout.item_icon_folder, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            holder.icon.setImageResource(ArrayResource.icons[position]);

            // A new listener capturing this position is set on each bind, replacing the previous
            // one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected icon clears it, any other selects it. Example: sel2 3,
                    // tap 3 gives -1; tap 5 gives 5, and cells 5 and 3 are rebound.
                    int prev = sel2;
                    if (sel2==position) sel2=(-1);
                    else sel2=position;

                    Adapter.this.notifyItemChanged(sel2);
                    Adapter.this.notifyItemChanged(prev);
                    folder();
                }
            });

            // Only the cell matching sel2 gets the dark ring; others are reset because cells are
            // reused.
            if (sel2==position) holder.icon.setBackgroundResource(R.drawable.circle_black_500);
            else holder.icon.setBackgroundResource(0);
        }

        @Override
        public int getItemCount() {
            return ArrayResource.icons.length;
        }
    }
    /**
     * Colour grid over the swatches array; the selected swatch shows a white check mark.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView icon;

            public ViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder_color, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            holder.icon.setBackgroundResource(swatches[position]);
            if (position==sel) holder.icon.setImageResource(R.drawable.ic_done_white);
            else holder.icon.setImageResource(0);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the icon grid, a colour cannot be cleared: tapping the selected one
                    // keeps sel and rebinds that same cell twice.
                    int prev = sel;
                    sel = position;
                    MyAdapter.this.notifyItemChanged(sel);
                    MyAdapter.this.notifyItemChanged(prev);
                    folder();
                }
            });
        }
        @Override
        public int getItemCount() {
            return swatches.length;
        }
    }
}
