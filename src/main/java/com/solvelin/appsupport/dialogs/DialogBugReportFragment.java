/*
 * Builds a bug-report dialog whose Submit button checks the typed description. It then collects
 * app, device, memory, locale and theme details into a text body and hands that body to an email
 * chooser. The optional Runnable1 lets a caller append its own lines after the built-in details
 * and before the divider and description. The Submit listener is attached only after show(), so a
 * description that is too short leaves the dialog open.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.adapter.item.ThemeInfo;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.runnables.Runnable1;

import java.util.Locale;

public class DialogBugReportFragment {

    /**
     * Same as the two-argument form, with no extra body lines.
     */
    public static void show(final Activity activity) {
        show(activity, null);
    }

    public static void show(final Activity activity, final Runnable1<StringBuilder> onGetBody) {
        final Resources res = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_bugreport, null);
        final EditText description = (EditText) v.findViewById(R.id.description);

        AlertDialog.Builder builder = new ExtAlertDialog.Builder(activity);
        builder.setTitle(R.string.t_settings_report_title);
        builder.setView(v);
        builder.setNegativeButton(R.string.t_Cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override public void onCancel(DialogInterface dialog) {

            }
        });
        // The listener is null here. The real one is set on the button after show(), because a
        // builder listener would close the dialog on every press.
        builder.setPositiveButton(R.string.t_Submit, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only once the dialog is shown, which is why this step
        // follows show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                // Fewer than 20 characters only shows a toast and keeps the dialog open. For
                // example, 19 typed characters are refused and 20 are accepted.
                if (description.getText().length() < 20)
                    Toast.makeText(activity.getApplicationContext(), "Please describe your issue in more detail", Toast.LENGTH_LONG).show();
                else {
                    try {
                        StringBuilder body = new StringBuilder();

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                        // Falls back to ThemeInfo.defaultThemeResourceId when the preference was
                        // never stored.
                        String theme = sp.getString("sett_theme", ThemeInfo.defaultThemeResourceId);


                        PackageInfo pack;
                        // If the package entry is missing, only the version line is dropped and
                        // the report still goes out.
                        try {
                            pack = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            body.append(res.getString(R.string.t_App_version) + ": " + res.getString(R.string.t_app_title) + " " + pack.versionName + "\n");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Multiplying by 10 before the integer divisions keeps one decimal of
                        // megabytes. For example, 5,000,000 free bytes gives 50,000,000/1024/1024
                        // = 47 (long division), and 47/10 gives 4.7 MB.
                        final double availableMemory = Math.ceil(Runtime.getRuntime().freeMemory() * 10 / 1024 / 1024) / 10;
                        final double maxMemory = Math.ceil(Runtime.getRuntime().maxMemory() * 10 / 1024 / 1024) / 10;
                        body.append(res.getString(R.string.t_Android_version) + ": " + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\n");
                        body.append(res.getString(R.string.t_Manufacturer) + ": " + Build.MANUFACTURER + "\n");
                        body.append(res.getString(R.string.t_Model) + ": " + Build.MODEL + "\n");
                        body.append(res.getString(R.string.t_Product) + ": " + Build.PRODUCT + "\n");
                        body.append(res.getString(R.string.t_Cores) + ": " + Runtime.getRuntime().availableProcessors() + "\n");
                        body.append(res.getString(R.string.t_Memory) + ": " + availableMemory + "/" + maxMemory + "MB\n");
                        body.append(res.getString(R.string.t_Language) + ": " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getLanguage() + ")" + "\n");
                        body.append(res.getString(R.string.t_Country) + ": " + Locale.getDefault().getDisplayCountry() + " (" + Locale.getDefault().getCountry() + ")" + "\n");
                        body.append(res.getString(R.string.t_Theme) + ": " + theme + "\n");

                        // Caller lines land after the device details and before the divider line.
                        if (onGetBody != null)
                            onGetBody.run(body);

                        body.append("\n_______________________\n\n");
                        body.append(description.getText());

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("plain/text");
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@company.example"});
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(R.string.t_Bug_report) + ": " + res.getString(R.string.t_app_title));
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
                        // The dialog closes only on this path, once the body and intent are built.
                        dialog.dismiss();
                        activity.startActivity(Intent.createChooser(intent, res.getString(R.string.t_Send_Email)));
                    } catch (Throwable e) {
                        // Any Throwable in building or sending is shown as a toast with its
                        // message. If it comes before dismiss, the dialog stays open.
                        Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

}
