// Stand-in for com.readystatesoftware.sqliteasset.SQLiteAssetHelper (Android SQLiteAssetHelper):
// the only served version, 2.0.1, has a final onCreate and no importDatabaseFromAssets, which
// BeSOH overrides. Written from BeSOH's calls: an SQLiteOpenHelper with the
// importDatabaseFromAssets() hook, which BeSOH answers false, and an upgrade step that has no
// upgrade scripts to run, as the app has no assets.
package com.readystatesoftware.sqliteasset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class SQLiteAssetHelper extends SQLiteOpenHelper {

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Whether the database is copied from the assets when it doesn't exist yet. */
    protected abstract boolean importDatabaseFromAssets();
}
