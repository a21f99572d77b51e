/*
 * A base support-library fragment that builds its view from a layout, registers that view for text
 * drops, and keeps its own copies of the host activity, the application and the activity's
 * toolbar. The lifecycle fills these in order: onAttach stores the activity and application,
 * onCreateView copies the toolbar and builds the layout through createView, and onActivityCreated
 * registers the drop listener. onDetach clears the activity, so code that runs later should check
 * isFinishing() or call getAttachedActivity(). Subclasses call onInitFinished() once their content
 * is ready, and onDestroyView resets the initialised flag.
 */
package com.solvelin.appsupport.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.multiwindow.MultiWindow;
import com.zalvotec.debug.D;

@Deprecated
public class BaseContentFragment<APP extends BaseApplication, ACT extends ContentBaseActivity<?, ?, ?, ?>>
        extends Fragment implements BaseFragmentInterface {

    public APP app;
    public ACT activity;
    @Deprecated
    public Context ct;
    /**
     * Set in onDestroy and never cleared, so isFinishing() stays true from then on.
     */
    public boolean exiting = false; // if this fragment is being destroyed
    // menu:
    public Menu menu;
    public Toolbar menuToolbar;
    public ActionModeCompat actionModeCompat;

    protected boolean initialised = false;
    protected boolean initialisedFirstTime = false;
    protected LinearLayout adHolder;
    protected boolean tabsHaveIcons = true;
    protected ViewGroup fragRootLayout;

    @Override
    public void onAttach(Activity a) { // deprecated
        super.onAttach(a);
        // The casts are unchecked; a host of the wrong type only fails later, when a field is used
        // as ACT or APP.
        activity = (ACT) a;
        app = (APP) a.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // for fragments
    }

    /**
     * 1st
     * Before onViewCreated
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs onAttach to have run, since activity is read here without a null check.
        menuToolbar = activity.menuToolbar;
        ct = activity;
        actionModeCompat = new ActionModeCompat(activity);

        // Subclasses may override createView, but it must still set fragRootLayout, or the check
        // below throws.
        createView(inflater, container);

        if (fragRootLayout == null)
            throw new Error("fragRootLayout was not set");

        // allows onCreateOptionsMenu to be called on the Toolbar menu:
        if (menuToolbar != null)
            onCreateOptionsMenu(menuToolbar.getMenu(), activity.getMenuInflater());

        return fragRootLayout;
    }

    /**
     * 2nd
     * After onCreateView call: registers the root layout for text drops
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (fragRootLayout == null)
            throw new Error("fragRootLayout was not set");

        super.onActivityCreated(savedInstanceState);

        // The listener forwards each dropped string to onDropDraggedText, which subclasses
        // override to handle it.
        MultiWindow.registerForDrop(fragRootLayout, new MultiWindow.OnDropTextListener() {
            @Override
            public void onDropText(String text) {
                onDropDraggedText(text);
            }
        });
    }

    /**
     * Marks the fragment as initialised and calls onInitFinishedFirstTime() the first time.
     */
    protected void onInitFinished() {
        initialised = true;
        if (!initialisedFirstTime) {
            onInitFinishedFirstTime();
        }
    }

    /**
     * Called the first time initialisation finishes.
     * initialisedFirstTime=true;
     */
    protected void onInitFinishedFirstTime() {
        initialisedFirstTime = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAd();
    }

    protected void createView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without attaching it, so container only supplies layout
        // parameters.
        fragRootLayout = (ViewGroup) inflater.inflate(getFragmentLayoutId(), container, false);
        if (fragRootLayout == null)
            throw new Error();

        // The ad holder is optional and starts hidden; updateAd() in onResume refreshes the banner
        // through the activity's adManager.
        adHolder = (LinearLayout) fragRootLayout.findViewById(R.id.adHolder);
        if (adHolder != null)
            adHolder.setVisibility(View.GONE);
    }

    public int getFragmentLayoutId() {
        return R.layout.fragment_basic_tab;
    }

    @Override
    public boolean isInitialised() {
        return initialised;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu == null)
            throw new Error("invalid menu=" + menu);

        super.onCreateOptionsMenu(menu, inflater);
        // The menu is kept so that inflateMenu() can fill it.
        this.menu = menu;

        if (activity.hasToolbar())
            inflateMenu();
    }

    /**
     * Inflates the main menu and opens the settings on the settings item
     */
    protected void inflateMenu() {
        // Returns without inflating once onDetach has cleared the activity.
        if (activity == null)
            return;

        activity.getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem m = menu.findItem(R.id.actionSettings);
        if (m != null)
            m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    activity.openSettings();
                    // Returning false leaves the click unmarked as consumed after the settings
                    // open.
                    return false;
                }
            });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        exiting = true;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        initialised = false;
        super.onDestroyView();
    }

    @Override
    public void onDetach() { // deprecated
        activity = null;
        actionModeCompat = null;
        super.onDetach();
    }

    public boolean isFinishing() {
        // True once the fragment is detached, the activity is finishing, or onDestroy has run.
        return activity == null || activity.isFinishing() || exiting;
    }

    @Override
    public void onDrawerItemSelected(int itemId) {
    }

    protected void updateAd() {
        // Reads activity without a null check, so it is only reached while the fragment is
        // attached, as in onResume.
        if (activity.adManager != null)
            activity.adManager.updateBannerAdWithIAPCheck();
    }

    /**
     * Setup drag & drop, overriding onDropDraggedText(text)
     */
    protected void registerForDrag(View dragSrcView) {
        // View dragging needs API level 11 or later; older devices only get a warning in the log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dragSrcView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                @SuppressLint("NewApi")
                // Creating the ClipData
                public boolean onLongClick(View v) {
                    final String[] MIMETYPES = {ClipDescription.MIMETYPE_TEXT_PLAIN, ClipDescription.MIMETYPE_TEXT_URILIST};
                    // The clip is labelled with the activity's class name, declares plain text and
                    // URI-list MIME types, and holds one text item and one URI item.
                    ClipData dragData = new ClipData(
                            activity.getLocalClassName(),
                            MIMETYPES,
                            new ClipData.Item("Drag & Drop"));
                    ClipData.Item item = new ClipData.Item(Uri.parse("http://www.samsung.net/"));
                    dragData.addItem(item);

                    // Starts the drag
                    return v.startDrag(dragData, new View.DragShadowBuilder(), null, 0); //Start the drag
                }
            });
        } else
            D.w("registerForDrag not suported");
    }

    protected void onDropDraggedText(String text) {
        D.msg("Dropped: " + text);
    }

    public void handleProcessError(Throwable e) {
        if (activity == null)
            return;
        e.printStackTrace();
        String msg = e.getMessage();
        // Falls back to the exception's class name, so a NullPointerException with no message is
        // shown as "Error: NullPointerException".
        if (msg == null || msg.length() == 0 || msg.equals("null"))
            msg = e.getClass().getSimpleName();
        AH.msg(activity, "Error: " + msg);
    }

    @NonNull
    public ACT getAttachedActivity() {
        // The field is read once into a local, so the null check and the returned value see the
        // same reference.
        ACT act = activity;
        if (act == null)
            throw new ActivityDetachedRuntimeException();
        return act;
    }

    public static class ActivityDetachedRuntimeException extends RuntimeException {
    }
}
