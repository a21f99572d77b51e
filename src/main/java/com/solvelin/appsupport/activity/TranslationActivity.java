/*
 * Lets the user edit the app's translatable strings for the configured language, with search,
 * save, undo, import from the server or a local JSON file, and export to both. initListView builds
 * allTranslationItems from the string list and marks items that already have a saved setting;
 * updateSearchResults filters them into displayedTranslationItems, which backs the adapter. Saving
 * runs in this order: saveChanges, then validateExportLanguage, then exportChanges, which writes
 * the settings, then exportToFile, then exportToServer, and finally applyChangesToActivity, which
 * either finishes or restarts. Static helpers move translations saved under the default language
 * code to a language the user chooses.
 */
package com.solvelin.appsupport.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.state.TranslationActivityState;
import com.solvelin.appsupport.adapter.Languages;
import com.solvelin.appsupport.adapter.TranslationAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.adapter.worker.TranslationImportFromServerTask;
import com.solvelin.appsupport.adapter.worker.TranslationSaveChangesToServerTask;
import com.solvelin.appsupport.dialogs.DialogChooseLocale;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogConfirmWithCheckbox;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BaseResources;
import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.appsupport.runnables.Runnable2;
import com.google.gson.Gson;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

public class TranslationActivity extends BaseActivity<BaseApplication, BaseDrawerFragment<?>, TranslationActivityState> {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_translation;
    }

    @Override
    public String getActionbarTitle() {
        return "Edit Translation";
    }

    @Override
    public Class<?> getPreferenceClass() {
        return null;
    }

    @Override
    protected boolean hasDrawer() {
        return false;
    }

	/**
	 * Holds the items flagged modified for one language code; exportChanges fills it and
	 * exportToServer hands it to TranslationSaveChangesToServerTask.
	 */
	public static class Changes {
		public String langCode;
		public ArrayList<TranslationItem> items = new ArrayList<>();

		public Changes(String langCode) {
			this.langCode = langCode;
		}
	}

	/**
	 * Rebuilt by every initListView call; saving, exporting, importing and change detection all
	 * read this full list, never the filtered one.
	 */
	ArrayList<TranslationItem> allTranslationItems; // english items
    /**
     * This same list instance is given to the adapter, so updateSearchResults must clear and
     * refill it rather than assign a new list.
     */
    ArrayList<TranslationItem> displayedTranslationItems; // english items
    TranslationAdapter translationAdapter;
    /**
     * Read from app.settLanguage in initListView; used for the settings keys read on load, the
     * local file name and the server import, and as the save target unless it is the default
     * language.
     */
    String configLangCode;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the list re-reads all items, so the initial-import prompt in initListView can
        // appear again when this language has no saved translation.
        initListView();
    }

    /**
     * Lowercased search text, or null; null or empty shows every item.
     */
    String query;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add("Search");
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(DH.getDrawableTintedMenuAction(this, R.drawable.ic_check_black_24dp));
        WH.initSearchView(this, state, mi,
                new WH.OnSearchListener() {
                    @Override
                    public void onSearch(String query, Boolean submit) {
                        // The query is lowercased once here, so updateSearchResults passes the
                        // lowercased form to item.contains.
                        TranslationActivity.this.query = (query != null) ?
                                query.toLowerCase() : null;
                        updateSearchResults();
                    }
                });
        menu.add("Save").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // False takes the restart path, so the activity stays open after a successful
                // save.
                saveChangesAndApplyToActivity(false);
                return false;
            }
        });
        menu.add("Undo").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The prompt appears only when isAtLeastOneChange finds an edit; confirming goes
                // through the restart path of applyChangesToActivity instead of resetting items in
                // place.
                if (isAtLeastOneChange()) {
                    DialogConfirm.show(TranslationActivity.this, "Undo unsaved changes", "Loose all unsaved changes?", new Runnable() {
                        @Override
                        public void run() {
                            applyChangesToActivity(false);
                        }
                    });
                } else {
                    toast("You have made no changes to your translations");
                }
                return false;
            }
        });
        SubMenu sub = menu.addSubMenu("Import your translations...");
        sub.add("...sent to developers").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Imports entries for the configured language, unlike the first-run dialog, which
                // can ask for "en" instead.
                importFromServer(configLangCode);
                return false;
            }
        });
        sub.add("...saved to local file").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                importFromFile();
                return false;
            }
        });
        menu.add("View sent device information").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Shows the configured language, device name, Android release and SDK level, and
                // Android id.
                DialogInfo.display(TranslationActivity.this, "View sent device information",
                        "language: " + configLangCode +
                                "\ndevice: " + D._getDeviceName() +
                                "\nandroid: " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT +
                                "\nid: " + AH.getAndroidId(TranslationActivity.this) +
                                "\n\nNote: your public IP is always known by the servers or websites you access and can be used to filter spam.",
                        "Close", null);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing before initListView has created the list and adapter. For example, the query
     * "save" keeps only items whose contains("save") is true, while a null or empty query keeps
     * all of them; the adapter is then notified.
     */
    private void updateSearchResults() {
        if (allTranslationItems == null || translationAdapter == null)
            return;
        displayedTranslationItems.clear();
        for (TranslationItem item : allTranslationItems) {
            if (query != null && query.length() != 0 && !item.contains(query))
                continue;
            displayedTranslationItems.add(item);
        }
        translationAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initContentLayout() {
        super.initContentLayout();
        // The button saves and closes when there are edits; otherwise it just finishes, and
        // nothing is written.
        final FloatingActionButton b = (FloatingActionButton) findViewById(R.id.doneFloatingActionButton);
        b.setImageDrawable(getDrawableTintedMenuAction(R.drawable.ic_check_black_24dp));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAtLeastOneChange())
                    saveChangesAndApplyToActivity(true);
                else
                    finish();
            }
        });
        initListView();
    }

    /**
     * Runs from initContentLayout and again on every configuration change, so every field it sets
     * is rebuilt each time.
     */
    void initListView() {
        ViewGroup container = getContainerView();
        configLangCode = app.settLanguage;
        allTranslationItems = LG.getEnglishTranslatableStrings(this);
        displayedTranslationItems = new ArrayList<>();

        int alreadyUserTranslatedStrings = 0; // handle the user already translated strings
        for (int i = 0; i < allTranslationItems.size(); i++) {
            TranslationItem item = allTranslationItems.get(i);
            int resourceId = item.resourceId;
            // Each item gets the string resolved by its resource id plus the app's translated
            // string from BaseResources.
            item.setSavedString(getString(resourceId));
            item.appForeignString = BaseResources.getAppTranslatedString(this, resourceId);
            // Any value stored under the key built from configLangCode and the resource entry name
            // counts as translated, including an empty one; a missing key gives null, which counts
            // as untranslated.
            String existingUserTranslation = AH.getSettings(this).getString(
                    LG.getTranslationPreferenceKeyFromResourceName(configLangCode, getResources().getResourceEntryName(resourceId)), null);
            if (existingUserTranslation == null) {
                item.setTranslated(false);
            } else {
                item.setTranslated(true);
                alreadyUserTranslatedStrings++;
            }
        }
        ListView list = (ListView) container.findViewById(R.id.language_strings);
        // The adapter's list is still empty at this point; updateSearchResults at the end of this
        // method fills it.
        translationAdapter = new TranslationAdapter(this, R.layout.translation_schema, displayedTranslationItems);
        list.setAdapter(translationAdapter);
        list.setItemsCanFocus(true); // editext in list items

        TextView toLangName = (TextView) container.findViewById(R.id.to_language_column_name);
        toLangName.setText("ENGLISH");

        TextView fromLangName = (TextView) container.findViewById(R.id.from_language_column_name);
        Languages languages = new Languages(app);
        fromLangName.setText(languages.getLanguageTitle(configLangCode).toUpperCase());

        // The import prompt appears only when no string has a saved translation for this language.
        // It offers the local file if one exists, and otherwise the server.
        if (alreadyUserTranslatedStrings == 0) { // initial import
            if (getLocalImportFile().exists()) { // local file import
                DialogConfirm.show(this, "Import from local file",
                        "It seems you have a local back-up. Do you want to import your previous translations?", "Yes", "No",
                        new Runnable1<Boolean>() {
                            @Override
                            public void run(Boolean confirm) {
                                if (confirm)
                                    importFromFile();
                            }
                        });
            } else { // server import
                DialogConfirmWithCheckbox.show(this, "Import from developers",
                        "Have you translated this language before?\n\nClick Yes to import your previous translations sent to developers.",
                        "for existing users of the previous dialog editor version: check to import your English to English translation that you used to translate an unsupported language",
                        "Yes", "No",
                        new Runnable2<Boolean, Boolean>() {
                            @Override
                            public void run(Boolean confirm, Boolean includeEnglish) {
                                if (confirm)
                                    importFromServer(includeEnglish ? "en" : configLangCode);
                            }
                        });
            }
        }
        updateSearchResults();
    }

    @Override
    public void onBackPressed() {
        // With edits pending, "Yes" saves and closes and "No" leaves without saving; with no
        // edits, the activity leaves at once.
        if (isAtLeastOneChange())
            DialogConfirm.show(this, "Changes unsaved", "Want to save changes?", "Yes", "No", new Runnable1<Boolean>() {
                @Override
                public void run(Boolean result) {
                    if (result)
                        saveChangesAndApplyToActivity(true);
                    else
                        TranslationActivity.super.onBackPressed();
                }
            });
        else
            super.onBackPressed();
    }

    /**
     * applyChangesToActivity runs only when saveChanges reports success. A cancelled language
     * choice reports false and leaves the screen unchanged.
     */
    private void saveChangesAndApplyToActivity(final boolean closeInsteadOfRestart) {
        saveChanges(new Runnable1<Boolean>() {
            @Override
            public void run(final Boolean success) {
                if (success)
                    applyChangesToActivity(closeInsteadOfRestart);
            }
        });
    }

    private void importFromServer(String langCode) {
        // Overriding onPostExecute makes importTranslations run once the task has finished; a null
        // result there shows the error toast.
        new TranslationImportFromServerTask(TranslationActivity.this) {
            @Override
            protected void onPostExecute(ImportData result) {
                importTranslations(result);
            }
        }.execute(langCode);
    }

    /**
     * For language "de", this is translation_<package name>_de.json inside the Translations folder
     * on external storage.
     */
    File getLocalImportFile() {
        return new File(getTranslationsDir(), getTranslationsFilename(this, configLangCode));
    }

    private void importFromFile() {
        // The file is checked and read only inside the runnable passed to
        // IS.requestStoragePermissionAndRun.
        IS.requestStoragePermissionAndRun(this, new Runnable() {
            @Override
            public void run() {
                File file = getLocalImportFile();
                if (file.exists()) {
                    try {
                        // A file that exists but fails to parse can yield null, which
                        // importTranslations reports as an error.
                        TranslationImportFromServerTask.ImportData importData = TranslationImportFromServerTask.getImportData(new FileInputStream(file));
                        importTranslations(importData);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        toast("Error " + e.getMessage() + " while importing from file " + file.getAbsolutePath());
                    }
                } else
                    toast("No translation file for language '" + configLangCode + "' found: " + file.getAbsolutePath());
            }
        });
    }

    /**
     * Throws Error for the default language. Writes items that are translated or modified and not
     * deleted, as JSON name/translation pairs. onFinishedRunnable gets true after a successful
     * write and false when building the data throws; a failed write only shows a toast and does
     * not call it.
     */
    private void exportToFile(final String exportLangCode, final Runnable1<Boolean> onFinishedRunnable) {
        if (exportLangCode.equals(LG.DEFAULT_LANGUAGE))
            throw new Error("Invalid exportLangCode=" + exportLangCode);
        final int finalCount;
        try {
            final TranslationImportFromServerTask.ImportData aImportData = new TranslationImportFromServerTask.ImportData();
            int count = 0;
            for (TranslationItem item : allTranslationItems) {
                if ((item.translated || item.modified) && !item.isDeleted()) {
                    TranslationImportFromServerTask.ImportTranslation t = new TranslationImportFromServerTask.ImportTranslation();
                    t.name = item.name;
                    t.translation = item.foreignString;
                    aImportData.translations.add(t);
                    count++;
                }
            }
            // A final copy is needed because the anonymous callbacks below capture it.
            finalCount = count;

            // The JSON is built before storage permission is requested, so the file holds the
            // items as they were at call time.
            final String fileContent = new Gson().toJson(aImportData);

            IS.requestStoragePermissionAndRun(this, new Runnable() {
                @Override
                public void run() {
                    File file = IS.generateFile(getTranslationsDir(), getTranslationsFilename(TranslationActivity.this, exportLangCode));
                    IS.exportToFileHavingPermission(file, fileContent, new Runnable1<String>() {
                        @Override
                        public void run(String param) {
                            toast(finalCount + " translations exported to " + param);
                            onFinishedRunnable.run(true);
                        }
                    }, new Runnable1<Throwable>() {
                        @Override
                        public void run(Throwable param) {
                            toast("Error exporting translations to file: " + param.getMessage());
                        }
                    });
                }
            });

        } catch (Throwable e) {
            toast("Error exporting translations to file. " + e.getMessage());
            onFinishedRunnable.run(false);
        }
    }

    /**
     * Names the file from the package name and language code; getLocalImportFile uses the same
     * scheme when importing.
     */
    private static String getTranslationsFilename(BaseActivity activity, String langCode) {
        return "translation_" + activity.getPackageName() + "_" + langCode + ".json";
    }

    /**
     * The path ends with a separator, so plain concatenation also works alongside new File(dir,
     * name).
     */
    public static String getTranslationsDir() {
        return Environment.getExternalStorageDirectory() + File.separator + "Translations" + File.separator;
    }

    /**
     * Matches entries to items by name and changes only those whose text differs. For example,
     * three entries with one unknown name, one identical text and one new text give "Translations
     * found: 3" and then "1 translations changed". A null importData shows only the error toast.
     */
    void importTranslations(TranslationImportFromServerTask.ImportData importData) {
        if (importData != null) {
            D.w("database RETRIEVE succeeded");
            toast("Translations found: " + importData.translations.size());
            int changedTranslations = 0;
            for (TranslationImportFromServerTask.ImportTranslation it : importData.translations) {
                int translationNameIndex = getTranslationNameIndex(it.name);
                if (translationNameIndex > -1) {
                    TranslationItem item = allTranslationItems.get(translationNameIndex);
                    if (!item.foreignString.equals(it.translation)) {
                        item.setForeignString(it.translation);
                        changedTranslations++;
                    } else {
                        D.w("same translation: ignored, for : " + it.name);
                    }
                } else {
                    D.w("WARNING: translation entry not found: " + it.name);
                }
            }
            // Refreshing only when something changed avoids redrawing for an import that matched
            // nothing new.
            if (changedTranslations > 0)
                translationAdapter.notifyDataSetChanged();
            toast(changedTranslations + " translations changed");
        } else {
            D.w("error on database RETRIEVE");
            toast("Error opening translation back-up");
        }
    }

    /**
     * Linear scan returning the index of the first item with this name, or -1 when none matches.
     */
    int getTranslationNameIndex(String name) {
        for (int i = 0; i < allTranslationItems.size(); i++) {
            TranslationItem item = allTranslationItems.get(i);
            if (item.name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True as soon as any item is flagged modified or its foreignString differs from
     * savedForeignString; false before initListView has created the list.
     */
    public boolean isAtLeastOneChange() {
        if (allTranslationItems != null) {
            for (int i = 0; i < allTranslationItems.size(); i++) {
                TranslationItem item = allTranslationItems.get(i);
                if (item.modified || !item.savedForeignString.equals(item.foreignString)) {
                    D.w("CHANGE FOUND: item.savedForeignString=" + item.savedForeignString + ", item.foreignString=" + item.foreignString);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True finishes the activity. False asks for permission to restart and reloads only if the
     * user confirms.
     */
    protected void applyChangesToActivity(final boolean closeInsteadOfRestart) {
        if (closeInsteadOfRestart) {
            finish();
        } else {
            requestRestartActivityPermission(new Runnable1<Boolean>() {
                @Override
                public void run(Boolean confirmed) {
                    if (confirmed)
                        reload();
                }
            });
        }
    }

    /**
     * The language can differ only when the configured one was the default and the user picked
     * another. In that case the app language is switched, and already-translated items are also
     * written under the new code. A null choice reports false.
     */
    public void saveChanges(final Runnable1<Boolean> onFinishedRunnable) {
        validateExportLanguage(configLangCode, new Runnable1<String>() {
            @Override
            public void run(String langCodeToExport) {
                if (langCodeToExport != null) {
                    if (!langCodeToExport.equals(configLangCode)) {
                        app.setLanguageAndUpdateContext(langCodeToExport);
                        exportChanges(langCodeToExport, true, onFinishedRunnable);
                    } else
                        exportChanges(langCodeToExport, false, onFinishedRunnable);
                } else {
                    onFinishedRunnable.run(false);
                }
            }
        });
    }

    /**
     * The check reads the field while the fallback passes the parameter on; saveChanges passes the
     * field, so both agree. Picking the default language shows a toast and returns false; picking
     * another language or none calls back with its code or null and returns true.
     */
    public void validateExportLanguage(String configLangCode, final Runnable1<String> onFinishedRunnable) {
        if (this.configLangCode.equals(LG.DEFAULT_LANGUAGE)) {
            DialogChooseLocale.show(this, "Choose translations language", "Note for existing users: English to English translations are no longer allowed",
                    new Function1<Boolean, LanguageItem>() {
                        @Override
                        public Boolean run(LanguageItem param) {
                            if (param != null) {
                                if (param.code.equals(LG.DEFAULT_LANGUAGE)) {
                                    toast("English to English translations are not valid and are no longer allowed");
                                    return false;
                                } else
                                    onFinishedRunnable.run(param.code);
                            } else
                                onFinishedRunnable.run(null);
                            return true;
                        }
                    });
        } else
            onFinishedRunnable.run(configLangCode);
    }

    /**
     * Throws Error for the default language. Each item is validated first. Modified items are
     * collected for the server, and they are written to settings along with translated items when
     * includeTranslatedStrings is set. An empty string removes the key; otherwise the text is
     * stored. Then the version is bumped, the file is written, and the server task starts.
     */
    public void exportChanges(final String langCode, boolean includeTranslatedStrings, final Runnable1<Boolean> onFinishedRunnable) {
        if (langCode.equals(LG.DEFAULT_LANGUAGE))
            throw new Error("Invalid exportLangCode=" + langCode);
        SharedPreferences.Editor edit = AH.getSettings(this).edit();

        Changes debugChanges = new Changes(langCode);
        for (int i = 0; i < allTranslationItems.size(); i++) {
            TranslationItem item = allTranslationItems.get(i);
            item.validateForeignString();
            if (item.modified)
                D.w("added to changes: item.name=" + item.name);
            if (item.modified)
                debugChanges.items.add(item);
            String key = LG.getTranslationPreferenceKey(langCode, item.name);
            // With includeTranslatedStrings false, an item that was translated earlier but not
            // edited now keeps its existing setting untouched.
            if (item.modified || (includeTranslatedStrings && item.translated)) {
                if (item.foreignString.equals(""))
                    edit.remove(key);
                else {
                    D.w("saving to pref: key=" + key + ", item.foreignString=" + item.foreignString);
                    edit.putString(key, item.foreignString);
                }
                // Committing inside the loop writes each key as it is handled rather than in one
                // batch.
                edit.commit();
            }
        }
        final Changes changes = debugChanges;
        updateTranslationVersion(this);
        exportToFile(langCode, new Runnable1<Boolean>() {
            @Override
            public void run(Boolean param) {
                // This callback ignores its Boolean, so a false from exportToFile still sends the
                // changes and reports success.
                exportToServer(changes);
                onFinishedRunnable.run(true);
            }
        });
    }

    void exportToServer(Changes changes) {
        // Throws Error for the default language, as the other export paths do; the send runs as an
        // asynchronous task.
        if (changes.langCode.equals(LG.DEFAULT_LANGUAGE))
            throw new Error("Invalid changes.langCode=" + changes.langCode);
        // set DB changes
        TranslationSaveChangesToServerTask aTaskSend = new TranslationSaveChangesToServerTask(this);
        aTaskSend.execute(changes);
    }

    // increments the user translation version and persists it in the settings
    static void updateTranslationVersion(BaseActivity activity) {
        // The in-memory counter and the stored setting are updated together so they stay in step.
        activity.currentUserTranslationVersion++;
        AH.setSetting(activity, "user_translation_version", activity.currentUserTranslationVersion);
    }

    /**
     * Acts only when the app has user translations under the default language code; otherwise it
     * calls back false. The user picks a target language, and the saved keys are moved to it. On
     * success, the version is bumped, the translated codes are refreshed, and the language is set
     * on the activity and on three application contexts. A null choice shows a toast and returns
     * false.
     */
    public static void fixTranslations(final BaseActivity activity, final Runnable1<Boolean> runnable) {
        if (activity.app.isUserTranslatedLanguageCode(LG.DEFAULT_LANGUAGE)) {
            DialogChooseLocale.show(activity, "Your translations language",
                    "Please choose your translations language.\nYour translations will be moved from English to the actual language.",
                    new Function1<Boolean, LanguageItem>() {
                        @Override
                        public Boolean run(LanguageItem languageItem) {
                            if (languageItem != null) {
                                String toLangCode = languageItem.code;
                                boolean translationsDone = changeSavedTranslationsLanguage(activity, LG.DEFAULT_LANGUAGE, toLangCode);
                                if (translationsDone) {
                                    updateTranslationVersion(activity);
                                    activity.app.updateTranslatedLanguageCodes();
                                    activity.app.setLanguageAndUpdateContext(toLangCode);
                                    BaseApplication.setContextLanguage(activity, toLangCode);
                                    BaseApplication.setContextLanguage(activity.app, toLangCode);
                                    BaseApplication.setContextLanguage(activity.app.getBaseContext(), toLangCode);
                                    BaseApplication.setContextLanguage(activity.app.getApplicationContext(), toLangCode);
                                }
                                runnable.run(translationsDone);
                            } else {
                                activity.toast("You must choose a language");
                                return false;
                            }
                            return true;
                        }
                    });
        } else
            runnable.run(false);
    }


    /**
     * Moves the saved user translations ("ut_" preference keys) from one language code to another.
     *
     * @return true if at least one saved translation was moved
     */
    private static boolean changeSavedTranslationsLanguage(BaseActivity activity, String fromLangCode, String toLangCode) {
        // Null codes, or two identical codes, throw Error.
        if (fromLangCode == null || toLangCode == null || fromLangCode.equals(toLangCode))
            throw new Error("invalid parameters: fromLangCode=" + fromLangCode);
        boolean regularExit = false;
        SharedPreferences prefs = AH.getSettings(activity);
        SharedPreferences.Editor edit = prefs.edit();
        // Edits are staged in the editor while the keys from getAll are read, and they are applied
        // by one commit at the end.
        Map<String, ?> all = prefs.getAll();
        for (String oldKey : all.keySet()) {
            if (oldKey.startsWith("ut_")) {
                // The limit of 3 keeps underscores in the resource name: "ut_en_menu_save" splits
                // into "ut", "en" and "menu_save".
                String[] tokens = oldKey.split("_", 3);
                String savedLangCode = tokens[1];
                if (savedLangCode.equals(fromLangCode)) {
                    String resourceName = tokens[2];
                    // substitute the key with the one modified for the new language code
                    String oldValue = prefs.getString(oldKey, null);
                    // The value is stored under the key LG.getTranslationPreferenceKey builds for
                    // the target code, and the old key is removed.
                    edit.putString(LG.getTranslationPreferenceKey(toLangCode, resourceName), oldValue);
                    edit.remove(oldKey);
                    regularExit = true;
                }
            }
        }
        // Commits only when at least one key was moved; otherwise the staged editor is dropped.
        if (regularExit)
            edit.commit();
        return regularExit;
    }
}
