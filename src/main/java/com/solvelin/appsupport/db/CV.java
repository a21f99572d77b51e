/*
 * Builds and reads an Android ContentValues map through short chained calls: each p overload
 * stores a value under String.valueOf(key) and returns this, and g hands the map back. BeSOH uses
 * it to merge selection and update sets before inserting. A map passed to the one-argument
 * constructor is wrapped, not copied, so p, concat and c change the caller's map.
 */
package com.solvelin.appsupport.db;

import android.content.ContentValues;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.AR;
import com.zalvotec.debug.D;

import java.util.ArrayList;
import java.util.Map;

public class CV {
    ContentValues v;
    public CV() {
        v = new ContentValues();
    }

    public CV(ContentValues v) {
        this.v = v;
    }

    public CV p(Object key, boolean b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, byte b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, byte[] b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, double b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, float b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, int b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, long b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, short b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    public CV p(Object key, String b) {
        v.put(String.valueOf(key), b);
        return this;
    }

    /**
     * Stores the value as text, so an enum constant becomes its name and null becomes "null".
     */
    public CV p(Object key, Object b) {
        v.put(String.valueOf(key), String.valueOf(b));
        return this;
    }

    /**
     * Throws Error only when built with a null map.
     */
    public ContentValues g() {
        if (v == null)
            throw new Error("invalid state: cv=" + v);
        return v;
    }

    public String g(Object key) {
        return AR.getString(v.get(key.toString()));
    }

    /**
     * getAsInteger returns an Integer; unboxing it for a missing key throws NullPointerException.
     */
    public int gi(Object key) {
        return v.getAsInteger(key.toString());
    }

    public void c() {
        v.clear();
    }

    /**
     * putAll overwrites matching keys, so {a:1} concat {a:2, b:3} gives {a:2, b:3}.
     */
    public CV concat(ContentValues cv) {
        v.putAll(cv);
        return this;
    }

    public ArrayList<String> keySet() {
        ArrayList<String> sets = new ArrayList();
        for (Map.Entry ri : v.valueSet())
            sets.add((String) ri.getKey());
        return sets;
    }

    public CV concat(CV sets2) {
        return concat(sets2.g());
    }

    @Override
    public String toString() {
        String s = null;
        try {
            // Failures from g or AH.join are logged and swallowed, so toString can return null.
            s = AH.join(g(), ",");
        } catch (Throwable t) {
            D.e("### e=" + t);
            t.printStackTrace();
            D.w();
        }
        return s;
    }

    public boolean containsKey(Object key) {
        return v.containsKey(key.toString());
    }
}
