/*
 * Specialises ThumbGalleryAdapter to items that each hold the search Result they display, leaving
 * layout and selection to the base class.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.content.Context;

import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

import java.io.Serializable;
import java.util.List;

public class SearchGalleryAdapter extends ThumbGalleryAdapter<SearchGalleryAdapter.Item>
{
    public SearchGalleryAdapter(Context context)
    {super(context);}

    public SearchGalleryAdapter(Context context, List<SearchGalleryAdapter.Item> objects)
    {super(context, objects);}

    public static class Item extends ThumbGalleryAdapter.Item implements Serializable
    {
        private static final long serialVersionUID = 1207672081567754360L;

        public Item() {}
        /**
         * Takes only the title from the result; the item starts PENDING with no bitmap.
         */
        public Item(AbstractPagedImageSearch.Result result)
        {
            this.result = result;
            this.title = result.getTitle();
        }
        /**
         * The super constructor copies the base fields, and the Result reference is shared, not
         * cloned.
         */
        public Item(Item other)
        {
            super(other);
            this.result = other.result;
        }

        public AbstractPagedImageSearch.Result result;
    }
}
