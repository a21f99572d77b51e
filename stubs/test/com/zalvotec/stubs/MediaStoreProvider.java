/*
 * Stand-in for the device's media store (the system ContentProvider behind the "media" authority),
 * which Robolectric does not have: indexes real image files on the emulated external storage in an
 * in-memory SQLite table, so the app's queries (projection, selection with arguments, ORDER BY)
 * really run. Answers query/delete on .../images/media and its rows, query on .../images/thumbnails
 * (empty, as on a device that has made no thumbnails, so the app makes its own) and openFile of a
 * row; deleting a row deletes its file too, as the media store does since Android 10. Insert and
 * update are refused.
 */
package com.zalvotec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Use: {@code MediaStoreProvider media = MediaStoreProvider.register(); media.addFolder(dir);} */
public class MediaStoreProvider extends ContentProvider
{
    static final int IMAGES = 1, IMAGE_ID = 2, THUMBNAILS = 3, THUMBNAIL_ID = 4;
    static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails", THUMBNAILS);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/images/thumbnails/#", THUMBNAIL_ID);
    }

    /** Files the media scanner would pick up as images (and BitmapFactory can decode). */
    static final String IMAGE_NAME = "(?i).*\\.(bmp|gif|jpe?g|png|webp)$";

    SQLiteDatabase mDb;

    /**
     * Mounts the emulated external storage (Robolectric's default is "removed"), makes its public
     * directories (Pictures, ...) live under Environment.getExternalStorageDirectory() as on a
     * device, and registers the provider for the "media" authority.
     */
    public static MediaStoreProvider register()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate()
    {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
            + "_display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, "
            + "datetaken INTEGER, date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT)");
        mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
            + "image_id INTEGER, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    /**
     * Copies the image files of a folder (not its subfolders) into the emulated Pictures directory
     * and indexes them. Returns their content Uris, in file name order.
     */
    public List<Uri> addFolder(File folder) throws IOException
    {
        File[] files = folder.listFiles();
        if (files == null)
            throw new FileNotFoundException("not a folder: " + folder);
        Arrays.sort(files);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        List<Uri> uris = new ArrayList<>();
        for (File f : files) {
            if (!f.isFile() || !f.getName().matches(IMAGE_NAME))
                continue;
            File copy = new File(pictures, f.getName());
            Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            uris.add(addImage(copy));
        }
        return uris;
    }

    /**
     * Indexes one image file already on the emulated storage, as the media scanner would: title is
     * the name without extension, width/height come from the decoded bounds, date taken is the
     * file's modification time.
     */
    public Uri addImage(File file) throws IOException
    {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // decodeStream, not decodeFile: decodeFile's FileDescriptor handling under Robolectric needs
        // --add-opens java.base/java.io=ALL-UNNAMED on Java 17
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        long modified = file.lastModified();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
        v.put(MediaStore.Images.Media.MIME_TYPE, o.outMimeType);
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.WIDTH, o.outWidth);
        v.put(MediaStore.Images.Media.HEIGHT, o.outHeight);
        v.put(MediaStore.Images.Media.DATE_TAKEN, modified);
        v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified / 1000);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        long id = mDb.insertWithOnConflict("images", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        int match = MATCHER.match(uri);
        if (match == IMAGE_ID || match == THUMBNAIL_ID)
            selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        Cursor c = mDb.query(_table(uri), projection, selection, selectionArgs, null, null, sortOrder,
            uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        String table = _table(uri);
        if (MATCHER.match(uri) == IMAGE_ID || MATCHER.match(uri) == THUMBNAIL_ID)
            selection = DatabaseUtils.concatenateWhere("_id = " + ContentUris.parseId(uri), selection);
        Cursor c = mDb.query(table, new String[] { "_data" }, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext())
                if (c.getString(0) != null)
                    new File(c.getString(0)).delete();
        } finally {
            c.close();
        }
        int count = mDb.delete(table, selection, selectionArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        if (MATCHER.match(uri) != IMAGE_ID)
            throw new FileNotFoundException("no file for " + uri);
        Cursor c = query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        try {
            if (!c.moveToFirst())
                throw new FileNotFoundException("no row for " + uri);
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri)
    {
        switch (MATCHER.match(uri)) {
            case IMAGES: return "vnd.android.cursor.dir/image";
            case IMAGE_ID: return "vnd.android.cursor.item/image";
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("media-store stand-in: insert is not needed by the app (" + uri + ")");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("media-store stand-in: update is not needed by the app (" + uri + ")");
    }

    static String _table(Uri uri)
    {
        switch (MATCHER.match(uri)) {
            case IMAGES: case IMAGE_ID: return "images";
            case THUMBNAILS: case THUMBNAIL_ID: return "thumbnails";
            default: throw new IllegalArgumentException("media-store stand-in: unknown Uri " + uri);
        }
    }
}
