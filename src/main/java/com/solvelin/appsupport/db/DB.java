package com.solvelin.appsupport.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * BeSOH for databases that the app creates itself (subclasses create the tables in onCreate);
 * delete here takes a where clause rather than an id, and query returns the cursor before its
 * first row, for the moveToNext loops of its subclasses.
 */
public class DB extends BeSOH {

    public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /** Deletes the rows of tbl that match whereClause, e.g. "presetId=" + id */
    @Override
    public void delete(String tbl, String whereClause) {
        // With whereArgs always null, any values must be written into whereClause itself; a null
        // whereClause deletes every row of tbl.
        getDb().delete(tbl, whereClause, null);
    }

    @Override
    public Cursor query(String query, boolean print) {
        // The cursor is returned unmoved, so callers start with moveToNext.
        return rawQuery(query, print);
    }

    /** Logs the first rows of every table */
    public void debug() {
        // At most 100 rows are logged per table.
        debugAllTables(100);
    }
}
