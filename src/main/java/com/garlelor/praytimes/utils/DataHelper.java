/*
 * Stores user data in the SQLite database userdata.db. It holds two all-text tables: saved
 * locations (name, lat, long, timezone) and user-added sounds (name, en_name, file). The
 * constructor opens the writable database through the nested OpenHelper, which creates both tables
 * on first open, and precompiles the two insert statements that saveLocation and saveSound reuse.
 * Read methods query one table, copy the columns into an array or list and close the cursor.
 * getSounds puts the built-in sound names from resources ahead of the saved ones, and close() ends
 * use of the shared database.
 */
package com.garlelor.praytimes.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.garlelor.praytimes.R;
import com.garlelor.praytimes.SetAzan;

import java.util.ArrayList;

public class DataHelper {

    private static final String DATABASE_NAME = "userdata.db";
    /**
     * Version 1 with an empty onUpgrade: raising the number runs onUpgrade, which alters nothing,
     * so a schema change needs code there.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "locations";
    private static final String INSERT = "insert into " + TABLE_NAME + "(name, lat, long, timezone) values (?, ?, ?, ?)";

    private static final String SOUND_TABLE_NAME = "sounds";
    private static final String SOUND_INSERT = "insert into " + SOUND_TABLE_NAME + "(name, en_name, file) values (?, ?, ?)";


    public SQLiteDatabase db;

    private SQLiteStatement insertStmt;
    private SQLiteStatement insertSoundStmt;

    private Context context;


    public DataHelper(Context context) {
        this.context = context;
        OpenHelper openHelper = new OpenHelper(this.context);
        // The first ever open on a device runs OpenHelper.onCreate, which creates both tables.
        this.db = openHelper.getWritableDatabase();
        // Compiled once and reused; every save rebinds all parameters, overwriting the previous
        // row's values before executing.
        this.insertStmt = this.db.compileStatement(INSERT);
        this.insertSoundStmt = this.db.compileStatement(SOUND_INSERT);
    }


    public String[] getLocations() {

        ArrayList<String> records = new ArrayList<>();

        SQLiteDatabase database = this.db;
        // Names come back sorted ascending by SQLite text order, one entry per row, so duplicate
        // names repeat.
        Cursor cursor = database.query(TABLE_NAME, new String[] { "name" }, null, null, null, null, "name");

        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            records.add(name);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // An empty table gives a zero-length array.
        return records.toArray(new String[records.size()]);
    }


    /**
     * Returns the position, in the same name order as getLocations, of the first name containing
     * the argument, so it indexes that array; -1 if none. Example: rows Cairo and Mecca with
     * argument "Mec" give 1.
     */
    public int rowIndex(String location) {

        SQLiteDatabase database = this.db;
        int rowIndex = -1;
        int i = 0;
        String value;

        Cursor cursor = database.query(TABLE_NAME, new String[] { "name" }, null, null, null, null, "name");

        while (cursor.moveToNext()) {
            value = cursor.getString(0);
            // Substring test: "Cai" matches "Cairo".
            if (value.contains(location)) {
                rowIndex = i;
                break;
            }
            i++;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return rowIndex;

    }


    /**
     * Returns latitude, longitude and timezone strings, in that order, for a row whose name equals
     * the argument exactly.
     */
    public String[] getLocation(String location) {

        ArrayList<String> records = new ArrayList<>();
        SQLiteDatabase db = this.db;
        Cursor cursor = db.query(TABLE_NAME, new String[] { "lat", "long", "timezone" }, "name=?", new String[] { String.valueOf(location) }, null, null, "name");

        // Precondition: a row with this name exists; the result of moveToFirst is not checked
        // before the reads below.
        cursor.moveToFirst();

        records.add(cursor.getString(0));
        records.add(cursor.getString(1));
        records.add(cursor.getString(2));

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return records.toArray(new String[records.size()]);

    }


    public boolean isSaved(String location) {

        boolean ret;
        SQLiteDatabase database = this.db;
        Cursor cursor = database.query(TABLE_NAME, new String[] { "name" }, "name=?", new String[] { String.valueOf(location) }, null, null, "id desc");

        // Only the row count matters, so the ordering in the query has no effect.
        ret = cursor.getCount() != 0;

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return ret;

    }


    /**
     * Returns the new row id from executeInsert. Nothing here checks for duplicates; isSaved lets
     * a caller test a name first.
     */
    public long saveLocation(String name, String lat, String lng, String zone) {

        this.insertStmt.bindString(1, name);
        this.insertStmt.bindString(2, lat);
        this.insertStmt.bindString(3, lng);
        this.insertStmt.bindString(4, zone);

        return this.insertStmt.executeInsert();

    }


    public void deleteLocation(String location) {
        // The name is bound as a parameter; every row with exactly that name is deleted.
        this.db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE name=?", new Object[] { String.valueOf(location) });
    }


    public void cleanAllLocations() {
         // Removes every location. AUTOINCREMENT keeps later ids above ones already used.
         this.db.execSQL("DELETE FROM " + TABLE_NAME);
    }


    /**
     * Built-in names from R.array.azan_sound come first in resource order, then saved names
     * sorted. Example: 3 built-ins and 2 saved sounds give 5 entries, where indexes 0 to 2 are
     * built-in.
     */
    public String[] getSounds() {

        ArrayList<String> records = new ArrayList<>();
        String[] sounds = this.context.getResources().getStringArray(R.array.azan_sound);

        for (int i = 0; i <= sounds.length - 1; i++) {
            records.add(sounds[i]);
        }

        SQLiteDatabase db = this.db;
        Cursor cursor = db.query(SOUND_TABLE_NAME, new String[] { "name" }, null, null, null, null, "name");

        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            records.add(name);
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return records.toArray(new String[records.size()]);

    }


    public ArrayList<SetAzan.SoundRow> getSavedAzan() {

        SQLiteDatabase db = this.db;
        ArrayList<SetAzan.SoundRow> records = new ArrayList<>();
        Cursor cursor = db.query(SOUND_TABLE_NAME, new String[] { "name", "file" }, null, null, null, null, "name");

        while (cursor.moveToNext()) {
            // Every saved sound gets the same alert icon. Rows are in name order, while
            // soundRowIndex counts in file order.
            records.add(new SetAzan.SoundRow(cursor.getString(0), cursor.getString(1), R.drawable.ic_alert_sound));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return records;

    }


    /**
     * Returns the position in file order of the first file containing the argument, or -1.
     * Example: files a.mp3 and b.mp3 with argument "b.mp3" give 1.
     */
    public int soundRowIndex(String file) {

        SQLiteDatabase db = this.db;
        int row_index = -1;
        int i = 0;

        Cursor cursor = db.query(SOUND_TABLE_NAME, new String[] { "file" }, null, null, null, null, "file");

        while (cursor.moveToNext()) {
            String value = cursor.getString(0);
            if (value.contains(file)) {
                row_index = i;
                break;
            }
            i++;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return row_index;

    }


    public boolean isSoundSaved(String file) {

        boolean ret;
        SQLiteDatabase sqLiteDatabase = this.db;
        // Exact file match; only the count is used.
        Cursor cursor = sqLiteDatabase.query(SOUND_TABLE_NAME, new String[] { "file" }, "file=?", new String[] { String.valueOf(file) }, null, null, "id desc");

        ret = cursor.getCount() != 0;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return ret;

    }


    /**
     * Returns the new row id, the same pattern as saveLocation.
     */
    public long saveSound(String name, String en_name, String file) {

        this.insertSoundStmt.bindString(1, name);
        this.insertSoundStmt.bindString(2, en_name);
        this.insertSoundStmt.bindString(3, file);

        return this.insertSoundStmt.executeInsert();
    }


    public void deleteSound(String file) {
        SQLiteDatabase sqLiteDatabase = this.db;
        // Deletes every saved sound whose file equals the argument.
        sqLiteDatabase.execSQL("DELETE FROM " + SOUND_TABLE_NAME + " WHERE file=?", new Object[] { String.valueOf(file) });
    }


    public void close() {
        // The database and both compiled statements cannot be used after this.
        this.db.close();
    }


    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // Every data column is VARCHAR, so coordinates and timezone stay strings.
            database.execSQL("CREATE TABLE " + TABLE_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, lat VARCHAR, long VARCHAR, timezone VARCHAR)");
            database.execSQL("CREATE TABLE " + SOUND_TABLE_NAME + "(id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, en_name VARCHAR, file VARCHAR)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
