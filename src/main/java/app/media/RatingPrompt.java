/*
 * Decides on each call whether to ask the user to rate the app, using counters and timestamps kept
 * in a preferences file named after the package plus ".appirater". maybeShowRatePrompt updates the
 * launch count and first-launch date through one editor, shows the dialog once the launch
 * threshold and then a day or event threshold from resources are met, and applies the edits at the
 * end. The same editor is handed to the dialog's button handlers, which record a store visit, a
 * postponement or a permanent opt-out and commit it themselves.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.welvilin.remotecamera.R;
import dialog.AlertDialogBuilder;

public class RatingPrompt {

    public static void showIfNeeded(Context context) {
        maybeShowRatePrompt(context);
    }

    public static void maybeShowRatePrompt(final Context context) {

        // In test mode the stored opt-out flags are ignored and the dialog is shown on every call,
        // without touching any counter.
        boolean testMode = context.getResources().getBoolean(R.bool.appirator_test_mode);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+".appirater", 0);

        if (!testMode) {
            // Either flag stops the prompt for good: one is set when the user opens the store, the
            // other on the third "Not Now".
            if (prefs.getBoolean("dontshow", false) || prefs.getBoolean("rateclicked", false)) {
                return;
            }
        }

        final SharedPreferences.Editor editor = prefs.edit();

        if (testMode) {
            showRatingDialog(context, editor);
            return;
        }

        long launch_count = prefs.getLong("launch_count", 0);
        long event_count = prefs.getLong("event_count",0);
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        long date_reminder_pressed = prefs.getLong("date_reminder_pressed", 0);

        // Reset the counters when the app version changed:

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            int versioncode = packageInfo.versionCode;
            int prevVersionCode = prefs.getInt("versioncode", 0);
            // A new version code, or the first run when none is stored yet, restarts launch and
            // event counting; the first-launch date and the reminder date are kept.
            if (prevVersionCode != versioncode) {
                event_count = 0;
                launch_count = 0;
                editor.putLong("event_count", 0);
            }
            editor.putInt("versioncode", versioncode);

        }
        catch (Exception e) {
            // ignore
        }

        // Increment the launch count:
        launch_count++;
        // The launch count is written before the thresholds are checked, so the very call that
        // reaches the launch threshold can already show the dialog.
        editor.putLong("launch_count", launch_count);

        // Get date of first launch:
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // check recurring time criterium:
        boolean timeDeltaCriteriaMet = false;
        // The launch threshold is required; once it is met, either enough days since the first
        // launch or enough recorded events is sufficient.
        if (launch_count >= context.getResources().getInteger(R.integer.appirator_launches_until_prompt)) {
              // Days become milliseconds; for example, a resource value of 3 gives 3 * 86,400,000
              // = 259,200,000 ms.
              long diff = context.getResources().getInteger(R.integer.appirator_days_until_prompt) * 24 * 60 * 60 * 1000L;
            if (System.currentTimeMillis() >= date_firstLaunch + diff) {
                timeDeltaCriteriaMet = true;
            }

            if (event_count >= context.getResources().getInteger(R.integer.appirator_events_until_prompt)) {
                timeDeltaCriteriaMet = true;
            }

            // Check recurring time criteria:
            if (timeDeltaCriteriaMet) {
                // Zero means "Not Now" was never pressed, so the dialog shows at once; otherwise
                // it waits the reminder interval counted from the last press.
                if (date_reminder_pressed == 0) {
                    // Firstly time
                    showRatingDialog(context, editor);
                } else {
                    // Reminde them later
                    long reminder_diff = context.getResources().getInteger(R.integer.appirator_days_before_reminding) * 24 * 60 * 60 * 1000L;
                    if (System.currentTimeMillis() >= date_reminder_pressed + reminder_diff) {
                        showRatingDialog(context, editor);
                    }
                }
            }
        }

        // apply stores the counters in the background, whether or not a dialog was shown.
        editor.apply();
    }

    private static void openStore(Context context, SharedPreferences.Editor editor) {
        final String type = "https://play.google.com/store/apps/details?id=";
        final String store = type + context.getPackageName();

        Intent intentToStore = new Intent(Intent.ACTION_VIEW, Uri.parse(store));
        context.startActivity(intentToStore);
        // commit writes synchronously, so the flag is stored as soon as the store page is opened.
        if (editor != null) {
            editor.putBoolean("rateclicked", true);
            editor.commit();
        }
    }

    private static void handleNotNowClicked(SharedPreferences.Editor editor, long reminder_number, DialogInterface dialog, int which) {
        if (editor != null) {
            // reminder_number is the stored press count plus one: the first and second presses
            // store 1 and 2 with the current time, and the third sets dontshow instead.
            if (reminder_number < 3) {
                editor.putLong("count_reminder_pressed", reminder_number);
                editor.putLong("date_reminder_pressed", System.currentTimeMillis());
            }
            else {
                editor.putBoolean("dontshow", true);
            }
            editor.commit();
        }
    }

    private static void handleRateClicked(Context context, SharedPreferences.Editor editor, DialogInterface dialog, int which) {
        openStore(context, editor);
    }

    @SuppressLint("NewApi")
    private static void showRatingDialog(final Context context, final SharedPreferences.Editor editor) {

        String app_name = Localizer.translate("Stop Motion Studio");

        AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);

        alertDialogBuilder.setIcon(R.drawable.ic_star);
        alertDialogBuilder.setTitle(String.format(Localizer.translate("Enjoying %@?"), app_name));
        alertDialogBuilder.setMessage(Localizer.translate("Please rate it on the Play Store."));

        alertDialogBuilder.setPositiveButton(Localizer.translate("Rate it"), (dialog, which) -> {
            handleRateClicked(context, editor, dialog, which);
        });

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName()+".appirater", 0);
        // Read when the dialog is built, not when the button is pressed, so the handler receives
        // the count this press will reach.
        long reminder_number = prefs.getLong("count_reminder_pressed", 0) + 1;

        alertDialogBuilder.setNegativeButton(Localizer.translate("Not Now"), (dialog, which) -> {
            handleNotNowClicked(editor, reminder_number, dialog, which);
        });

        alertDialogBuilder.show();
    }

}
