/*
 * Wraps an Android SQLite database, opened through SQLiteAssetHelper, with helpers for
 * single-value queries, row lookups and insert, update and delete. Lookups go either by an "id"
 * column or by a set of column values, and there are upsert-style merges, debug dumps of query
 * results and a table rebuild that drops or renames columns. Every database call goes through
 * getDb, which opens the writable database once and caches it in the db field; onCreate and
 * onUpgrade also store the handle they receive. Query helpers funnel into rawQuery, which records
 * printed SQL in the static lastQueries list and, for SELECT and EXPLAIN, logs a second timed run.
 * Most row helpers assume each table has a column named "id".
 */
package com.solvelin.appsupport.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BeSOH extends SQLiteAssetHelper {
    /**
     * Shared by every instance: rawQuery appends each query run with print set, and getLastQuery
     * reads back from the newest end.
     */
    public static ArrayList<String> lastQueries = new ArrayList();
    /**
     * How many entries back from the newest getLastQuery should return; 0 means the newest, and
     * getLastQuery clamps it into range.
     */
    public static int lastQueryIndex = 0;
    protected Context ct;
    /**
     * Cached handle, null until getDb, onCreate or onUpgrade sets it.
     */
    SQLiteDatabase db = null;

    public BeSOH(Context context, String dbName, int dbVer) {
        super(context, dbName, null, dbVer);
        if (context == null)
            throw new Error("context=" + context);
        this.ct = context;
    }

    public BeSOH(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVer) {
        super(context, dbName, factory, dbVer);
    }

    /**
     * Names the database file after the package, so package "com.example.app" gives
     * "com.example.app.db".
     */
    public BeSOH(Context context, int dbVer) {
        this(context, context.getPackageName() + ".db", dbVer);
    }

    /**
     * The column is looked up by String.valueOf(column), so ColInfos constants work as names.
     * Unlike the other static getters, this one throws Error when the column is missing or the
     * cursor has no rows. The caller must already have positioned the cursor.
     */
    public static String getString(Cursor cursor, Object column) {
        int index = cursor.getColumnIndex(String.valueOf(column));
        if (index < 0)
            throw new Error("Column '" + column + "' not found! for cursor with rows: " + cursor.getCount());
        if (cursor.getCount() == 0)
            throw new Error("No rows: " + cursor.getCount());
        return cursor.getString(index);
    }

    /**
     * No checks here: a missing column makes getColumnIndex return -1, and that index is passed
     * straight to the cursor.
     */
    public static int getInt(Cursor cursor, Object column) {
        return cursor.getInt(cursor.getColumnIndex(String.valueOf(column)));
    }

    public static long getLong(Cursor cursor, Object column) {
        return cursor.getLong(cursor.getColumnIndex(String.valueOf(column)));
    }

    public static float getFloat(Cursor cursor, Object column) {
        return cursor.getFloat(cursor.getColumnIndex(String.valueOf(column)));
    }

    public static double getDouble(Cursor cursor, Object column) {
        return cursor.getDouble(cursor.getColumnIndex(String.valueOf(column)));
    }

    /**
     * Reports the SQLite storage type of the value in the current row, which can differ from row
     * to row. It returns "?" below API 11 or for an empty cursor and "??" for an unknown code. A
     * row holding 3 gives "INTEGER"; a NULL value gives "NULL".
     */
    @SuppressLint("NewApi")
    public static String getColumnType(Cursor cursor, int i) {
        String type = "?";
        if (Build.VERSION.SDK_INT >= 11) {
            if (cursor.getCount() > 0) {
                int iType = cursor.getType(i);
                if (iType == Cursor.FIELD_TYPE_BLOB)
                    type = "BLOB";
                else if (iType == Cursor.FIELD_TYPE_FLOAT)
                    type = "FLOAT";
                else if (iType == Cursor.FIELD_TYPE_INTEGER)
                    type = "INTEGER";
                else if (iType == Cursor.FIELD_TYPE_NULL)
                    type = "NULL";
                else if (iType == Cursor.FIELD_TYPE_STRING)
                    type = "STRING";
                else
                    type = "??";
            }
        }
        return type;
    }

    /**
     * Counts back from the newest entry. With 5 recorded queries and lastQueryIndex 7, the index
     * is clamped to 4 and lastQueries.get(0), the oldest, is returned.
     */
    public static String getLastQuery() {

        int lastI = lastQueries.size() - 1;

        if (lastQueryIndex < 0)
            lastQueryIndex = 0;
        if (lastQueryIndex > lastI)
            lastQueryIndex = lastI;

        return lastQueries.get(lastI - lastQueryIndex);
    }

    public SQLiteDatabase getDb() {
        if (db == null)
            db = getWritableDatabase();
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Keeps the handle handed to creation so that later getDb calls return it rather than
        // opening again.
        this.db = db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        this.db = db;
        super.onUpgrade(db, oldVer, newVer);
    }

    /** Return table row by id */
    public Cursor getRow(String table, long id) {
        if (table == null)
            throw new Error("invalid tableName=" + table);
        return getRow(table, "id", String.valueOf(id));
    }

    /** Return table row by id */
    public Cursor getRow(Object table, long id) {
        return getRow(String.valueOf(table), id);
    }

    /**
     * Like the other single-value getters below: query has already moved to the first row, so this
     * reads column 0 of that row, returns null when there are no rows, and closes the cursor.
     */
    public Integer getInt(String query) {
        Cursor c = query(query, false);
        Integer id = null;
        if (c.getCount() > 0)
            id = c.getInt(0);
        c.close();
        return id;
    }

    public Float getFloat(String query) {
        return getFloat(query, false);
    }

    public Float getFloat(String query, boolean print) {
        Cursor c = query(query, print);
        Float f = null;
        if (c.getCount() > 0)
            f = c.getFloat(0);
        c.close();
        return f;
    }

    public String getString(String query) {
        return getString(query, false);
    }

    public String getString(String query, boolean print) {
        Cursor c = query(query, print);
        String s = null;
        if (c.getCount() > 0)
            s = c.getString(0);
        c.close();
        return s;
    }

    public byte[] getByteArray(String query) {
        Cursor c = query(query, false);
        byte[] b = null;
        if (c.getCount() > 0)
            b = c.getBlob(0);
        c.close();
        return b;
    }

    public Double getDouble(String query) {
        Cursor c = query(query, false);
        Double d = null;
        if (c.getCount() > 0)
            d = c.getDouble(0);
        c.close();
        return d;
    }

    public Long getLong(String query) {
        Cursor c = query(query, false);
        Long id = null;
        if (c.getCount() > 0)
            id = c.getLong(0);
        c.close();
        return id;
    }

    public Long getLong(String query, Object[] bindArgs) {
        Cursor c = query(query, bindArgs, false);
        Long id = null;
        if (c.getCount() > 0)
            id = c.getLong(0);
        c.close();
        return id;
    }

    public Short getShort(String query) {
        Cursor c = query(query, false);
        Short s = null;
        if (c.getCount() > 0)
            s = c.getShort(0);
        c.close();
        return s;
    }

    /**
     * The one-argument forms of query and rawQuery default print to true, so their SQL is recorded
     * and, for SELECTs, logged.
     */
    public Cursor query(String query) {
        return query(query, true);
    }

    public Cursor query(String query, boolean print) {
        return query(query, null, print);
    }

    public Cursor query(String query, Object[] bindArgs, boolean print) {
        return query(query, bindArgs, print, print);
    }

    /**
     * Differs from rawQuery only by moving to the first row, so callers can read columns right
     * away.
     */
    public Cursor query(String query, Object[] bindArgs, boolean print, boolean printOutsideCallers) {
        Cursor cursor = rawQuery(query, bindArgs, print, printOutsideCallers);
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor rawQuery(String query) {
        return rawQuery(query, true);
    }

    public Cursor rawQuery(String query, boolean print) {
        return rawQuery(query, null, print);
    }

    public Cursor rawQuery(String query, Object[] ar, boolean print) {
        return rawQuery(query, ar, print, print);
    }

    /**
     * Recording happens whenever print is set, but the logging pass runs only for text starting
     * exactly with "SELECT", " SELECT" or "EXPLAIN" (case-sensitive). logQuery re-runs the
     * statement with print false, so it neither recurses nor adds a second list entry. The
     * returned cursor is not positioned.
     */
    public Cursor rawQuery(String query, Object[] ar, boolean print, boolean printOutsideCallers) {
        if (print)
            lastQueries.add(query);
        if (print && (query.startsWith("SELECT") || query.startsWith(" SELECT") || query.startsWith("EXPLAIN"))) {
            if (printOutsideCallers)
                D.printOutsideCallers(1);
            if (ar != null)
                D.w("bindArgs=" + ar);
            logQuery(query, ar);
        }
        return getDb().rawQuery(query, getBindArgs(ar));
    }

    public void run(String query) {
        run(query, true);
    }

    /**
     * execSQL suits statements that return no rows, such as the CREATE, INSERT and DROP steps in
     * changeTableColumns.
     */
    public void run(String query, boolean print) {
        getDb().execSQL(query);
    }

    public void delete(String tbl, String id) {
        delete(tbl, "id", id);
    }

    /**
     * The value is bound as a parameter, while the table and column names are spliced into the
     * SQL; every row matching the value is deleted.
     */
    public void delete(String tbl, String col, String val) {
        getDb().delete(tbl, col + "=?", new String[]{val});
    }

    public void delete(Object tbl, Object id) {
        delete(String.valueOf(tbl), String.valueOf(id));
    }

    public void delete(Object tbl, Object col, Object val) {
        delete(String.valueOf(tbl), String.valueOf(col), String.valueOf(val));
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure.
     */
    public long insert(String tbl, ContentValues cv) {
        return getDb().insert(tbl, null, cv);

    }

    public long insert(Object tbl, ContentValues cv) {
        return insert(String.valueOf(tbl), cv);
    }


    /** Similar to the INSERT OR REPLACE method, but without destroying pre-existing rows */
    public long insertOrUpdate(Object tbl, ContentValues selectSet, ContentValues updateSet) {
        return insertOrUpdate(tbl.toString(), selectSet, updateSet);
    }

    /** Similar to the INSERT OR REPLACE method, but without destroying pre-existing rows */
    public long insertOrUpdate(String tbl, ContentValues selectSet, ContentValues updateSet) {
        Cursor c = getRow(tbl, selectSet);
        c.moveToFirst();
        long id;
        if (c.getCount() == 0) {    // INSERT
            // A fresh CV builds a new map, so neither selectSet nor updateSet is modified by the
            // merge.
            ContentValues cv = new CV().concat(selectSet).concat(updateSet).g();
            c.close();
            id = insert(tbl, cv);
        } else  {                   // UPDATE
            // The update path needs an "id" column in the table.
            id = getLong(c, "id");
            update(tbl, String.valueOf(id), updateSet);
            c.close();
        }
        return id;
    }

    /** Similar to the INSERT OR REPLACE method, but without destroying pre-existing rows */
    public void insertOrUpdateByKey(Object tbl, ContentValues selectSet, ContentValues updateSet) {
        insertOrUpdateByKey(String.valueOf(tbl), selectSet, updateSet);
    }

    /** Similar to the INSERT OR REPLACE method, but without destroying pre-existing rows */
    public void insertOrUpdateByKey(String tbl, ContentValues selectSet, ContentValues updateSet) {
        Cursor c = getRow(tbl, selectSet);
        c.moveToFirst();
        if (c.getCount() == 0) {    // INSERT
            ContentValues cv = new CV().concat(selectSet).concat(updateSet).g();
            c.close();
            insert(tbl, cv);
        } else  {                   // UPDATE
            String[] keys = selectSet.keySet().toArray(new String[selectSet.size()]);
            String[] where = new String[keys.length];
            String[] wherevar = new String[keys.length];

            for (int i = 0; i < keys.length; ++i) {
                String key = keys[i];
                where[i] = key + "=?";
                wherevar[i] = selectSet.getAsString(key);
            }

            String whereString = TextUtils.join(" and ", where);
            getDb().update(tbl, updateSet, whereString, wherevar);
            c.close();
        }
    }

    /** Returns the rows from table matching set, positioned on the first<br>
     * WARNING: The cursor must be closed after!
     * */
    public Cursor getRow(String table, ContentValues set) {
        ArrayList<String> where = new ArrayList();
        ArrayList<String> args = new ArrayList();
        for (Map.Entry<String, Object> ei : set.valueSet()) {
            String key = ei.getKey();
            where.add(key + "=?");
            args.add(String.valueOf(set.getAsString(key)));
        }
        return query("SELECT * FROM " + table + " WHERE " + TextUtils.join(" and ", where), args.toArray(), false);
    }

    /** Insert a row with the set values, if row does not exists and read the values */
    public ContentValues getOrInsertIfNotExists(Object table, ContentValues set) {
        return getOrInsertIfNotExists(String.valueOf(table), set);
    }

    /** Insert a row with the set values, if row does not exists and read the values */
    public ContentValues getOrInsertIfNotExists(String table, ContentValues set) {
        Cursor rowCursor = getRow(table, set);
        ContentValues values;
        if (rowCursor.getCount() == 0) { // insert + read
            long id = insert(table, set);
            rowCursor.close();
            rowCursor = getRow(table, id);
            values = getValues(rowCursor);
            rowCursor.close();
        } else {    // read
            values = getValues(rowCursor);
            rowCursor.close();
        }
        return values;
    }

    /** Insert a row with the set values, if row does not exists, or update if exists with updateSet and read the values */
    public ContentValues getAndUpdateOrInsertIfNotExists(Object table, ContentValues rowSet, ContentValues updateSet) {
        return getAndUpdateOrInsertIfNotExists(String.valueOf(table), rowSet, updateSet);
    }

    /** Insert a row with the set values, if row does not exists, or update if exists with updateSet and read the values */
    public ContentValues getAndUpdateOrInsertIfNotExists(String table, ContentValues rowSet, ContentValues updateSet) {
        Cursor rowCursor = getRow(table, rowSet);
        Cursor actualCusor;
        ContentValues values;
        if (rowCursor.getCount() == 0) { // insert + read
            // CV(rowSet) wraps the caller's rowSet itself, so concat also writes updateSet's keys
            // into rowSet.
            long id = insert(table, new CV(rowSet).concat(updateSet).g());
            rowCursor.close();
            actualCusor = getRow(table, id);
        } else {    // update + read
            // The update path updates the first match by id, then re-reads the row by rowSet.
            long id = getLong(rowCursor, "id");
            rowCursor.close();
            update(table, id, updateSet);
            actualCusor = getRow(table, rowSet);
        }
        values = getValues(actualCusor);
        actualCusor.close();

        return values;
    }

    public long insertIfNotExists(Object table, ContentValues cv) {
        return insertIfNotExists(String.valueOf(table), cv);
    }

    /**
     * Returns the new row id, or 0 when a row matching every pair in cv already exists.
     */
    public long insertIfNotExists(String table, ContentValues cv) {
        Cursor c = getRow(table, cv);
        if (c.getCount() == 0) {
            c.close();
            return insert(table, cv);
        }
        c.close();
        return 0;
    }

    /** Returns the first row as key value from table */
    public ContentValues getValues(String query) {
        ContentValues cv;
        // query(String) has print on, so this lookup is recorded and logged.
        Cursor c = query(query);
        cv = getValues(c);
        c.close();
        return cv;
    }

    /**
     * Copies the current row, reading every column with getString so all values become strings. It
     * returns null for an empty cursor.
     */
    public ContentValues getValues(Cursor c) {
        ContentValues cv = new ContentValues();
        if (c.getCount() > 0) {
            for (int i = 0; i < c.getColumnCount(); ++i)
                cv.put(c.getColumnName(i), c.getString(i));
            return cv;
        } else
            return null;
    }

    public String join(ContentValues cv) {
        return join(cv, " and ");
    }

    /**
     * Builds key="value" pairs with embedded quotes doubled, so {a:'x"y'} gives a="x""y". With "
     * and " as separator, {a:1, b:2} gives a="1" and b="2", because the trailing separator is cut
     * at the end. Null values appear as "null".
     */
    public String join(ContentValues cv, String separator) {
        if (cv == null)
            return null;
        String s = "";
        for (Map.Entry<String, Object> ei : cv.valueSet()) {
            String key = ei.getKey();
            // double quotes inside the value are escaped by doubling them
            s += key + "=\"" + String.valueOf(cv.getAsString(key)).replace("\"", "\"\"") + "\"" + separator;
        }
        return s.substring(0, s.length() - separator.length());
    }

    /**
     * Reverses join's layout: separator is a regular expression for String.split, each piece is
     * split on "=", and the value loses its first and last character. So 'a="1",b="2"' split on
     * "," gives a→1 and b→2.
     */
    public ContentValues explode(String s, String separator) {
        ContentValues cv = new ContentValues();
        String[] ss = s.split(separator);
        for (String si : ss) {
            String[] eql = si.split("=");
            cv.put(eql[0], eql[1].substring(1, eql[1].length() - 1));
        }
        return cv;
    }

    /** Return entire row from table by (col, val) */
    public Cursor getRow(Object tbl, String col, String val) {
        if (tbl == null)
            throw new Error("invalid tbl=" + tbl);
        return selectAll(tbl, col + "=?", new String[]{val}, "1");
    }

    public Cursor selectAll(Object tbl, String where, String[] args, String limit) {
        if (tbl == null)
            throw new Error("invalid tbl=" + tbl);
        return select(tbl, new String[]{"*"}, where, args, limit);
    }

    /**
     * Converts each element with toString; select also uses this to turn column objects into name
     * strings.
     */
    public String[] getBindArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] ar = new String[args.length];
        for (int i = 0; i < args.length; ++i)
            ar[i] = args[i].toString();
        return ar;
    }

    /**
     * Cursor comes back on the first row; the caller must close it.
     */
    public Cursor select(Object tbl, Object[] cols, String where, String[] args, String limit) {
        if (tbl == null)
            throw new Error("invalid tbl=" + tbl);
        Cursor c = getDb().query(tbl.toString(), getBindArgs(cols), where, args, null, null, null, limit);
        c.moveToFirst();
        return c;
    }

    public void update(Object tbl, Object id, ContentValues cv) {
        update(String.valueOf(tbl), String.valueOf(id), cv);
    }

    public void update(String tbl, String id, ContentValues cv) {
        update(tbl, "id", id, cv);
    }

    public void update(Object tbl, Object where_col, Object where_val, ContentValues cv) {
        update(String.valueOf(tbl), String.valueOf(where_col), String.valueOf(where_val), cv);
    }

    /**
     * Updates every row whose where_col equals where_val, with the value bound as a parameter.
     */
    public void update(String tbl, String where_col, String where_val, ContentValues cv) {
        getDb().update(tbl, cv, where_col + "=?", new String[]{where_val});
    }

    @Override
    public void close() {
        getDb().close();
    }

    public void destroy() {
    }

    @Override
    protected boolean importDatabaseFromAssets() {
        return false;
    }

    /**
     * Prints the query, on a new line when it spans several lines, then runs it again to time it
     * and dumps the result. An elapsed time of 250 ms prints "[0.25sec]".
     */
    private void logQuery(String query, Object[] bindArgs) {
        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
        D.i((!query.contains("\n") ? "" : "\n") + query);
        long startTime = System.currentTimeMillis();
        Cursor c = rawQuery(query, bindArgs, false);
        D.i("[" + (((float) (System.currentTimeMillis() - startTime)) / 1000.0f) + "sec]");
        debugCursor(c);
        c.close();
    }

    /**
     * Prints a header of each column as name:type plus the row count, then up to 1000 rows. STRING
     * columns get width 25 ("detail" gets 100) and the others 10. Types are read per value, for
     * the first row in the header and for the current row in each line. The cursor is left past
     * its last row.
     */
    public static void debugCursor(Cursor c) {
        D.printOutsideCallers(1);
        if (c == null) {
            D.i("cursor=" + c);
            return;
        }
        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");

        c.moveToFirst();
        String type;
        String name;

        String log = "";
        for (int i = 0; i < c.getColumnCount(); ++i) {
            type = getColumnType(c, i);
            name = c.getColumnName(i);
            int len = 10;
            if (type.equals("STRING"))
                len = name.equals("detail") ? 100 : 25;
            log += AH.fixedRight(name + ":" + type, len) + ", ";
        }
        D.i(AH.fixedRight(c.getCount() + "r", 5) + ": " + log);
        if (c.getCount() > 0) {
            int count = 0;
            do {
                log = "";
                for (int i = 0; i < c.getColumnCount(); ++i) {
                    type = getColumnType(c, i);
                    int len = 10;
                    if (type.equals("STRING"))
                        len = c.getColumnName(i).equals("detail") ? 100 : 25;
                    log += AH.fixedRight(getRowValue(c, i), len) + ", ";
                }
                D.d("Row " + (count++) + ": " + log);
                // count is incremented before this check, so printing stops after rows 0 to 999.
                if (count >= 1000) {
                    D.d("................more rows................");
                    break;
                }
            } while (c.moveToNext());
        }
        D.i("----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------");
    }

    /**
     * getString is tried first; if it throws, the value is shown as its blob length, e.g. "[16b]",
     * and otherwise as "ERR reading". SQL NULL prints as "?nul?".
     */
    private static String getRowValue(Cursor c, int col) {
        String s;
        try {
            s = c.getString(col);
        } catch (Throwable t) {
            try {
                s = "[" + c.getBlob(col).length + "b]";
            } catch (Throwable t2) {
                s = "ERR reading";
            }
        }
        return s == null ? "?nul?" : s;
    }

    public enum ColInfos {cid, name, type, notnull, dflt_value, pk}

    public ArrayList<String> getTablesNames() {
        ArrayList<String> aTables = new ArrayList();
        Cursor c = rawQuery("SELECT name FROM sqlite_master WHERE type='table'", false);
        String tn;
        // rawQuery does not move to the first row, so moveToNext starts at the first table name.
        while (c.moveToNext()) {
            tn = c.getString(0);
            // These are SQLite and Android bookkeeping tables, not app tables.
            if (!tn.equals("android_metadata") && !tn.equals("sqlite_sequence"))
                aTables.add(tn);
        }
        c.close();
        return aTables;
    }

    /**
     * Each SELECT runs with print on, so logQuery dumps up to rows rows per table;
     * printOutsideCallers is off to avoid repeating it per table.
     */
    public void debugAllTables(int rows) {
        D.printOutsideCallers(1);
        for (String tableName : getTablesNames())
            query("SELECT * FROM " + tableName + " LIMIT " + rows, null, true, false).close();
    }


    public long getAffectedRowsCount() {
        // SQLite's changes() gives the rows modified by the most recent INSERT, UPDATE or DELETE
        // on this connection.
        Cursor c = query("SELECT changes()", false);
        long rs = c.getLong(0);
        c.close();
        return rs;
    }

    public void deleteTableColumn(Object table, String colName) {
        Map<String, String> changes = new HashMap();
        // An empty new name is the marker changeTableColumns treats as deletion.
        changes.put(colName, "");
        changeTableColumns(table, changes);
    }

    public void renameTableColumn(Object table, String colName, String newName) {
        Map<String, String> changes = new HashMap();
        changes.put(colName, newName);
        changeTableColumns(table, changes);
    }

    /**
     * Rebuilds the table. cols1 lists the kept old names, cols2 their new names, and cols3 their
     * definitions. Rows are copied into tmp_table by position, the table is dropped and recreated
     * from cols3, and rows are copied back by the new names. Example: id INTEGER pk, name TEXT,
     * age INTEGER with {name→"title", age→""} gives cols1 "id,name", cols2 "id,title", cols3 "id
     * INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT". The table must exist with at least one
     * column, since the loops are do-while.
     */
    public void changeTableColumns(Object table, Map<String, String> changes) {
        Cursor cInfo = getColumnsInfo(table);
        cInfo.moveToFirst();
        int pkCount = 0;
        do {
            if (getInt(cInfo, ColInfos.pk) > 0)
                ++pkCount;
        } while (cInfo.moveToNext());
        cInfo.moveToFirst();
        String[] pkNames = new String[pkCount];
        String cols1 = "";
        String cols2 = "";
        String cols3 = "";
        do {
            String oldName = getString(cInfo, ColInfos.name);
            String newName = changes.get(oldName);
            String type = getString(cInfo, ColInfos.type);
            int notnull = getInt(cInfo, ColInfos.notnull);
            String dflt_value = getString(cInfo, ColInfos.dflt_value);
            int pk = getInt(cInfo, ColInfos.pk);
            // Only NOT NULL, DEFAULT and the primary key carry over. Indexes, foreign keys and
            // other constraints are lost in the rebuild. A single INTEGER primary key becomes
            // AUTOINCREMENT; a composite key is added as a table constraint.
            String param = " " + type;
            if (notnull == 1)
                param += " NOT NULL";
            if (dflt_value != null && dflt_value.length() > 0)
                param += " DEFAULT (" + dflt_value + ")";
            if (pk == 1 && pkCount == 1)
                param += "INTEGER".equalsIgnoreCase(type) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY";
            if (newName == null) {
                cols1 += oldName + ",";
                cols2 += oldName + ",";
                cols3 += oldName + param + ",";
            } else if (newName.length() > 0) {
                cols1 += oldName + ",";
                cols2 += newName + ",";
                cols3 += newName + param + ",";
            }
            // table_info's pk field is the 1-based position within the primary key, so pkNames
            // keeps key order; a deleted key column leaves a null slot that the loop below skips.
            if (pkCount > 1 && pk > 0 && (newName == null || newName.length() > 0))
                pkNames[pk - 1] = newName == null ? oldName : newName;
        } while (cInfo.moveToNext());
        cInfo.close();
        cols1 = cols1.substring(0, cols1.length() - 1);
        cols2 = cols2.substring(0, cols2.length() - 1);
        cols3 = cols3.substring(0, cols3.length() - 1);
        String pkList = "";
        for (String pn : pkNames)
            if (pn != null && pkCount > 1)
                pkList += pn + ",";
        if (pkList.length() > 0)
            cols3 += ",PRIMARY KEY(" + pkList.substring(0, pkList.length() - 1) + ")";
        run("CREATE TEMPORARY TABLE tmp_table(" + cols3 + ")");
        run("INSERT INTO tmp_table SELECT " + cols1 + " FROM " + table);
        run("DROP TABLE " + table);
        run("CREATE TABLE " + table + "(" + cols3 + ")");
        run("INSERT INTO " + table + " SELECT " + cols2 + " FROM tmp_table");
        run("DROP TABLE tmp_table");

        // Checks the result: any remaining column that still has an entry in changes means the
        // rename or deletion did not take. rawQuery leaves the cursor before the first row, so the
        // loop starts at it.
        cInfo = getColumnsInfo(table);
        String oldName, newName;
        while (cInfo.moveToNext()) {
            oldName = getString(cInfo, ColInfos.name);
            newName = changes.get(oldName);
            if (newName == null) // not changed column
                continue;
            else if (newName.length() > 0) // name changed
                throw new Error("Column " + oldName + " was not renamed to " + newName);
            else          // delete column
                throw new Error("Column " + oldName + " was not deleted");
        }
        cInfo.close();
    }


    public Cursor getColumnsInfo(Object table) {
        return rawQuery("PRAGMA table_info(" + table + ")");
    }


}
