/*
 * Edits one checklist. onCreate loads the LOG title and that entry's LIST items, in ID order, into
 * rows made by addRow; the add button appends empty rows. Items live only as views while editing.
 * save turns the rows back into LIST rows when the user leaves with back or the toolbar's up
 * arrow. A new list takes its LOG id from the insert; an existing list has all its items deleted
 * and inserted again instead of being updated row by row.
 */
package com.valrebex.notes2019;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

/**
 * Checklist editor (LOG row with VID 4). Its items are LIST rows with TITLE and CH (1 ticked, 0
 * not); each row of the screen is one item. Saved on back or up, like Note2.
 */
public class List extends AppCompatActivity {
    private SQLiteDatabase database;
    /**
     * LOG id of the list, 0 for a new one.
     */
    private int id = 0;
    /**
     * The folder's LOG id, stored as ID_PARENT, with 0 meaning the top level. It is read only when
     * a new list is inserted.
     */
    private int parent = 0;
    private LinearLayout rows;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

        database = new DB(this).getWritableDatabase();
        rows = (LinearLayout) findViewById(R.id.rows);
        // Both extras are optional. Without them id stays 0 and the screen opens as a new, empty
        // list.
        if (getIntent().getExtras() != null) {
            id = getIntent().getExtras().getInt("id");
            parent = getIntent().getExtras().getInt("parent");
        }
        if (id != 0) {
            String[] args = {String.valueOf(id)};
            Cursor c = database.query("LOG", null, "ID=?", args, null, null, null);
            if (c.moveToFirst()) ((EditText) findViewById(R.id.title)).setText(c.getString(c.getColumnIndex("TITLE")));
            c.close();
            // Ordering by ID brings the items back in insertion order, which save keeps equal to
            // the order on screen.
            c = database.query("LIST", null, "ID_LOG=?", args, null, null, "ID");
            while (c.moveToNext()) {
                addRow(c.getString(c.getColumnIndex("TITLE")), c.getInt(c.getColumnIndex("CH")) == 1);
            }
            c.close();
        }
        findViewById(R.id.add_item).setOnClickListener(v -> addRow("", false).requestFocus());
    }

    /**
     * Appends an item row and returns its text field.
     */
    View addRow(String text, boolean checked) {
        // Inflating with rows as the parent but without attaching lets the LinearLayout's layout
        // params apply; addView below attaches the row.
        View row = getLayoutInflater().inflate(R.layout.item_list_row, rows, false);
        ((CheckBox) row.findViewById(R.id.check)).setChecked(checked);
        ((EditText) row.findViewById(R.id.text)).setText(text);
        // Removing the view only drops it from the screen. The database changes at the next save,
        // which rewrites every item.
        row.findViewById(R.id.del).setOnClickListener(v -> rows.removeView(row));
        rows.addView(row);
        return row.findViewById(R.id.text);
    }

    /**
     * Writes the LOG row and replaces its LIST rows, unless the title and all items are empty;
     * closes the screen in every case.
     */
    void save() {
        String title = ((EditText) findViewById(R.id.title)).getText().toString();
        ArrayList<ContentValues> items = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            String text = ((EditText) row.findViewById(R.id.text)).getText().toString();
            // Rows whose text is empty or only whitespace are dropped, even when ticked. Text that
            // is kept is stored untrimmed.
            if (text.trim().length() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("TITLE", text);
                cv.put("CH", ((CheckBox) row.findViewById(R.id.check)).isChecked() ? 1 : 0);
                items.add(cv);
            }
        }
        // Example: an empty title with one item "milk" is saved. An empty title with only blank
        // rows writes nothing, and for an existing list its old LOG and LIST rows are left as they
        // were.
        if (title.length() > 0 || items.size() > 0) {
            ContentValues cv = new ContentValues();
            cv.put("TITLE", title);
            if (id == 0) {
                cv.put("VID", 4);
                // Only a new list gets a DAT stamp, in the table's TEXT date form, so later edits
                // keep the creation date.
                cv.put("DAT", DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance()).toString());
                cv.put("FLAG", 0);
                cv.put("ID_PARENT", parent);
                // Removing the dashes from a random UUID leaves 32 hex characters.
                cv.put("UNIC", UUID.randomUUID().toString().replaceAll("-", ""));
                // The row id returned by insert becomes the ID_LOG of every item inserted below.
                id = (int) database.insert("LOG", null, cv);
            } else {
                database.update("LOG", cv, "ID=?", new String[]{String.valueOf(id)});
                // The old items are deleted and the current ones inserted afresh, so item IDs
                // change every time an existing list is saved.
                database.delete("LIST", "ID_LOG=?", new String[]{String.valueOf(id)});
            }
            for (ContentValues item : items) {
                item.put("ID_LOG", id);
                database.insert("LIST", null, item);
            }
        }
        // finish runs even when nothing was written, so back and up always close the screen.
        finish();
    }

    @Override
    public void onBackPressed() {
        save();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) save();
        // Returning true for every item means no menu item falls through to the default handling.
        return true;
    }
}
