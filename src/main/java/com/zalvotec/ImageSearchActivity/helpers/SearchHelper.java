/*
 * Loads and shares gallery images and sets up the storage folders they live in. Every bitmap
 * loader computes a power-of-two sample size from the image bounds, the slot it must fill and the
 * OpenGL maximum texture size. The decode runs inside MemoryTrimmer.create. Share intents are
 * built from item image files turned into URIs, and a small weak-reference cache holds decoded
 * resource bitmaps.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.Common.StreamRetrieval;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.debug.D;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {
    /**
     * Keyed by the int from loadResourceImageCached; weak references let cached bitmaps be
     * garbage-collected when nothing else holds them.
     */
    private static SparseArray<WeakReference<Bitmap>> _drawableCache = new SparseArray<WeakReference<Bitmap>>();

    /**
     * Restores state that is not serialized on items brought back after a restore. Null entries
     * are skipped.
     */
    public static void setupItemsTransientFields(@NonNull Activity activity, @NonNull List<? extends SearchGalleryAdapter.Item> items) {
        for(SearchGalleryAdapter.Item item : items) {
            if(item == null)
                continue;

            // A load that was in flight cannot survive the restore, so the item is sent back to
            // PENDING to be loaded again.
            if(item.status == ThumbGalleryAdapter.Item.Status.LOADING)
                item.status = ThumbGalleryAdapter.Item.Status.PENDING;

            if(item.result instanceof MediaQueryPagedImageSearch.MediaQueryResult) // MediaQueryResult.activity is transient
                ((MediaQueryPagedImageSearch.MediaQueryResult) item.result).activity = activity;
        }
    }

    public static void initDownloadsAndCacheDirectories(Context context) {
        // Order matters: clearCache() and the two Result paths below read DOWNLOADS_PATH and
        // CACHE_PATH, which only initStorageDirectory sets. Passing null overrides lets it choose
        // from the default candidate directories.
        StorageHelper.initStorageDirectory(context, null, null);
        StorageHelper.clearCache();
        AbstractPagedImageSearch.Result.imagesDirPath = StorageHelper.DOWNLOADS_PATH;
        AbstractPagedImageSearch.Result.thumbnailsDirPath = StorageHelper.CACHE_PATH;
        D.i("DOWNLOADS_PATH=" + StorageHelper.DOWNLOADS_PATH);
        D.i("CACHE_PATH=" + StorageHelper.CACHE_PATH);
    }

    /**
     * A null slot means no slot limit: only the texture size limit can shrink the decode. Any
     * Throwable, including an OutOfMemoryError, is logged and turns into null.
     */
    public static Bitmap loadItemCachedThumbCache(SearchGalleryAdapter.Item item) {
        try {
            return loadLocalImageMemorySafe(item.result.getCachedThumbFile().getAbsolutePath(), null);
        } catch (Throwable throwable) {
            D.e("could not load item thumb cache: " + throwable.getMessage());
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the full downloaded image, reduced to fit slotRes. As with the thumbnail, any
     * failure yields null instead of an exception.
     */
    public static Bitmap loadItemImage(Context context, SearchGalleryAdapter.Item item, Size slotRes) {
        try {
            return loadLocalImageMemorySafe(item.result.getImageFile(context).getAbsolutePath(), slotRes);
        } catch (Throwable throwable) {
            D.e("could not load item image with url " + item.result.getImageUrl() + ": " + throwable.getMessage());
            throwable.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static Bitmap loadLocalImageMemorySafe(@NonNull final Context context, @NonNull final Uri imageUri, @NonNull Size slotRes) throws Throwable {
        return MemoryTrimmer.create(new Function<Bitmap>() {
            @Override
            public Bitmap run() {
                try {
                    // The slot bounds the decoded size: the loader samples the picture down to it.
                    BitmapLoader.LoadOptions ops = new BitmapLoader.LoadOptions(slotRes.width, slotRes.height);
                    ops.extension = BitmapLoader.LoadOptions.getExtension(imageUri.getPath());

                    return BitmapLoader.getBitmapFromStream(new StreamRetrieval() {
                        @Override
                        public InputStream get() {
                            try {
                                InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                                if (inputStream == null)
                                    throw new RuntimeException("Image file stream could not be opened");
                                return inputStream;
                            } catch (FileNotFoundException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    }, ops);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @NonNull
    public static Bitmap loadLocalImageMemorySafe(@NonNull final byte[] bytes, @Nullable Size slotRes) throws Throwable {
        BitmapFactory.Options info = _getImageInfo(bytes);
        final float imageWidth = info.outWidth, imageHeight = info.outHeight;

        float targetScale;
        // Scale at which the longer side just fits the maximum GL texture size.
        float texScale = OpenGLHelper.getMaxTextureSize() / Math.max(imageWidth, imageHeight);
        if (slotRes != null)
            targetScale = Math.max(slotRes.width / imageWidth, slotRes.height / imageHeight);
        else
            targetScale = 1;
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // When the texture limit is stricter, the exponent is rounded up so the result never
        // exceeds the texture size. Example: 8000 wide with a 4096 limit gives texScale 0.512,
        // 1/0.512 = 1.95, ceil(log2) = 1, sample 2, decoded width 4000. Otherwise it is rounded
        // down so the image never drops below the slot. If neither case applies, inSampleSize
        // stays at its default.
        if (texScale < targetScale && texScale < 1)
            decodeOptions.inSampleSize = 1 << (int) Math.ceil(Math.log(1.0F / texScale) / Math.log(2));
        else if (targetScale < 1)
            decodeOptions.inSampleSize = 1 << (int) Math.floor(Math.log(1.0F / targetScale) / Math.log(2));

        return MemoryTrimmer.create(new Function<Bitmap>() {
            @Override
            public Bitmap run() {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
            }
        });
    }

    /**
     * Same sizing rule as the byte-array overload, but it reads the bounds from a file and puts
     * the sample size and file extension into BitmapLoader options.
     */
    private static BitmapLoader.LoadOptions getBitmapLoaderOptions(@NonNull String imagePath, @Nullable Size slotRes) {
        BitmapFactory.Options info = _getImageInfo(imagePath);
        final float imageWidth = info.outWidth, imageHeight = info.outHeight;

        float targetScale;
        float texScale = OpenGLHelper.getMaxTextureSize() / Math.max(imageWidth, imageHeight);
        if (slotRes != null)
            targetScale = Math.max(slotRes.width / imageWidth, slotRes.height / imageHeight);
        else
            targetScale = 1;

        BitmapLoader.LoadOptions loadOptions = new BitmapLoader.LoadOptions();
        loadOptions.extension = BitmapLoader.LoadOptions.getExtension(imagePath);
        if (texScale < targetScale && texScale < 1)
            loadOptions.inSampleSize = 1 << (int) Math.ceil(Math.log(1.0F / texScale) / Math.log(2));
        else if (targetScale < 1)
            loadOptions.inSampleSize = 1 << (int) Math.floor(Math.log(1.0F / targetScale) / Math.log(2));

        return loadOptions;
    }

    public static Bitmap loadLocalImageMemorySafe(@NonNull final String imagePath, @Nullable final Size idealSize) throws Throwable {
        return MemoryTrimmer.create(new Function<Bitmap>() {
            @Override
            public Bitmap run() {
                try {
                    // The options are computed inside run(), so reading the bounds also happens
                    // within the MemoryTrimmer call.
                    return BitmapLoader.getBitmapFromFile(imagePath, getBitmapLoaderOptions(imagePath, idealSize));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @AnyThread
    @NonNull
    private static BitmapFactory.Options _getImageInfo(@NonNull String path) {
        BitmapFactory.Options info = new BitmapFactory.Options();
        // Reads only the width and height into outWidth and outHeight without allocating pixels.
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, info);
        return info;
    }

    @AnyThread
    @NonNull
    private static BitmapFactory.Options _getImageInfo(@NonNull byte[] bytes) {
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, info);
        return info;
    }

    public static Intent getItemsShareIntent(Context context, List<? extends SearchGalleryAdapter.Item> imageItems) {
        // setIntentItems overrides this action with ACTION_SEND_MULTIPLE when there is not exactly
        // one item.
        Intent result = new Intent(Intent.ACTION_SEND);
        result.setType("image/*");
        setIntentItems(result, context, imageItems);
        return result;
    }

    public static void setIntentItems(Intent intent, Context context, List<? extends SearchGalleryAdapter.Item> imageItems) {
        // Exactly one item goes as a single EXTRA_STREAM Uri. Any other count, including zero,
        // goes as an ArrayList, which is empty for an empty input.
        if (imageItems.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            SearchGalleryAdapter.Item item = imageItems.get(0);

            try {
                intent.putExtra(Intent.EXTRA_STREAM, getItemShareUri(context, item));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> segmentList = new ArrayList<Uri>();
            for (SearchGalleryAdapter.Item i : imageItems)
                try {
                    segmentList.add(getItemShareUri(context, i));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, segmentList);
        }
    }

    public static Uri getItemShareUri(Context context, SearchGalleryAdapter.Item item) throws IOException {
        return AH.getIntentFileUri(context, item.result.getImageFile(context));
    }

    public static Bitmap loadResourceImageCached(Resources res, int resID) {
        // key must differ for every resource id of the same Resources
        final int key = 31 * res.hashCode() + resID;
        WeakReference<Bitmap> weakRef = _drawableCache.get(key);
        // A hit counts only while the weakly referenced bitmap is still alive; a collected one is
        // decoded again and replaces the entry.
        if (weakRef != null) {
            Bitmap bitmap = weakRef.get();
            if (bitmap != null)
                return bitmap;
        }

        Bitmap result = BitmapFactory.decodeResource(res, resID);
        // A failed decode is not cached, so the next call tries again.
        if (result != null)
            _drawableCache.put(key, new WeakReference<Bitmap>(result));
        return result;
    }
}
