/*
 * Opens or creates the SQLite file diary.db at schema version 1 and defines its seven tables,
 * which the activities read and write directly by column name. LOG holds every kind of entry, told
 * apart by VID, and nests entries under folder rows through ID_PARENT. MEDIA, LIST and PASS rows
 * each belong to one LOG row through ID_LOG.
 */
package com.valrebex.notes2019;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {

    public DB(Context context) {
        // onCreate runs only when the file does not exist yet, and onUpgrade does nothing while
        // the version stays at 1, so edits to the tables below take effect only on a fresh
        // database.
        super(context, "diary.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are TEXT "yyyy-MM-dd kk:mm:ss": they sort as text and suit date() and strftime().
        db.execSQL("CREATE TABLE LOG (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_PARENT INTEGER, VID INTEGER, "
                + "FLAG INTEGER DEFAULT 0, FOLDER INTEGER DEFAULT 0, DAT TEXT, TITLE TEXT, NOTE TEXT, UNIC TEXT, "
                + "ICON INTEGER, COLOR INTEGER)");
        db.execSQL("CREATE TABLE MEDIA (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LOG INTEGER, F_PATH TEXT, VID INTEGER, "
                + "VID_ROW INTEGER, F TEXT, UNIC TEXT, DISK TEXT DEFAULT '')");
        // CH holds a checklist item's tick as 1 or 0, the values List.save writes.
        db.execSQL("CREATE TABLE LIST (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LOG INTEGER, TITLE TEXT, CH INTEGER)");
        db.execSQL("CREATE TABLE PASS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_LOG INTEGER, PASS TEXT, UNIC TEXT)");
        db.execSQL("CREATE TABLE NOTIFI (ID INTEGER PRIMARY KEY AUTOINCREMENT, VID INTEGER, H INTEGER, MIN INTEGER, "
                + "M INTEGER, REPEAT INTEGER, ALERT INTEGER, OFF INTEGER, DAT TEXT, END_DAT TEXT, TITLE TEXT, "
                + "SUBTITLE TEXT, PERIOD INTEGER, SOURCE TEXT, COLOR INTEGER, ICON INTEGER)");
        db.execSQL("CREATE TABLE EVENTS (ID INTEGER PRIMARY KEY AUTOINCREMENT, ID_PARENT INTEGER, TITLE TEXT, NOTE TEXT, "
                + "DAT TEXT, END_DAT TEXT, REPEAT INTEGER, ALERT INTEGER, PERIOD INTEGER, ICON INTEGER, COLOR INTEGER, UNIC TEXT)");
        db.execSQL("CREATE TABLE DEL_MEDIA (ID INTEGER PRIMARY KEY AUTOINCREMENT, DISK TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
