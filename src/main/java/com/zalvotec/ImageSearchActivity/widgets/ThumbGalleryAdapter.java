/*
 * Renders a list of thumbnail items as gallery cells, each an image with an optional title and a
 * selection overlay sized to the configured thumb size. Each setter stores a display option and
 * calls notifyDataSetChanged so visible cells are rebuilt, and getView applies those options to
 * each cell it binds. Items track their own load status and bitmap; setting a bitmap or status
 * derives the Drawable that getView shows, substituting the bad_image resource when a load failed.
 * Subclasses can hook updateImage, which learns whether the cell is being rebound to the same
 * item.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.debug.D;
import com.zalvotec.widgets.SelectableArrayListAdapter;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.List;

public class ThumbGalleryAdapter<T extends ThumbGalleryAdapter.Item> extends SelectableArrayListAdapter<T>
{
    /**
     * Background drawn on the overlay of selected cells; 0, the default, draws none.
     */
    protected int mItemOverlayRes;
    protected boolean mShowItemTitle = true;
    /**
     * When null, the image and overlay keep the sizes from the cell layout.
     */
    protected Size mThumbSize;
    protected int mThumbPadding = 0;

    public ThumbGalleryAdapter(Context context)
    {
        super(context, R.layout.gallery_cell);
    }

    public ThumbGalleryAdapter(Context context, List<T> objects)
    {
        super(context, R.layout.gallery_cell, 0, objects);
    }

    public void setItemOverlayResource(int itemOverlayRes)
    {
        this.mItemOverlayRes = itemOverlayRes;
        notifyDataSetChanged();
    }

    public void setThumbSize(Size thumbSize)
    {
        this.mThumbSize = thumbSize;
        notifyDataSetChanged();
    }

    public Size getThumbSize()
    {return mThumbSize;}

    public void setShowItemTitle(boolean showItemTitle)
    {
        // Triggers a redraw only when the value actually changes.
        if (showItemTitle != mShowItemTitle) {
            this.mShowItemTitle = showItemTitle;
            notifyDataSetChanged();
        }
    }

    public void setThumbPadding(int padding)
    {
        if (padding != mThumbPadding)
        {
            this.mThumbPadding = padding;
            notifyDataSetChanged();
        }
    }

    public int getThumbPadding()
    {return mThumbPadding;}

    public boolean getShowItemTitle()
    {return mShowItemTitle;}

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_cell, null);
            // Padding is applied only when a cell is inflated, so a recycled cell keeps the
            // padding it was created with.
            convertView.setPadding(mThumbPadding, mThumbPadding, mThumbPadding, mThumbPadding);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
        TextView titleView = (TextView) convertView.findViewById(R.id.title);
        LinearLayout overlayView = (LinearLayout) convertView.findViewById(R.id.overlay);

        T item = getItem(position);

        // Check if view was already initialized for this item (one view per item)
        boolean isreuse =  convertView.getTag() == item;

        // The tag is compared by identity with the item stored at the end of the previous bind, so
        // updateImage gets true only when this cell last showed this same item.
        imageView.setImageDrawable(item.getDrawable());
        updateImage(convertView, isreuse);

        if (mThumbSize != null) {
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            if (params == null || params.width != mThumbSize.width || params.height != mThumbSize.height) {
                // The image and overlay fill the thumb size less the padding on both sides, e.g. a
                // 120x120 thumb with padding 4 gives 112x112.
                imageView.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width - mThumbPadding * 2, mThumbSize.height - mThumbPadding * 2));
                overlayView.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width - mThumbPadding * 2, mThumbSize.height - mThumbPadding * 2));
            }
        }

        // Set title
        titleView.setText(item.title);
        // The title row is removed from the layout when titles are off or the item has none.
        titleView.setVisibility(mShowItemTitle && item.title != null ? View.VISIBLE : View.GONE);

        ///// Update selection status
        overlayView.setBackgroundResource(isSelected(position) ? mItemOverlayRes : 0);

        // Stored last so the next bind of this view can tell whether it is showing the same item
        // again.
        convertView.setTag(item);

        return convertView;
    }

    /**
     * Empty hook for subclasses, called after the item's drawable has been put on the image view.
     */
    protected void updateImage(View view, boolean reuse) {}

    public static class Item implements Serializable
    {
        private static final long serialVersionUID = -2354062587815659014L;

        public Item() {}
        /**
         * Copies status, drawable and title but not the bitmap field, so the copy's getBitmap is
         * null until a bitmap is set.
         */
        public Item(Item other) {this.status = other.status; this.drawable = other.drawable; this.title = other.title;}

        public String title;
        /**
         * New items start as PENDING; bitmap and drawable are transient, so they are not kept when
         * an item is serialized.
         */
        public Status status = Status.PENDING;
        protected transient Bitmap bitmap;
        protected transient Drawable drawable;

        public enum Status
        {
            PENDING,
            LOADING,
            LOADED,
            ERROR_OOM,
            ERROR_OTHER;

            public static boolean isError(Status status)
            {return status == Status.ERROR_OTHER || status == Status.ERROR_OOM;}
        }

        public Bitmap getBitmap()
        {return bitmap;}
        public Drawable getDrawable()
        {return drawable;}

        public void setStatus(Resources res, Status status)
        {
            // Error statuses get the cached bad_image bitmap and other statuses get none; calling
            // this with LOADED throws, because the bitmap passed on is null.
            setBitmap(res, Status.isError(status) ? SearchHelper.loadResourceImageCached(res, R.drawable.bad_image) : null, status);
        }

        public void setBitmap(Resources res, Bitmap bitmap)
        {
            // A null bitmap is recorded as ERROR_OTHER rather than LOADED.
            setBitmap(res, bitmap, bitmap != null ? Status.LOADED : Status.ERROR_OTHER);
        }

        public void setBitmap(Resources res, int bmpId, Status status)
        {
            setBitmap(res, BitmapFactory.decodeResource(res, bmpId), status);
        }

        public void setBitmap(Resources res, Bitmap bitmap, Status status)
        {
            if (Status.isError(status) || bitmap == null)
                D.printCallers();
            // LOADED is the one status that requires a real bitmap; null with any other status is
            // accepted.
            if (bitmap == null && status == Status.LOADED)
                throw new InvalidParameterException("LOADED status must have a non-null Bitmap");
            // The drawable wraps only a supplied bitmap, so for null it is null and getView shows
            // no image, while the bitmap field below still falls back to bad_image.
            drawable = bitmap != null ? new BitmapDrawable(res, bitmap) : null;
            this.status = status;
            if (bitmap != null)
                this.bitmap = bitmap;
            else
                this.bitmap = SearchHelper.loadResourceImageCached(res, R.drawable.bad_image);
        }
    }
}
