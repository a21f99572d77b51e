/*
 * Pages through the device's external-storage images through the MediaStore content provider,
 * filtered by an optional title glob and, on Jelly Bean and later, by a minimum size of 640x480,
 * newest first by date taken. readNextPage asks for storage permission, then readNextPageSync
 * reads up to mPerPage valid rows in a background task. It reads from one cursor that getCursor
 * opens once and caches, so each page continues where the previous one stopped. Each row becomes a
 * MediaQueryResult, which reads its dimensions from the file header and its thumbnail from the
 * MediaStore thumbnail tables, falling back to decoding a downsampled copy of the file.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class MediaQueryPagedImageSearch extends AbstractPagedImageSearch
{
    public static final String NAME = "mediaquery";
    public static String PATH_BASE = "/";
    /**
     * Opened on the first getCursor call and reused by every later page; its read position is the
     * paging state, so a new cursor would start again from the first row.
     */
    Cursor _mCursorCache;
    BaseActivity<?,?,?> mActivity;
    /**
     * Maximum number of valid results delivered per page, and also the multiplier for each page's
     * start offset.
     */
    int mPerPage = 20;
    /**
     * Starts at -1 so the first readNextPageSync pre-increments it to page 0.
     */
    int mCurrentPageIndex = -1;

    public MediaQueryPagedImageSearch(BaseActivity<?,?,?> activity, String title_glob)
    {
        super();
        D.i("titleGlob=" + title_glob);
        this.mActivity = activity;
        // Stored under the same key that getCursor and isEmptySearch read back.
        _setParam("title_glob", title_glob);
    }

    public MediaQueryPagedImageSearch(BaseActivity<?,?,?> activity, Map<String,String> params)
    {
        super();
        this.mActivity = activity;
        // Copies every entry, so a "title_glob" entry here drives the filter the same way as the
        // other constructor.
        mParams.putAll(params);
    }

    /**
     * Casts to BaseActivity, so passing any other Activity fails with a ClassCastException.
     */
    public MediaQueryPagedImageSearch(Activity activity, String title_glob)
    {this((BaseActivity<?,?,?>) activity, title_glob);}

    public MediaQueryPagedImageSearch(Activity activity, Map<String,String> params)
    {this((BaseActivity<?,?,?>) activity, params);}

    /**
     * Returns the cached cursor when present, otherwise queries MediaStore once and caches the
     * result, so all callers share the cursor's position.
     */
    public Cursor getCursor()
    {
        D.i();
        if (_mCursorCache != null)
            return _mCursorCache;
        String titleGlob = mParams.get("title_glob");
        // Normalises the glob: a term without a wildcard is wrapped to match anywhere in the
        // title, e.g. "cat" becomes "*cat*", while "cat*" stays as it is; an empty term becomes
        // "*", though the title clause is then skipped.
        if (Str.isEmpty(titleGlob))
            titleGlob = "*";
        else if (!titleGlob.contains("*"))
            titleGlob = "*" + titleGlob + "*";
        D.i("titleGlob=" + titleGlob);

        // Only the id, title and file path are read; the page loop looks these columns up by name.
        final String[] columns = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DATA };
        String selection = null;
        String[] selectionValues = null;
        // Below Jelly Bean selection stays null, so a non-empty search uses the title clause
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) // allow width/height selection
            selection = MediaStore.Images.Media.WIDTH + ">=640 and " + MediaStore.Images.Media.HEIGHT + ">=480 ";

        if (!isEmptySearch()) {
            // Appends the title clause to the size clause when one exists, e.g. on Jelly Bean and
            // later giving "width>=640 and height>=480  and title GLOB ?", with the glob bound as
            // an argument rather than spliced into the text.
            selection = (selection == null ? "" : selection + " and ") + MediaStore.Images.ImageColumns.TITLE + " GLOB ?";
            selectionValues = new String[] { titleGlob };
        }
        // Sorted by date taken, newest first, with the id as a tie-breaker so rows with equal
        // dates keep a fixed order across page reads.
        _mCursorCache =
            mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection,
                selectionValues, MediaStore.Images.Media.DATE_TAKEN + " DESC, "
                    + MediaStore.Images.Media._ID + " DESC");
        return _mCursorCache;
    }

    /**
     * True when no title term was given, in which case getCursor applies no title filter.
     */
    public boolean isEmptySearch()
    {
        return Str.isEmpty(mParams.get("title_glob"));
    }

    @Override
    public void readNextPage(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError)
    {
        // The page is read only on a full grant; on denial the user sees a toast and none of the
        // three callbacks is invoked.
        this.mActivity.runWithPermissions(BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE,
            new BaseActivity.OnPermissionsGrantedListener()
            {
                @Override
                public void onPermissionsGranted(boolean allGranted, int[] grantResults)
                {
                    if (allGranted)
                        readNextPageSync(onResults, onNoMoreResults, onError);
                    else
                        mActivity.toast("Permission denied");
                }
            }
        );
    }

    public void readNextPageSync(final OnResponseListener onResults, final Runnable onNoMoreResults, final Runnable1<String> onError)
    {
        // Claims the page index on the calling thread, before the background work, so consecutive
        // calls get consecutive indexes.
        final int pageIndex = ++mCurrentPageIndex;
        mFetching = true; // before the task starts, which clears it when done
        mActiveTask = executeTask(new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                String error = null;
                // Runs on the background thread; for the first page this is where the shared
                // cursor is opened.
                Cursor cursor = getCursor();

                try {
                    ArrayList<Result> res = new ArrayList<>();
                    int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int dataCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    int titleCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
                    // Rows failing isValidResult are skipped without counting, so a page holds
                    // mPerPage results unless the cursor runs out first.
                    while (res.size() < mPerPage && cursor.moveToNext())
                    {
                        int imageId = cursor.getInt(idCol);
                        String title = cursor.getString(titleCol);
                        String data = cursor.getString(dataCol);
                        MediaQueryResult result = new MediaQueryResult(mActivity, imageId, title, data);
                        if (isValidResult(result))
                            res.add(result);
                    }
                    // The start offset is the page index times the page size, e.g. page 2 starts
                    // at 40 with mPerPage 20.
                    _triggerOnResults(onResults, res, pageIndex * mPerPage);
                    // Passes whether the cursor has moved past its last row, which happens only
                    // when the loop above exhausted it.
                    _triggerOnNoMoreResults(onNoMoreResults, cursor.isAfterLast());
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    error = t.getMessage();
                }
                finally
                {
                    mFetching = false;
                }
                // Called after the finally block whether or not an exception was caught, with
                // error left null on success.
                _triggerOnError(onError, error);

                return null;
            }
        });
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * One image row from the media query; activity and _size are transient, so neither is kept
     * when the result is serialized.
     */
    public static class MediaQueryResult extends Result
    {
        private static final long serialVersionUID = -5560306129764146270L;

        public transient Activity activity;
        public int imageId;
        protected transient Point _size;
        public String title, filepath;

        public MediaQueryResult(Activity activity, int imageId, String title, String filepath)
        {
            this.activity = activity;
            this.imageId = imageId;
            this.title = title;
            this.filepath = filepath;
        }

        @Override
        public String getTitle()
        {return title;}

        @Override
        public int getWidth()
        {
            return _getSize().x;
        }

        @Override
        public int getHeight()
        {
            return _getSize().y;
        }

        /**
         * Reads only the file header, through inJustDecodeBounds, to get the dimensions, and
         * caches them so getWidth and getHeight decode the header at most once.
         */
        protected Point _getSize()
        {
            if (_size == null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(getFilepath(), options);
                _size = new Point(options.outWidth, options.outHeight);
            }
            return _size;
        }

        //////// File specific functions ////////////////

        @Override
        public String getImageUrl()
        {
            return "file://" + getFilepath();
        }

        @Override
        public String getThumbUrl(Size size, boolean thumbPreviewMode)
        {
            // Always uses the MINI thumbnail path, so size and thumbPreviewMode do not affect the
            // result; null means MediaStore returned no thumbnail row.
            String path = _getThumbFilepath(MediaStore.Images.Thumbnails.MINI_KIND);
            if (path == null)
                return null;
            return "file://" + path;
        }

        public String getFilepath()
        {return filepath;}

        @Override
        public Bitmap getThumb(Size size, boolean thumbPreviewMode)
        {
            Bitmap res;
            // Try loading small thumb if possible
            if (size.width <= 96 &&
                size.height <= 96 &&
                thumbPreviewMode &&
                (res = _loadThumbType(size, MediaStore.Images.Thumbnails.MICRO_KIND)) != null)
                return res;

            // Try loading MINI thumb
            if ((res = _loadThumbType(size, MediaStore.Images.Thumbnails.MINI_KIND)) != null)
                return res;

            // Generate thumb
            return _generateThumb(size);
        }

        /**
         * Returns null when MediaStore has no thumbnail path or the file it names is missing,
         * letting getThumb fall through to the next source.
         */
        protected Bitmap _loadThumbType(Size size, int mediafilterType)
        {
            String path = _getThumbFilepath(mediafilterType);
            if (path == null || !new File(path).exists())
                return null;
            return loadFileThumb(path, size);
        }

        protected Bitmap _generateThumb(Size size)
        {
            // Load bitmap bounds
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filepath, options);

            // Calculate samplesize
            float wratio = (float) options.outWidth / (float) size.width;
            float hratio = (float) options.outHeight / (float) size.height;
            // Using the smaller ratio keeps both sides at or above the requested size; e.g. a
            // 4000x3000 image asked for at 200x200 gives ratios 20 and 15, so the sample size is
            // 15.
            float samplesize = Math.min(wratio, hratio);

            // Extract bitmap using samplesize
            options.inJustDecodeBounds = false;
            // Flooring only lowers the sample size, which keeps the decoded image at least as
            // large as the exact ratio would; BitmapFactory treats values below 1 as 1.
            options.inSampleSize = (int) Math.floor(samplesize);
            return BitmapFactory.decodeFile(filepath, options);
        }

        protected String _getThumbFilepath(int type)
        {
            String[] projection = { MediaStore.Images.Thumbnails.DATA };
            // Queries the thumbnail table for this image id and kind; the finally block closes the
            // cursor on every path, including the early return.
            Cursor c = MediaStore.Images.Thumbnails.queryMiniThumbnail(activity.getContentResolver(), imageId, type, projection);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int col = c.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
                        String path = c.getString(col);
                        return path;
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        }

        /**
         * Asks MediaStore directly for the thumbnail bitmap of the given kind, with default decode
         * options.
         */
        protected Bitmap _getThumb(int type)
        {
            return MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, type, null);
        }

        /**
         * Returns a cursor already moved to this image's row; the caller must close it.
         */
        Cursor _getCursor()
        {
            String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.MediaColumns.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Thumbnails._ID };
            String selection = MediaStore.Images.Media._ID + " = " + imageId;
            Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, null);
            cursor.moveToFirst();
            return cursor;
        }

        @Override
        protected File getFile(Context context, URL url, String cacheFilename) throws IOException
        {
            // Ignores url and cacheFilename and returns the image's own file on storage.
            return new File(getFilepath());
        }
        @Override
        public String getContextUrl() {return null;}

        @Override
        public boolean isLocal()
        {return true;}
    }
}
