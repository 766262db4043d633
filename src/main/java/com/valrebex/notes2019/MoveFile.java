/*
 * Lets the user pick a destination folder for one LOG row, then rewrites that row's ID_PARENT.
 * onCreate reads the row id from the "id" extra and looks up its current folder. Each load() lists
 * only folder rows (VID 1) under the folder on top of the tree stack. Tapping a folder pushes it,
 * and the back row or the Back key pops it. Every load() ends with valid(), which enables the move
 * button only for a real change. onCreate must run first because load() uses the toolbar, adapter
 * and database it sets up; onResume then does the first load.
 */
package com.valrebex.notes2019;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MoveFile extends AppCompatActivity {
    Context ctx;

    Toolbar toolbar;

    /**
     * Parallel stacks of folder ids and titles from the root down to the folder shown. Every push
     * and pop touches both, so their last entries stay paired. An empty stack means the root,
     * where parent is 0.
     */
    ArrayList<Integer> tree = new ArrayList<>();
    ArrayList<String> tree_title = new ArrayList<>();
    /**
     * Recomputed by load() from the top of tree; it is both the query filter for the list and the
     * value written when the move is confirmed.
     */
    int parent = 0;//id данной папки

    private MainAdapter adapter;
    private RecyclerView mRecycler;
    private LinearLayoutManager mManager;

    private DB db;
    private SQLiteDatabase database;
    private Bundle extras;
    /**
     * id is the row being moved and id_parent is its folder before the move; both stay 0 when no
     * nonzero id extra is given.
     */
    private int id, id_parent;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            // Opens NewFolder with id 0 and the folder currently shown as parent; when this screen
            // resumes, onResume reloads the list, so a folder added there is listed.
            case R.id.new_folder:
                Bundle bundle = new Bundle();
                bundle.putInt("id", 0);
                bundle.putInt("parent", parent);
                Intent i = new Intent(ctx, NewFolder.class);
                i.putExtras(bundle);
                startActivity(i);
                return true;

            // Other menu items are reported as handled without doing anything.
            default:
                return true;
        }
    }

    ArrayList<TypeMain> items = new ArrayList<>();

    /**
     * Rebuilds the list for the folder at the top of tree, then refreshes the adapter and the move
     * button. Away from the root, a placeholder entry with vid 10 goes first; getItemViewType
     * treats any vid other than 1 as TYPE_BACK, so it renders as the back row.
     */
    void load() {
        items.clear();

        if (tree.size() == 0) {
            toolbar.setTitle(getString(R.string.all_folder));
            parent = 0;
        } else {
            parent = tree.get(tree.size() - 1);
            items.add(new TypeMain(0, 10, 0, "", "", null, 0, 0, 0, null, null, false, false));
            toolbar.setTitle(tree_title.get(tree_title.size() - 1));
        }

        // Lists children of the current folder, folders first and then newest first. The loop
        // below keeps only VID 1 rows, so notes are never offered as targets. parent is an int, so
        // the selection string always holds a plain number.
        Cursor c = database.query("LOG", null, "ID_PARENT=" + parent, null, null, null, "FOLDER DESC, DAT DESC");
        if (c.moveToFirst()) {
            do {
                Date date = new Date();
                // If DAT fails to parse, the error is only printed and the row is still listed.
                try {
                    date = dateFormat.parse(c.getString(c.getColumnIndex("DAT")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                boolean fav = c.getInt(c.getColumnIndex("FLAG")) == 1;

                if (c.getInt(c.getColumnIndex("VID")) == 1) {
                    items.add(new TypeMain(c.getInt(c.getColumnIndex("ID")),
                            c.getInt(c.getColumnIndex("VID")), 0,
                            c.getString(c.getColumnIndex("TITLE")), "", null, 0,
                            c.getInt(c.getColumnIndex("ICON")),
                            c.getInt(c.getColumnIndex("COLOR")), null, null, false, fav));
                }

            } while (c.moveToNext());
        }

        c.close();
        adapter.notifyDataSetChanged();
        // Must run after parent is set above, since valid() compares parent with id and id_parent.
        valid();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to this screen, so the list is always re-read
        // from the database.
        load();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level while inside a folder and only leaves the screen at the root.
        if (tree.size() > 0) {
            tree.remove(tree.size() - 1);
            tree_title.remove(tree_title.size() - 1);
            load();
        } else super.onBackPressed();
    }


    /**
     * Shows each entry in items as either a folder row or the back row. A click on either changes
     * the tree stacks and calls load(), which rebuilds items and notifies this adapter.
     */
    public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            ImageView folder;
            ImageView icon;
            ImageView menu;

            public FolderViewHolder(View view) {
                super(view);

                title = (TextView) itemView.findViewById(R.id.title);
                folder = (ImageView) itemView.findViewById(R.id.folder);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                menu = (ImageView) itemView.findViewById(R.id.menu);
            }
        }

        public class BackViewHolder extends RecyclerView.ViewHolder {
            public BackViewHolder(View view) {
                super(view);
            }
        }

        private static final int TYPE_FOLDER = 0;
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_BACK = 2;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case TYPE_FOLDER:
                    View folder = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false);
                    return new FolderViewHolder(folder);

                case TYPE_BACK:
                    View back = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_back, parent, false);
                    return new BackViewHolder(back);

                default:
                    // getItemViewType returns only TYPE_FOLDER or TYPE_BACK, so this is reached
                    // only for a type it never produces.
                    throw new RuntimeException("No match for " + viewType + ".");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof FolderViewHolder) {
                FolderViewHolder itemHolder = (FolderViewHolder) holder;

                itemHolder.title.setText(items.get(position).title);
                // The per-row menu is hidden because this screen only selects a destination.
                itemHolder.menu.setVisibility(View.GONE);
                // color and icon are indexes into ArrayResource tables. An icon of -1 means none,
                // and setImageResource(0) clears any image left over from a recycled row.
                itemHolder.folder.setColorFilter(ContextCompat.getColor(ctx, ArrayResource.colors[items.get(position).color]), PorterDuff.Mode.MULTIPLY);
                if (items.get(position).icon != -1) {
                    itemHolder.icon.setImageResource(ArrayResource.icons[items.get(position).icon]);
                } else itemHolder.icon.setImageResource(0);

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Example: tapping a folder with id 7 titled Work pushes 7 and Work. The
                        // next load() then shows Work in the toolbar and lists rows with ID_PARENT
                        // 7.
                        tree.add(items.get(position).id);
                        tree_title.add(items.get(position).title);
                        load();
                    }
                });

            } else if (holder instanceof BackViewHolder) {
                BackViewHolder itemHolder = (BackViewHolder) holder;
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The back row exists only when tree is non-empty, so this pop always has
                        // an entry to remove.
                        tree.remove(tree.size() - 1);
                        tree_title.remove(tree_title.size() - 1);
                        load();
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {

            // vid 1 is a folder row; anything else, here the vid 10 placeholder from load(),
            // becomes the back row.
            if (items.get(position).vid == 1) return TYPE_FOLDER;
            else return TYPE_BACK;
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.move_file);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        ctx = MoveFile.this;
        db = new DB(ctx);
        database = db.getWritableDatabase();

        // With no extras, or with id 0, both id and id_parent stay 0, so valid() keeps the move
        // disabled at the root.
        if (getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
            if (extras.getInt("id") != 0) {
                id = extras.getInt("id");
                // Finds the moved row's current folder so valid() can disable a move to where it
                // already is.
                Cursor c = database.query("LOG", null, " id=" + extras.getInt("id"), null, null, null, null);
                if (c.moveToFirst()) {
                    id_parent = c.getInt(c.getColumnIndex("ID_PARENT"));
                }
                c.close();
            }
        }

        mRecycler = (RecyclerView) findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mManager = new LinearLayoutManager(ctx);
        mRecycler.setLayoutManager(mManager);
        adapter = new MainAdapter();
        mRecycler.setAdapter(adapter);
        mRecycler.addItemDecoration(new Divider(ctx));

        ((TextView) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.move)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes the folder shown now as the new parent. The button is only enabled when
                // valid() found parent to differ from id_parent and to be neither id nor below it.
                ContentValues cv = new ContentValues();
                cv.put("ID_PARENT", parent);
                database.update("LOG", cv, "id=" + id, null);
                finish();
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        db.close();
    }

    void valid() {

        // Example: row 5 sits in folder 3. At the root, parent 0 differs from 3 and 5, so the
        // button is enabled. Inside folder 3 (no change), folder 5 (the row itself) or any folder
        // below 5 (tree holds 5) it is disabled and greyed.
        if (parent != id_parent && !tree.contains(id)) {
            ((TextView) findViewById(R.id.move)).setEnabled(true);
            ((TextView) findViewById(R.id.move)).setTextColor(ContextCompat.getColor(ctx, R.color.colorAccent));

        } else {
            ((TextView) findViewById(R.id.move)).setEnabled(false);
            ((TextView) findViewById(R.id.move)).setTextColor(ContextCompat.getColor(ctx, R.color.md_grey_400));
        }

    }

}
