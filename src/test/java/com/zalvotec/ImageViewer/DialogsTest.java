/*
 * Drives the library's dialog helpers on a freshly launched activity under Robolectric and checks
 * what each one hands to its callback. Each test shows one dialog and fetches it through shown().
 * It then taps a list row, spinner or button as a user would and calls SearchActivityTest.settle()
 * so queued main-looper work runs before anything is checked. Callback results go into local
 * lists, so one assertion proves both the value and that the callback fired exactly once.
 */
package com.zalvotec.ImageViewer;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.webkit.WebView;
import android.widget.ListView;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogAppUpdate;
import com.solvelin.appsupport.dialogs.DialogChoose;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogWebview;
import com.solvelin.appsupport.helper.AH;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's dialogs over the app's screen: each reports what the user chose in it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {

    private Application app;
    /**
     * Typed as BaseActivity because the dialog helpers take it and the update test reads its app
     * field.
     */
    private BaseActivity<?, ?, ?> activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
        activity = (BaseActivity<?, ?, ?>) SearchActivityTest.launch(app);
    }

    /**
     * Settles first so a dialog that show() posted is actually on screen. The cast requires an
     * AppCompat AlertDialog, so the framework dialog in the last test is fetched directly instead.
     */
    private static AlertDialog shown() throws Exception {
        SearchActivityTest.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void chooseReportsTheItemTapped() throws Exception {
        final List<String> chosen = new ArrayList<>();
        DialogChoose.show(activity, "Sort by", new ArrayList<>(Arrays.asList("Name", "Date", "Size")), "Name",
                item -> { chosen.add(item); return true; });
        AlertDialog dialog = shown();
        ListView list = dialog.findViewById(R.id.listView);
        // Position 2 of the three items is "Size". After the positive button, the callback must
        // have received only that item and the dialog must be closed.
        shadowOf(list).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Arrays.asList("Size"), chosen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void privacyPolicyOpensThePageAndReportsItsClose() throws Exception {
        final List<Boolean> finished = new ArrayList<>();
        DialogWebview.showPrivacyPolicy(activity, finished::add);
        AlertDialog dialog = shown();
        // The WebView is taken as the first child of the AppCompat custom-view container, so
        // wrapping the page in another layout would break this lookup.
        WebView page = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the prefix up to the text colour is compared; it must carry this app's package name
        // and the dialog browser mode.
        assertTrue(url, url.startsWith("http://legal-pages.example/android/legal/privacy_policy.php?app_package=" + app.getPackageName() + "&browser=dialog&text_color="));

        // Closing with the negative button must report true once, after settle has run any posted
        // callback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SearchActivityTest.settle();
        assertEquals(Arrays.asList(true), finished);
    }

    @Test
    public void appUpdateKeepsTheReminderDelayAndReportsTheAnswer() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        DialogAppUpdate.show(activity, answers::add);
        AlertDialog dialog = shown();
        AppCompatSpinner spinner = dialog.findViewById(R.id.spinner);
        // Selecting spinner position 2 must store a delay of 7 days, both on the app object and in
        // the settings under updateRemindDelayDays; settle lets the selection listener run first.
        spinner.setSelection(2);
        SearchActivityTest.settle();
        assertEquals(7, activity.app.updateRemindDelayDays);
        assertEquals(7, AH.getSettings(app).getInt("updateRemindDelayDays", 0));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void confirmThatCantBeCancelledWaitsForAButton() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        DialogConfirm.show(activity, "2 opened projects", "Unsaved changes are lost.", "Restore", "Close", false, answers::add);
        SearchActivityTest.settle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Back must neither close this non-cancellable dialog nor call the callback; only a button
        // then reports.
        dialog.onBackPressed();
        SearchActivityTest.settle();
        assertTrue(dialog.isShowing());
        assertEquals(0, answers.size());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SearchActivityTest.settle();
        assertEquals(Arrays.asList(true), answers);
        assertFalse(dialog.isShowing());
    }
}
