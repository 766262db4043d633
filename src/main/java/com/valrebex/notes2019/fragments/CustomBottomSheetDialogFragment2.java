/*
 * Shows a bottom sheet of edit, delete and move actions for one LOG record, identified by the "id"
 * argument, whose kind is given by the "vid" argument. Edit picks the editor activity by vid, and
 * move starts MoveFile. Delete asks for confirmation, then removes the record, its MEDIA rows, and
 * their local files. It also queues remote copies in DEL_MEDIA. A database is opened only inside
 * the delete confirmation, so the other actions never touch storage.
 */
package com.valrebex.notes2019.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrebex.notes2019.DB;
import com.valrebex.notes2019.List;
import com.valrebex.notes2019.MoveFile;
import com.valrebex.notes2019.Note2;
import com.valrebex.notes2019.PaintCanva;
import com.valrebex.notes2019.R;
import com.valrebex.notes2019.Refresh;

import java.io.File;

public class CustomBottomSheetDialogFragment2 extends BottomSheetDialogFragment {
    private DB db;
    private SQLiteDatabase database;
    /**
     * Record id used as the LOG id and as ID_LOG in MEDIA.
     */
    private int id;
    /**
     * Record kind; the edit action opens an editor only for values 2, 3 and 4.
     */
    private int vid;
    /**
     * Default shared preferences, used only to raise the refresh_drive flag after a delete.
     */
    private SharedPreferences sp;
    String[] titles;
    Context ctx;
    /**
     * Entries line up with titles and with the switch in onBindViewHolder: index 0 edit, 1 delete,
     * 2 move.
     */
    int[] icons ={
            R.drawable.ic_edit_black_24dp,
            R.drawable.ic_delete_black_24dp,
            R.drawable.ic_move_folder

    };
    private Adapter list_adapter;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_dialog_bottom_sheet, container, false);
        id=getArguments().getInt("id");
        vid=getArguments().getInt("vid");
        ctx=getContext();
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        titles = new String[] {getString(R.string.edit),getString(R.string.delete),getString(R.string.move)};
        RecyclerView recyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        list_adapter = new Adapter();
        recyclerView.setAdapter(list_adapter);
        recyclerView.setHasFixedSize(true);
        return v;
    }
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder>{


        public class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView title;
            public MyViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);


            }
        }
        @Override
        public Adapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(CustomBottomSheetDialogFragment2.this.ctx).inflate(R.layout.item_folder_menu, parent, false);

            return new Adapter.MyViewHolder(v);
        }
        @Override
        public void onBindViewHolder(final Adapter.MyViewHolder holder, final int position) {
            // position runs from 0 to 2 and indexes icons and titles directly.
            holder.icon.setImageResource(icons[position]);
            holder.title.setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b;
                    Intent i;
                    // Case order in the switch does not matter; each position maps to one action.
                    switch (position) {
                        case 1:

                           final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(getString(R.string.s33));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                // The id parameter hides the field, which is why the queries below
                                // use the outer instance's id.
                                public void onClick(DialogInterface dialog, int id) {
                                    db = new DB(ctx);
                                    database = db.getWritableDatabase();
                                    // The MEDIA rows are still queried after the LOG delete,
                                    // because they carry the file names and remote references that
                                    // must be cleaned up.
                                    database.delete("LOG", "id=" + CustomBottomSheetDialogFragment2.this.id, null);
                                    Cursor c = database.query("MEDIA", null, "ID_LOG=?", new String[]{CustomBottomSheetDialogFragment2.this.id+""}, null, null, null);
                                    if(c.moveToFirst()) {
                                        do {
                                            String extension = "";
                                            // VID picks the local file suffix: 1 and 3 give
                                            // ".jpg", 2 gives ".mp4", 4 gives ".3gp", and any
                                            // other value adds none.
                                            switch(c.getInt(c.getColumnIndex("VID"))) {
                                                case 1:
                                                    extension = ".jpg";
                                                    break;
                                                case 2:
                                                    extension = ".mp4";
                                                    break;
                                                case 3:
                                                    extension = ".jpg";
                                                    break;
                                                case 4:
                                                    extension = ".3gp";
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The file sits in the app's files directory, named by
                                            // UNIC plus the suffix; for example, UNIC "abc" with
                                            // VID 4 gives filesDir/abc.3gp.
                                            File f = new File(ctx.getFilesDir().getPath()+'/' + c.getString(c.getColumnIndex("UNIC")) + extension);
                                            if(f.exists()){
                                                f.delete();
                                            }
                                            // A non-empty DISK value means a remote copy exists,
                                            // so its reference is stored in DEL_MEDIA for later
                                            // removal.
                                            if(!c.getString(c.getColumnIndex("DISK")).equals("")) {

                                                ContentValues values = new ContentValues();
                                                values.put("DISK", c.getString(c.getColumnIndex("DISK")));
                                                database.insert("DEL_MEDIA", null, values);
                                                // commit writes synchronously, so the flag is saved
                                                // before the sheet closes.
                                                sp.edit().putBoolean("refresh_drive", true).commit();
                                            }
                                        }while (c.moveToNext());
                                    }
                                    c.close();
                                    // MEDIA rows are removed only after the loop, since the cursor
                                    // still reads them.
                                    database.delete("MEDIA", "ID_LOG=?", new String[]{CustomBottomSheetDialogFragment2.this.id+""});
                                    database.close();
                                    // Refresh is started after all deletes, so it sees the updated
                                    // tables.
                                    startActivity(new Intent(ctx, Refresh.class));
                                    dismiss();
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                // Cancel only closes the confirmation, and the sheet stays open.
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                            builder.create().show();
                            break;
                        case 2:
                            b = new Bundle();
                            b.putInt("id", id);
                            i= new Intent(ctx, MoveFile.class);
                            i.putExtras(b);
                            startActivity(i);
                            dismiss();
                            break;
                        case 0:
                            b = new Bundle();
                            b.putInt("id", id);
                            // Each editor gets the record id under "id"; any other vid opens
                            // nothing, but the sheet still closes.
                            if(vid==3) {
                                i = new Intent(ctx, PaintCanva.class);
                                i.putExtras(b);
                                startActivity(i);
                            }
                            else if(vid ==2)
                            {
                                i= new Intent(ctx, Note2.class);
                                i.putExtras(b);
                                startActivity(i);
                            }
                            else if(vid ==4)
                            {
                                i= new Intent(ctx, List.class);
                                i.putExtras(b);
                                startActivity(i);
                            }
                            dismiss();

                            break;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
