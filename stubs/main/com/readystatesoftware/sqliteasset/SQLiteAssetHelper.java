// Stand-in for com.readystatesoftware.sqliteasset.SQLiteAssetHelper (Android SQLiteAssetHelper):
// the only served version, 2.0.1, has a final onCreate and no importDatabaseFromAssets, which
// BeSOH overrides. Written from BeSOH's calls: an SQLiteOpenHelper that, when
// importDatabaseFromAssets() says so, copies assets/databases/<name> into place before the first
// open, and on an upgrade runs assets/databases/<name>_upgrade_<from>-<to>.sql scripts.
package com.readystatesoftware.sqliteasset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

public class SQLiteAssetHelper extends SQLiteOpenHelper {

    private static final String ASSET_DB_PATH = "databases";

    private final Context context;
    private final String name;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.name = name;
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        File file = context.getDatabasePath(name);
        if (!file.exists() && importDatabaseFromAssets()) {
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(ASSET_DB_PATH + "/" + name);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            } catch (IOException e) {
                throw new RuntimeException("Missing " + ASSET_DB_PATH + "/" + name + " file in assets", e);
            }
        }
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int v = oldVersion; v < newVersion; v++) {
            String script = ASSET_DB_PATH + "/" + name + "_upgrade_" + v + "-" + (v + 1) + ".sql";
            try (InputStream in = context.getAssets().open(script)) {
                for (String sql : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";"))
                    if (sql.trim().length() > 0)
                        db.execSQL(sql);
            } catch (FileNotFoundException e) {
                // no script for this step
            } catch (IOException e) {
                throw new RuntimeException(script, e);
            }
        }
    }

    /** Whether the database is copied from the assets when it doesn't exist yet. */
    protected boolean importDatabaseFromAssets() {
        return true;
    }
}
