package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvotec.helpers.Str;

/**
 * Describes a font held either as a ready Typeface or as a path loaded through Typefaces.
 */
public class FontInfo
{
    protected AssetManager am;
    public String name;
    protected String filepath;

    protected boolean isDeviceFont = false;
    protected Typeface typefaceNormal = null;

    public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull Typeface typefaceNormal, boolean isDeviceFont)
    {
        this.am = am;
        this.name = name;
        this.typefaceNormal = typefaceNormal;
        this.isDeviceFont = isDeviceFont;
    }

    public FontInfo(@NonNull AssetManager am, @NonNull String name, @NonNull String filepath)
    {
        this.am = am;
        this.name = name;
        this.filepath = filepath;
        // An empty path marks a device font, looked up by name in tryGetTypeface.
        this.isDeviceFont = Str.isEmpty(filepath);
    }

    /** A font file outside the assets, by its absolute path. */
    public FontInfo(@NonNull String name, @NonNull String filepath)
    {
        this.name = name;
        this.filepath = filepath;
    }

    /**
     * As tryGetTypeface(), with the context's assets when the font was given none.
     */
    @Nullable
    public Typeface tryGetTypeface(Context context)
    {
        if(am == null)
            am = context.getAssets();
        return tryGetTypeface();
    }

    /**
     * @return new Typeface for the style using filepath, or typefaceNormal, both possibly null
     */
    @Nullable
    public Typeface tryGetTypeface()
    {
        return tryGetTypeface(Typeface.NORMAL);
    }

    /**
     * @param tryingStyle ignored if typefaceNormal != null
     * @return new Typeface for the style using filepath, or typefaceNormal, both possibly null
     */
    @Nullable
    public Typeface tryGetTypeface(int tryingStyle)
    {
        // The cached normal typeface is used for the NORMAL style, and for every style when it is
        // not a device font; device fonts in other styles are created again.
        if(typefaceNormal != null && (tryingStyle == Typeface.NORMAL || !isDeviceFont))
            return typefaceNormal;

        Typeface typeface = null;
        if(!isDeviceFont)
        {
            try
            {
                // The file-based path ignores tryingStyle and always returns the same cached
                // Typeface.
                typeface = Typefaces.get(am, filepath);
            }
            catch(RuntimeException e) {
                e.printStackTrace();

            }
        }
        else
        {
            typeface = Typeface.create(name, tryingStyle); // device font
        }
        return typeface;
    }

    @NonNull
    public String getName()
    {
        return name;
    }
    public boolean isDeviceFont() { return isDeviceFont; }


}
