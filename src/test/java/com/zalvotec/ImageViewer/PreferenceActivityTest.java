/*
 * Opens the settings activity under Robolectric and drives each preference through its row in the
 * list, as a tap would. It then checks the setting saved, the dialog shown or the intent started.
 * The package-private static helpers open, pref and click work on the fragment tagged "frag" and
 * its list. Theme and language changes must save the value and recreate the activity behind the
 * same controller. The language test then reruns Application.onCreate in English to check the
 * saved language is restored.
 */
package com.zalvotec.ImageViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: each entry driven as a click would, checked by what it shows, saves or
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
    }

    /**
     * Takes the activity through create, start and resume, then lets posted work run.
     */
    static PreferenceActivity open() throws Exception {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        SearchActivityTest.settle();
        return activity;
    }

    static Preference pref(Activity activity, String key) {
        // Returns null for a key that fragment doesn't hold.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentByTag("frag")).findPreference(key);
    }

    /** Taps the entry's row in the settings list, as the user does. */
    static void click(Activity activity, String key) {
        // Rows are matched by identity with the Preference object, and performItemClick goes
        // through the list's own item click listener, as a real tap does.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == pref(activity, key)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        throw new AssertionError(key + " not listed");
    }

    /** Taps the list entry, then the value's row in the list dialog it opens. */
    private static void choose(Activity activity, String key, String value) {
        click(activity, key);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The value's index among the ListPreference's entry values is its row in the list dialog;
        // -1 means it isn't offered, and the assertion message names the value.
        int position = ((ListPreference) pref(activity, key)).findIndexOfValue(value);
        assertTrue(value, position >= 0);
        rows.performItemClick(null, position, position);
    }

    private static int colorPrimary(Activity activity) {
        TypedValue tv = new TypedValue();
        // Resolving with true follows references, so tv.data holds the colour the current theme
        // gives colorPrimary.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true));
        return tv.data;
    }

    /**
     * Depth-first search returning the first TextView whose text equals the string, or null.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void moreOnTheStartOpensTheSettings() throws Exception {
        Activity start = SearchActivityTest.launch(app);
        start.findViewById(R.id.activity_main_rfab).performClick();
        SearchActivityTest.settle();
        // Tapping "More" in the speed dial must start the settings activity, which is then built
        // from that very intent.
        findText(start.getWindow().getDecorView(), "More").performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), next.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(PreferenceActivity.class, next).setup().get();
        assertTrue(pref(settings, "sett_theme") != null && pref(settings, "report") != null);
    }

    @Test
    public void anotherThemeIsSavedAndReloadsTheApp() throws Exception {
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity activity = controller.get();
        int before = colorPrimary(activity);
        final List<Object> changes = new ArrayList<>();
        final Preference theme = pref(activity, "sett_theme");
        // The saving listener is kept and wrapped so each new value is logged before it is saved,
        // and its boolean result is passed through.
        final Preference.OnPreferenceChangeListener saving = theme.getOnPreferenceChangeListener();
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                changes.add(newValue);
                return saving.onPreferenceChange(preference, newValue);
            }
        });
        choose(activity, "sett_theme", "Material.Red");
        SearchActivityTest.settle();

        assertEquals(Collections.singletonList("Material.Red"), changes); // the old value is not applied first

        assertEquals("Material.Red", AH.getSettings(app).getString("sett_theme", null));
        // A different instance from controller.get() shows the activity was recreated.
        Activity reloaded = controller.get();
        assertNotSame(activity, reloaded);
        assertEquals(AH.getThemeResId(app, "Material.Red"), reloaded.getThemeResId());
        // The reloaded colour must differ from the starting one, and a gallery launched afterwards
        // gets the same colour from the saved theme.
        assertEquals(0xFFF44336, colorPrimary(reloaded));
        assertTrue(before != colorPrimary(reloaded));
        Activity gallery = SearchActivityTest.launch(app);
        assertEquals(0xFFF44336, colorPrimary(gallery));
    }

    @Test
    public void germanIsSavedAppliedAndKeptForTheNextActivity() throws Exception {
        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity activity = controller.get();
        choose(activity, "sett_language", "de");
        SearchActivityTest.settle();

        assertEquals("de", AH.getSettings(app).getString("sett_language", null));
        assertNotSame(activity, controller.get());
        // The recreated activity, the default Locale and the application context must all report
        // German.
        assertEquals("de", BaseApplication.getCurrentLanguage(controller.get()));
        assertEquals("de", Locale.getDefault().getLanguage());
        assertEquals("de", BaseApplication.getCurrentLanguage(app));

        // a restart: a new process starts in English and the application reads its settings
        BaseApplication.setContextLanguage(app, "en");
        ((BaseApplication<?>) app).settLanguage = null;
        // settLanguage is nulled so onCreate cannot reuse the in-memory value and has to read "de"
        // from the settings.
        app.onCreate();
        PreferenceActivity next = open();
        assertEquals("de", BaseApplication.getCurrentLanguage(next));
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void storePagesPrivacyPolicyAndAddLanguageOpen() throws Exception {
        PreferenceActivity activity = open();
        click(activity, "app_store_page");
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the prefix is checked, so the store link may carry more query parameters after this
        // package's id.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=" + app.getPackageName()));
        click(activity, "more_apps");
        // more_apps must open the store's developer page.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://developer?id="));

        click(activity, "privacy_policy");
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(policy.isShowing());
        assertEquals(activity.getString(R.string.t_Privacy_policy), shadowOf(policy).getTitle().toString());
        // Dismissed so the next check proves add_language opened a different dialog that is
        // showing.
        policy.dismiss();

        click(activity, "add_language");
        assertNotSame(policy, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void reportNeedsADescriptionThenSendsItByEmail() throws Exception {
        PreferenceActivity activity = open();
        click(activity, "report");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText description = dialog.findViewById(com.solvelin.appsupport.R.id.description);

        // The description "too short" must be rejected: the dialog stays open and a toast asks for
        // more detail.
        description.setText("too short");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("Please describe your issue in more detail", ShadowToast.getTextOfLatestToast());

        description.setText("The gallery stays empty after rotating.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // An accepted report leaves as a chooser wrapping ACTION_SEND, with text that ends in the
        // description and includes the device model line.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("The gallery stays empty after rotating."));
        assertTrue(text, text.contains("Model: "));
    }

    @Test
    public void versionAndCreditsShowTheirDialogs() throws Exception {
        PreferenceActivity activity = open();
        click(activity, "version");
        AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(version.isShowing());
        // The message only needs to contain the t_version string.
        assertTrue(shadowOf(version).getMessage().toString().contains(activity.getString(R.string.t_version)));
        version.dismiss();

        click(activity, "credits");
        AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(version, credits);
        assertTrue(credits.isShowing());
        assertEquals(activity.getString(R.string.t_Credits), shadowOf(credits).getTitle().toString());
    }

    @Test
    public void clearDataAsksFirstAndCancelKeepsTheSettings() throws Exception {
        // A saved theme serves as a marker: after cancelling, it must be unchanged and the
        // activity not finishing.
        AH.saveSetting(app, "sett_theme", "Material.Teal");
        PreferenceActivity activity = open();
        click(activity, "sett_clear_data");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.t_Clear_data), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SearchActivityTest.settle();

        assertFalse(confirm.isShowing());
        assertEquals("Material.Teal", AH.getSettings(app).getString("sett_theme", null));
        assertFalse(activity.isFinishing());
    }
}
