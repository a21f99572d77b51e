/*
 * Runs the app's translation flow under Robolectric, from the settings screen through the terms,
 * the language chooser and TranslationActivity, then checks what the server stored, what the app's
 * strings and settings screen show, and what an import brings back. Each test opens screens with
 * the helpers below, which share the main looper: dialog and row idle it so that posted UI work
 * has run before views are read, and await mixes sleeping with idling. A new TranslationServer is
 * made before each test and stopped after it, so the tests don't share what it holds.
 */
package com.zalvotec.ImageViewer;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.stubs.TranslationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The translation screen: settings -> translation -> terms -> German; the user's edits go to the
 * translation server (its stand-in on loopback) and into the running app, and come back from the
 * server on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {

    private Application app;
    private TranslationServer server;

    @Before
    public void setUp() throws Exception {
        // Every activity built here uses this one Application, so app.getString after a save shows
        // the translations the app applied while running.
        app = RuntimeEnvironment.getApplication();
        SearchActivityTest.device(app);
        server = new TranslationServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms real sleep plus 100 ms of looper time, about 10 s of wall
        // time; idling by time also runs delayed posts, not only those already due.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is checked once more after the loop, so a timeout fails as an assertion.
        assertTrue(condition.call());
    }

    private static AlertDialog dialog(String title) {
        // Idle first so a dialog shown by a just-posted action exists; the latest dialog could
        // still be an older one, which the title check catches.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Settings -> translation -> accept the terms -> German in the language chooser. */
    private TranslationActivity openTranslationForGerman(ActivityController<PreferenceActivity> settings) throws Exception {
        PreferenceActivityTest.click(settings.get(), "translation");
        // The terms dialog comes first; its positive button accepts the terms and leads to the
        // language chooser.
        dialog("Translation Terms of Service").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog chooser = dialog(app.getString(R.string.t_translation_preference_title));
        Spinner languages = chooser.findViewById(com.solvelin.appsupport.R.id.languagesSpinner);
        // Selects the item whose code is de; if none matches, the selection stays as it was and
        // the later German checks fail.
        for (int i = 0; i < languages.getCount(); i++)
            if ("de".equals(((LanguageItem) languages.getItemAtPosition(i)).code))
                languages.setSelection(i);
        // Lets the spinner's selection take effect before the chooser is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The settings screen is paused and stopped as it would be once the new screen covers it;
        // the last test later restarts it to return to it.
        settings.pause().stop();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(TranslationActivity.class.getName(), next.getComponent().getClassName());
        // Built from the captured intent, so whatever the chooser put into it reaches the
        // translation screen.
        TranslationActivity activity = Robolectric.buildActivity(TranslationActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The translation field of the row whose English text is given, scrolled into view. */
    private static EditText row(ListView list, String english) {
        // The ListView only has child views for rows on screen, so after finding the adapter
        // position the row is scrolled into view and the children are matched by their English
        // text to get the EditText beside it.
        for (int i = 0; i < list.getCount(); i++)
            if (english.equals(((TranslationItem) list.getItemAtPosition(i)).englishString)) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                for (int c = 0; c < list.getChildCount(); c++) {
                    TextView from = list.getChildAt(c).findViewById(com.solvelin.appsupport.R.id.from_language);
                    if (english.equals(from.getText().toString()))
                        return list.getChildAt(c).findViewById(com.solvelin.appsupport.R.id.to_language);
                }
            }
        // Reached when no item has that English text, or when a matching row got no child view.
        throw new AssertionError(english + " not listed");
    }

    private static ListView list(TranslationActivity activity) {
        return activity.findViewById(com.solvelin.appsupport.R.id.language_strings);
    }

    /** Edits two strings (the second may be left empty) and presses done. */
    private void translateAndSave(String privacy, String report) throws Exception {
        ActivityController<PreferenceActivity> settings = Robolectric.buildActivity(PreferenceActivity.class).setup();
        TranslationActivity activity = openTranslationForGerman(settings);
        // Declines the import, so the list holds the app's own strings rather than the server's.
        dialog("Import from developers").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        row(list(activity), "Privacy policy").setText(privacy);
        row(list(activity), "Report a problem").setText(report);
        activity.findViewById(com.solvelin.appsupport.R.id.doneFloatingActionButton).performClick();
        // The server has info for this package and German only once the upload has arrived.
        await(() -> server.info(app.getPackageName(), "de") != null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptingTheTermsOpensTheScreenForGermanWithTheAppStrings() throws Exception {
        TranslationActivity activity = openTranslationForGerman(Robolectric.buildActivity(PreferenceActivity.class).setup());

        assertEquals("de", AH.getSettings(app).getString("sett_language", null));
        assertTrue(AH.getSettings(app).getBoolean("translation_terms_accepted", false));
        assertEquals("ENGLISH", ((TextView) activity.findViewById(com.solvelin.appsupport.R.id.to_language_column_name)).getText().toString());
        assertEquals("DEUTSCH", ((TextView) activity.findViewById(com.solvelin.appsupport.R.id.from_language_column_name)).getText().toString());
        ListView list = list(activity);
        // The list is filled with the app's strings, well over 50 of them.
        assertTrue(list.getCount() > 50);
        // Before any edit, the German field holds the English text.
        assertEquals("Privacy policy", row(list, "Privacy policy").getText().toString());
        // The import dialog is still open, as this test never answers it.
        assertTrue(dialog("Import from developers").isShowing());
    }

    @Test
    public void doneSendsTwoEditsToTheServerAndTheAppShowsThem() throws Exception {
        translateAndSave("Datenschutzerklärung", "Problem melden");

        Map<String, String> stored = server.translations(app.getPackageName(), "de");
        // The server keys are the resource names without the t_ prefix, so t_Privacy_policy is
        // stored as Privacy_policy.
        assertEquals("Datenschutzerklärung", stored.get("Privacy_policy"));
        assertEquals("Problem melden", stored.get("settings_report_title"));
        // Only the two edited strings are sent; unchanged ones such as Cancel are not.
        assertEquals(2, stored.size());
        assertTrue(server.info(app.getPackageName(), "de").contains("\"device\""));

        assertEquals("Datenschutzerklärung", app.getString(R.string.t_Privacy_policy));
        assertEquals("Problem melden", app.getString(R.string.t_settings_report_title));
        // A string that was not edited keeps its English text.
        assertEquals("Cancel", app.getString(R.string.t_Cancel));
        // the app's screens show them too
        PreferenceActivity shown = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        // A settings screen built after the save shows the translated title.
        assertEquals("Problem melden", PreferenceActivityTest.pref(shown, "report").getTitle().toString());
        assertEquals("Cancel", shown.getString(R.string.t_Cancel));
    }

    @Test
    public void aFreshInstallImportingGermanGetsTheTwoStringsBackFromTheServer() throws Exception {
        translateAndSave("Datenschutzerklärung", "Problem melden");
        // the app installed anew: no settings, no local back-up; the server keeps what it got
        AH.getSettings(app).edit().clear().commit();
        for (File f : new File(TranslationActivity.getTranslationsDir()).listFiles())
            assertTrue(f.delete());
        BaseApplication.setContextLanguage(app, "en");
        app.onCreate();

        TranslationActivity activity = openTranslationForGerman(Robolectric.buildActivity(PreferenceActivity.class).setup());
        // This time the import is accepted, so the server's strings are loaded into the list.
        dialog("Import from developers").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast counts the strings the import changed: the two the server holds.
        await(() -> "2 translations changed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Datenschutzerklärung", row(list(activity), "Privacy policy").getText().toString());
        assertEquals("Problem melden", row(list(activity), "Report a problem").getText().toString());
        // Cancel was never sent, so it stays English after the import.
        assertEquals("Cancel", row(list(activity), "Cancel").getText().toString());
    }

    @Test
    public void aStringLeftEmptyIsNotWrittenAsATranslation() throws Exception {
        translateAndSave("Datenschutzerklärung", "Problem melden");
        ActivityController<PreferenceActivity> settings = Robolectric.buildActivity(PreferenceActivity.class).setup();
        assertEquals("Problem melden", PreferenceActivityTest.pref(settings.get(), "report").getTitle().toString());
        // The terms were accepted earlier, so the settings click starts the translation screen
        // without a terms dialog or a language chooser.
        PreferenceActivityTest.click(settings.get(), "translation");
        settings.pause().stop();
        TranslationActivity activity = Robolectric.buildActivity(TranslationActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Emptying the field should drop that translation rather than save an empty string.
        row(list(activity), "Report a problem").setText("");
        activity.findViewById(com.solvelin.appsupport.R.id.doneFloatingActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Brings the stopped settings screen back, as when the user returns to it after done.
        settings.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // the settings screen the user comes back to shows the packaged text at once
        assertEquals("Report a problem", PreferenceActivityTest.pref(settings.get(), "report").getTitle().toString());

        // Saved translations are under keys made of ut_, the language, an underscore and the
        // resource name, as in ut_de_Privacy_policy.
        assertEquals("Datenschutzerklärung", AH.getSettings(app).getString("ut_de_Privacy_policy", null));
        // The emptied string's key is gone, not stored with an empty value, so the packaged
        // English text is used again.
        assertFalse(AH.getSettings(app).contains("ut_de_settings_report_title"));
        assertEquals("Report a problem", app.getString(R.string.t_settings_report_title));
        assertEquals("Datenschutzerklärung", app.getString(R.string.t_Privacy_policy));
    }
}
