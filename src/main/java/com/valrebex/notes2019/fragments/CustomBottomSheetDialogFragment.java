/*
 * Shows a bottom sheet of actions for one LOG record, whose id arrives in the fragment arguments:
 * edit, delete, move, and lock or unlock with a PIN. onCreateView opens a writable database, reads
 * any PIN stored for the record in the PASS table, and picks the fourth entry's title from that
 * result. The click handlers and dialog_pin use that same open database, and onDestroy closes it,
 * so onCreateView must run before any of them. Each action either starts another activity or
 * changes the LOG and PASS tables, and then dismisses the sheet.
 */
package com.valrebex.notes2019.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrebex.notes2019.DB;
import com.valrebex.notes2019.MoveFile;
import com.valrebex.notes2019.NewFolder;
import com.valrebex.notes2019.R;
import com.valrebex.notes2019.Refresh;

import java.util.UUID;

public class CustomBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private DB db;
    private SQLiteDatabase database;
    private View dialogView;
    /**
     * Record id taken from the "id" argument; it is the id column in LOG and the ID_LOG column in
     * PASS.
     */
    private int id;
    /**
     * PIN read once in onCreateView, or empty when PASS has no row for this id; it decides both
     * the lock/unlock title and what the fourth entry does.
     */
    String pass="";
    String[] titles;
    Context ctx;
    /**
     * Order must match titles and the switch cases in onBindViewHolder: index 0 edit, 1 delete, 2
     * move, 3 lock.
     */
    int[] icons = {
            R.drawable.ic_edit_black_24dp,
            R.drawable.ic_delete_black_24dp,
            R.drawable.ic_move_folder,
            R.drawable.ic_lock
    };
    private Adapter list_adapter;
    /**
     * Opens a PIN entry dialog filled with the current pass, and writes the result to the PASS
     * table through the database opened in onCreateView.
     */
    void dialog_pin()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        dialogView = getLayoutInflater().inflate(R.layout.dialog_pin, null);
        final EditText pin = (EditText)dialogView.findViewById(R.id.pin);
        pin.setText(pass);
        builder.setView(dialogView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only a PIN of exactly four characters is stored; for example, "12" falls through
                // both checks, so nothing changes, but the sheet still closes.
                if (pin.getText().toString().length() == 4) {
                    // Removes any earlier row for this record first, so this path leaves one PASS
                    // row per ID_LOG.
                    database.delete("PASS", "ID_LOG=" + CustomBottomSheetDialogFragment.this.id, null);
                    final ContentValues values = new ContentValues();
                    values.put("PASS", pin.getText().toString());
                    values.put("ID_LOG", CustomBottomSheetDialogFragment.this.id);
                    // Random UUID with the hyphens removed, giving a 32-character hex string.
                    values.put("UNIC", UUID.randomUUID().toString().replaceAll("-", ""));
                    database.insert("PASS", null, values);
                }

                // Clearing the field removes the PIN entirely.
                if(pin.getText().toString().length() == 0)
                {
                    database.delete("PASS", "ID_LOG=" + CustomBottomSheetDialogFragment.this.id, null);
                }
                dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismiss();

            }
        });
        final AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to appear as soon as the dialog is shown.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_dialog_bottom_sheet, container, false);
        // Precondition: the fragment must be created with an argument bundle that holds "id".
        id = getArguments().getInt("id");
        ctx = getContext();
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        list_adapter = new Adapter();
        recyclerView.setAdapter(list_adapter);
        recyclerView.setHasFixedSize(true);
        db = new DB(ctx);
        // This connection stays open for the sheet's lifetime and is closed in onDestroy.
        database = db.getWritableDatabase();
        // Only the first matching row is read, if there is one.
        Cursor c = database.query("PASS", null, "ID_LOG=" + id, null, null, null, null);
        if (c.moveToFirst()) {
            pass = c.getString(c.getColumnIndex("PASS"));
        }
        titles = new String[]{
                getString(R.string.edit),
                getString(R.string.delete),
                getString(R.string.move),
                getString(pass.equals("") ? R.string.lock:R.string.unlock)

        };
        c.close();
        return v;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        db.close();
    }
    public class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {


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
            View v = LayoutInflater.from(CustomBottomSheetDialogFragment.this.ctx).inflate(R.layout.item_folder_menu, parent, false);

            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(Adapter.MyViewHolder holder, final int position) {
            // position runs from 0 to 3 and indexes the parallel icons and titles arrays directly.
            holder.icon.setImageResource(icons[position]);
            holder.title.setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b;
                    Intent i;
                    switch (position) {
                        case 0:
                            b = new Bundle();
                            // The editor receives the same record id under the key "id".
                            b.putInt("id", id);
                            i = new Intent(ctx, NewFolder.class);
                            i.putExtras(b);
                            startActivity(i);
                            dismiss();

                            break;
                        case 1:
                             final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage(getString(R.string.s33));
                            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Replaces the helper and connection with fresh ones before
                                    // the delete; onDestroy then closes the new helper.
                                    db.close();
                                    db = new DB(ctx);
                                    database = db.getWritableDatabase();
                                    // Deletes only the LOG row; Refresh is started afterwards so
                                    // the list can be rebuilt.
                                    database.delete("LOG", "id=" + CustomBottomSheetDialogFragment.this.id, null);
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
                        case 3:
                            // pass still holds the value read at creation, so the branch matches
                            // the title that was shown.
                            if(pass.equals("")) {
                                dialog_pin();
                            }
                            else {
                                // Unlocking deletes the stored PIN without asking for it.
                                database.delete("PASS", "ID_LOG=" + id, null);
                                dismiss();
                            }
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
