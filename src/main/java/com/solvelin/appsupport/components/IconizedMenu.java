/*
 * Shows a popup menu anchored to a view and forces its items to show their icons. A MenuBuilder
 * holds the items and a MenuPopupHelper displays them. Callers fill the menu through inflate or
 * getMenu before calling show. This object is the callback for both the builder and the popup:
 * item selections go to the item-click listener, and menu closes go to the dismiss listener. A
 * submenu that has visible items opens in its own popup, anchored to the same view.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.view.menu.MenuPresenter;
import android.support.v7.view.menu.SubMenuBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/** Supports Menu with icons, usage: IconizedMenu menu = new IconizedMenu(this, btn); menu.inflate(R.menu.contextual_custom); menu.show(); */
public class IconizedMenu implements MenuBuilder.Callback, MenuPresenter.Callback
{

    private View mAnchor;
    private MenuBuilder mMenu;
    private MenuPopupHelper mPopup;
    private Context mContext;
    private MenuItem.OnMenuItemClickListener mMenuItemClickListener;
    private OnDismissListener mDismissListener;


    public IconizedMenu(Context context, View anchor)
    {
        super();
        mContext = context;
        mMenu = new MenuBuilder(context);
        // Registering as the builder's callback sends item selections to onMenuItemSelected.
        mMenu.setCallback(this);

        mAnchor = anchor;
        mPopup = new MenuPopupHelper(mContext, mMenu, anchor);
        // Registering as the presenter callback sends menu closes and submenu openings to
        // onCloseMenu and onOpenSubMenu.
        mPopup.setPresenterCallback(this);
        mPopup.setForceShowIcon(true);
    }

    // getMenu() & inflate() same usage like in Activity onCreateOptionsMenu, this is a shorthand for getMenuInflater().inflate(R.menu.XXX, mMenu);
    public Menu getMenu()
    {
        return mMenu;
    }

    public MenuInflater getMenuInflater()
    {
        // A new inflater is built on each call; inflate uses it once to add items to the same
        // menu, so inflating twice adds both resources' items.
        return new SupportMenuInflater(mContext);
    }

    public void inflate(int menuRes)
    {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    public void show()
    {
        mPopup.show();
    }

    public void dismiss()
    {
        mPopup.dismiss();
    }

    public void setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener)
    {
        mMenuItemClickListener = menuItemClickListener;
    }

    public void setOnDismissListener(OnDismissListener dismissListener)
    {
        mDismissListener = dismissListener;
    }


    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item)
    {
        // The listener's return value tells the menu whether the click was handled; with no
        // listener, false is returned.
        if (mMenuItemClickListener != null)
        {
            return mMenuItemClickListener.onMenuItemClick(item);
        }
        return false;
    }


    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing)
    {
        // The listener is called on every close reported by the popup, whatever allMenusAreClosing
        // says.
        if (mDismissListener != null)
        {
            mDismissListener.onDismiss(this);
        }
    }


    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu)
    {
        // A null submenu returns false, which reports it as not handled. A submenu with no visible
        // items returns true but shows nothing.
        if (subMenu == null)
        {
            return false;
        }

        if (!subMenu.hasVisibleItems())
        {
            return true;
        }

        // The submenu popup is local: it is neither stored nor given this object as its presenter
        // callback, and dismiss() does not reach it.
        MenuPopupHelper subPopup = new MenuPopupHelper(mContext, subMenu, mAnchor);
        subPopup.show();
        return true;
    }


    public void onCloseSubMenu(SubMenuBuilder menu)
    {
        // do nothing
    }


    @Override
    public void onMenuModeChange(MenuBuilder menu)
    {
        // do nothing
    }


    public interface OnDismissListener
    {
        public void onDismiss(IconizedMenu menu);
    }

}
