/*
 * Shows a dialog with a language spinner and a region spinner that depends on it, both built from
 * the application's available locale languages, and reports the choice through onConfirmFunc.
 * Picking a language refills the shared countries list in place. Picking any region after 'All
 * regions' asks for confirmation and reverts on No. Ok resolves the selection to either the region
 * item or the language item and rejects the placeholder and the default language. The dialog
 * closes only when the callback returns null or true. Cancel and back call the callback with null.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.adapter.LocalesAdapter;
import com.solvelin.appsupport.adapter.item.LanguageItem;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.LG;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class DialogChooseLocale {

    public static void show(final BaseActivity activity, CharSequence dialogTitle, final Function1<Boolean, LanguageItem> onConfirmFunc) {
        show(activity, dialogTitle, null, onConfirmFunc);
    }

    public static void show(final BaseActivity activity, CharSequence dialogTitle, String description, final Function1<Boolean, LanguageItem> onConfirmFunc) {
        // A null callback fails at once with an Error, since Ok, Cancel and back all call it.
        if (onConfirmFunc == null)
            throw new Error("onConfirmFunc=" + onConfirmFunc);

        final AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);

        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.dialog_locale, null);

        builder.setTitle(dialogTitle);

        // The optional description is appended as a padded TextView after the layout's existing
        // children.
        if (description != null) {
            TextView tv = new TextView(activity);
            tv.setText(description);
            int p = AH.px(12);
            tv.setPadding(p, p, p, p);
            view.addView(tv);
        }

        final Spinner languagesSpinner = (Spinner) view.findViewById(R.id.languagesSpinner);
        final Spinner countriesSpinner = (Spinner) view.findViewById(R.id.countriesSpinner);

        final ArrayList<LanguageItem> languageItems = new ArrayList<>(), countriesItems = new ArrayList<>();
        final LocalesAdapter languagesAdapter = new LocalesAdapter(activity, languageItems),
                countriesAdapter = new LocalesAdapter(activity, countriesItems);
        final HashMap<String, BaseApplication.LocaleLanguage> availableLocaleLanguages = activity.app.availableLocaleLanguages;

        // This placeholder has a null code and priority -100, so it sorts to position 0 and is the
        // starting selection. Ok refuses it.
        languageItems.add(new LanguageItem(null, "Select language", "Tap here to select", false, -100));
        for (BaseApplication.LocaleLanguage localeLanguage : availableLocaleLanguages.values())
            languageItems.add(new LanguageItem(localeLanguage.generalLocale));
        sort(languageItems);
        languagesSpinner.setAdapter(languagesAdapter);
        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LanguageItem languageItem = languageItems.get(position);
                // When the placeholder is chosen, the region spinner is hidden and its list is
                // left untouched.
                if (languageItem.code == null) {
                    countriesSpinner.setVisibility(View.GONE);
                } else {
                    // countriesItems backs countriesAdapter, so it is cleared and refilled in
                    // place and then notifyDataSetChanged is called.
                    countriesItems.clear();

                    LanguageItem allRegionsItem = new LanguageItem(null, "All regions", "(optional)", false, -100);

                    countriesItems.add(allRegionsItem);
                    // Looks up the language by its code in the same map the language list came
                    // from.
                    ArrayList<Locale> countries = availableLocaleLanguages.get(languageItem.code).countriesLocales;

                    // With one region or none, the list holds only 'All regions' and the spinner
                    // stays hidden, so Ok falls back to the language item.
                    if (countries.size() > 1) {
                        countriesSpinner.setVisibility(View.VISIBLE);

                        for (Locale locale : countries)
                            countriesItems.add(new LanguageItem(locale));
                    } else
                        countriesSpinner.setVisibility(View.GONE);
                    sort(countriesItems);
                    countriesAdapter.notifyDataSetChanged();
                    // Resets to position 0 after each language change. The -100 'All regions' item
                    // is first after sorting.
                    countriesSpinner.setSelection(0);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        countriesSpinner.setAdapter(countriesAdapter);
        countriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is 'All regions' and needs no confirmation. Any later position asks,
                // and answering No selects 0 again, which re-enters this listener without asking.
                if (position > 0)
                    DialogConfirm.show(activity, "Warning", "Translating a regional language before 'All regions' is completely translated, is not allowed. Are you sure you want to translate only for this region?", new Runnable1<Boolean>() {

                        @Override public void run(Boolean t) {
                            if (!t)
                                countriesSpinner.setSelection(0);
                        }
                    });
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Finish
        builder.setView(view);

        // The listener is null here. The real one is attached after show() so that a rejected
        // choice keeps the dialog open.
        builder.setPositiveButton("Ok", null);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override public void onClick(DialogInterface dialog, int which) {
                onConfirmFunc.run(null);
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override public void onCancel(DialogInterface dialog) {
                onConfirmFunc.run(null);
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                LanguageItem languageItem = (LanguageItem) languagesSpinner.getSelectedItem();
                // Suppose a language is chosen with a region item at sortPriority 0: that region
                // item is the result. With 'All regions' (-100), or any other nonzero priority,
                // the language item is used instead.
                if (languageItem.code != null) {
                    languageItem = (LanguageItem) countriesSpinner.getSelectedItem();
                    if (languageItem.sortPriority != 0)
                        languageItem = (LanguageItem) languagesSpinner.getSelectedItem();
                    // A resolved item without a code is reported by a toast, and the dialog stays
                    // open.
                    if (languageItem.code == null) {
                        activity.toast("Error processing regional language " + languageItem);
                    } else if (languageItem.code.equals(LG.DEFAULT_LANGUAGE)) {
                        activity.toast("You can not choose English (All regions)");
                    } else {
                        // null or true from the callback closes the dialog. false keeps it open
                        // for another choice.
                        final Boolean ok = onConfirmFunc.run(languageItem);
                        if (ok == null || ok)
                            alertDialog.dismiss();
                    }
                } else
                    activity.toast("Please select a language");
            }
        });
    }

    /**
     * Sorts by ascending sortPriority, then by title. For example, a -100 item comes before a 0
     * item, and items with equal priority are ordered alphabetically.
     */
    private static void sort(ArrayList<LanguageItem> list) {
        Collections.sort(list, new Comparator<LanguageItem>() {

            @Override public int compare(LanguageItem lhs, LanguageItem rhs) {
                if (lhs.sortPriority != rhs.sortPriority)
                    return lhs.sortPriority - rhs.sortPriority;
                return lhs.title.compareTo(rhs.title);
            }
        });
    }
}
