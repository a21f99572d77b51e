package com.solvelin.appsupport.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import com.solvelin.appsupport.adapter.item.ThumbItem;

/**
 *
 * NOTE: Created for TabbedContentBaseActivity
 *
 * <TF extends TabbedBaseContentFragment> for easy access to fragment, and through fragment to activity and app
 *
 */
@Deprecated
public class BaseTabItem<TF extends TabbedBaseContentFragment<? extends BaseTabItem<?>, ?, ? extends TabbedContentBaseActivity<?,?,?,?,?>>> extends ThumbItem {

    /**
     * Built by createView in rebuildViews. It is null before the first rebuild and after destroy.
     */
    protected View view;//container for this item contents
    public Context ct;
    public TF frag;
    public TabbedContentBaseActivity<?,?,?,?,?> activity; // null after destroy()

    protected ViewGroup
            parentView; // this is the parent of this.view

    public BaseTabItem(TF frag, String name)
    {
        this.frag=frag;
        activity = (TabbedContentBaseActivity<?,?,?,?,?>)frag.activity;
        this.ct=frag.activity;
        this.name=name;
    }
    // ThumbItem impl //

    public View getView() {
        return view;
    }

    public void rebuildViews(ViewGroup contentView) {
        rebuildViews(contentView, false);
    }
    /**
     * @param contentView container the new view is added to; if null, the view's current parent is used
     * @param addAsFirst add the view at index 0 instead of after the existing children
     */
    public void rebuildViews(ViewGroup contentView, boolean addAsFirst) {
        View oldView = view;
        view = createView();
        // createView must not return null. setSelected below would also fail on a null view.
        if(view == null) throw new Error("invalid view=" + view);
        ViewParent oldContainer = oldView != null ? oldView.getParent() : null;
        // A null contentView with an existing parent puts the new view in the old view's place.
        if(contentView == null && oldContainer != null) contentView = (ViewGroup) oldContainer;
        parentView = contentView; // always set
        // The old view is removed from its container. In the same container the new view takes
        // the old view's index.
        int oldIndex = -1;
        if(oldContainer != null) {
            oldIndex = ((ViewGroup) oldContainer).indexOfChild(oldView);
            ((ViewGroup) oldContainer).removeView(oldView);
        }
        if(contentView != null) {
            // A new view that createView took from another container leaves it first.
            if(view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
            int index = (contentView == oldContainer && oldIndex >= 0) ? oldIndex : (addAsFirst ? 0 : contentView.getChildCount());
            contentView.addView(view, index, getViewLayoutParams());
        }
        // Reapplies the stored selection so the new view gets the right visibility.
        setSelected(selected);
    }
    protected ViewGroup.LayoutParams getViewLayoutParams()
    {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setSelected(boolean status)
    {
        // Throws if called before rebuildViews or after destroy, because there is no view to show
        // or hide.
        if(view == null) throw new Error("invalid view=" + view);
        this.selected = status;
        setVisibility(isViewVisible());
    }
    public void setVisibility(boolean visible)
    {
        if(view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    protected boolean isViewVisible() { return selected; }	// selected == visible, at least in this implementation


    /**
     * After this call the item cannot be rebuilt, because createView needs ct, which is now null.
     */
    public void destroy()
    {
      if(parentView != null) {
          parentView.removeView(view); // detach the view from its container
          parentView = null;
      }
        ct = null;
        frag = null;
        view = null;
        activity = null;
    }
    // END ThumbItem impl //

    // default content, meant to be overridden
    public View createView()
    {
        EditText v = new EditText(ct);
        v.setText("Sample content\nfor " + name);
        return v;
    }


} //class BaseTabItem
