package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.util.Hashtable;

public class Typefaces {

    /**
     * Keyed by the path as given, so "a" and "fonts/a.ttf" get separate entries for the same font.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static synchronized Typeface get(Context c, String path) {
        return get(c.getAssets(), path);
    }

    /** Creates or retrieves already created from cache Typeface.
     * @param path Font path relative to assets (prefixed with "fonts/" and suffixed with ".ttf" when missing), or full/absolute pathname.
     */
    public static synchronized Typeface get(AssetManager am, String path) {
        if (!cache.containsKey(path))
        {
            Typeface t;
            if (new File(path).isAbsolute())
            {
                t = Typeface.createFromFile(path);
            }
            else
            {
                String assetPath = path;
                if (!assetPath.startsWith("fonts/"))
                    assetPath = "fonts/" + assetPath;
                // Case-insensitive match, so "X.TTF" is kept as is; "roboto" becomes
                // "fonts/roboto.ttf".
                if (!assetPath.matches("(?i).*\\.(otf|ttf)"))
                    assetPath += ".ttf";

                t = Typeface.createFromAsset(am, assetPath);
            }
            // Both methods are synchronized, so one path is never created twice.
            cache.put(path, t);
        }
        return cache.get(path);
    }
}
