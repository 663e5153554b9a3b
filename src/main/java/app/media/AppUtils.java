package app.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import analytics.AnalyticsTracker;
import dialog.AlertDialogBuilder;
import properties.PropertyMap;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The AppUtils class contains utility functions.
 */
public class AppUtils {

    /**
     * Multiplies as a long, so large second counts do not overflow int. For example, 90 seconds
     * gives 90000 ms.
     */
    public static Date dateFromSeconds(long seconds)
    {
        // we have date in seconds since 1970, we need the same date
        // in ms since 1970.
        return new Date(seconds * 1000);
    }

    public static long dateToMillis(Date date)
    {
        return date.getTime();
    }

    /**
     * Convert a double value to a human time format as: mm:ss.
     *
     * @param seconds the time value.
     * @return the time representation by a string.
     */
    public static String formatDuration(double seconds) {
        // The fraction is dropped and hours are not shown. For example, 3725.9 s gives "02:05"
        // (3725 % 3600 = 125, 125 / 60 = 2, 3725 % 60 = 5).
        int duration = (int) seconds;

        int minutes = (duration % 3600) / 60;
        int od_seconds = duration % 60;
        return String.format("%02d:%02d", minutes, od_seconds);
    }

    /**
     * Format an error.
     * @param context of the activity where the format operation occurs.
     * @param e the exception that contains the error information.
     * @param file the file, which contains the error.
     * @param line the line at which the exception is contained.
     * @return a human readable error.
     */
    public static String formatError(Context context, Exception e, String file, int line) {

        // This is an exact class match, so subclasses of CodedException take the generic branch
        // below.
        if (e != null && e.getClass() == CodedException.class) {
            CodedException codedException = (CodedException)e;

            // Without a message, the cause's class and its top stack frame are reported instead.
            // An empty stack trace throws, is caught, and leaves cause as "".
            if (e.getMessage() == null && e.getCause() != null) {

                String cause = "";
                try {
                    StackTraceElement st = e.getCause().getStackTrace()[0];
                    cause = String.format("%s:%s",
                            e.getCause().getClass().getSimpleName(),
                            st.toString());
                }
                catch (Exception se) {
                    // ignore
                }

                return String.format(Locale.US,
                        "%s - (%s - %s@%d)",
                        Localizer.translate("Ups. An unknown error occurred."),
                        cause,
                        codedException.getDetail(),
                        codedException.getErrorCode());
            }
            else {

                String error = e.getMessage();
                try {
                    // If we have a localized error format it.
                    error = Localizer.lookup(e.getMessage());
                } catch (Exception ex) {
                    // ignore
                }


                // Result looks like "message - (detail@code)". If the lookup throws, the raw
                // message is kept.
                return String.format(Locale.US, "%s - (%s@%d)", error,
                        codedException.getDetail(),
                        codedException.getErrorCode());
            }
        }
        else if (e != null) {
            if (e.getMessage() != null) {
                // If we have a message, use it.
                String error = e.getMessage();

                try {
                    // If we have a localized error format it.
                    error = Localizer.lookup(e.getMessage());
                } catch (Exception exception) {
                    // ignore.
                }

                // Result looks like "message - (file@line)".
                return  String.format(Locale.US, "%s - (%s@%d)",
                        error, file, line);
            }
            else {
                // thows something we don't cath.
                return String.format(Locale.US, "%s - (%s-%s@%d)",
                        Localizer.translate("Ups. An unknown error occurred."),
                        e.getClass().getSimpleName(),
                        file, line);
            }
        }
        // Reached only when e is null.
        return  String.format(Locale.US, "%s - (%s@%d)",
                Localizer.translate("Ups. An unknown error occurred."),
                file, line);
    }

    /**
     * Show an error dialog.
     * @param context of the activity in which the function is call.
     * @param e the exception.
     * @param file the file, which constains the error.
     * @param line the line, at which the error exception is constained.
     */
    public static void showErrorDialog(Context context, Exception e, String file, int line) {
        try {

            String message = formatError(context, e, file, line);

            AlertDialogBuilder alertDialogBuilder;
            alertDialogBuilder = new AlertDialogBuilder(context);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setTitle(Localizer.translate("Error"));
            alertDialogBuilder.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeError);
            alertDialogBuilder.setPositiveButton(Localizer.translate("Dismiss"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            // The dialog is shown directly on the main thread. Otherwise it is posted, which needs
            // context to be an Activity. A failed cast is caught below.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                alertDialogBuilder.show();
            }
            else {
                ((Activity)context).runOnUiThread(alertDialogBuilder::show);
            }

            // Logging runs only if building and scheduling the dialog did not throw.
            AppLogger.logException(e);
            AnalyticsTracker.getInstance().logError(String.format(Locale.US,"%s-%d", file, line), e);

        } catch (Exception ex) {
            // ignore
            AppLogger.logError("Error showing message dialog.");
        }
    }

    /**
     * Show an alert dialog
     * @param context of the activity in which the alert dialog appear.
     * @param message the message string.
     */
    public static void showAlertDialog(Context context, String message) {
        try {

            AlertDialogBuilder alertDialogBuilder;
            alertDialogBuilder = new AlertDialogBuilder(context);
            alertDialogBuilder.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeRegular);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(Localizer.translate("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialogBuilder.show();

        } catch (Exception ie) {
            // ignore
            AppLogger.logError("Error showing message dialog.");
        }
    }

    /**
     * Format a detailed message dialog.
     * @param context of the activity in which the alert appear.
     * @param message the message string.
     * @param file the file in which the message was generated.
     * @param line the line at which the message was generated.
     */
    public static void showDetailedMessageDialog(Context context, String message, String file, int line, AlertDialogBuilder.AlertType type) {
        try {
            String msg = message;
            // With a null file, the message is used as it is and line is ignored.
            // showMessageDialog relies on this by passing null and -1.
            if (file != null) {
                msg = String.format(Locale.US, "%s (%s@%d)", message, file, line);
            }

            AlertDialogBuilder alertDialogBuilder;
            alertDialogBuilder = new AlertDialogBuilder(context);
            alertDialogBuilder.setType(type);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setPositiveButton(Localizer.translate("OK"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialogBuilder.show();

        } catch (Exception e) {
            AppLogger.logError("Error showing message dialog.");
        }
    }

    /**
     * Show a message dialog.
     * @param context where the message dialog is shown.
     * @param message the message.
     */
    public static void showMessageDialog(Context context, String message, AlertDialogBuilder.AlertType type) {
        AppUtils.showDetailedMessageDialog(context, message, null, -1, type);
    }


    public static void showException(Context context, Exception e, String file, int line) {
        showErrorDialog(context, e, file, line);
    }

    public static void showError(Context context, String message, String file, int line, AlertDialogBuilder.AlertType type) {
        showDetailedMessageDialog(context, message, file, line, type);
    }

    public static void showMessage(Context context, String message) {
        showAlertDialog(context, message);
    }

    public static void showAlert(Context context, String message, AlertDialogBuilder.AlertType type) {
        showMessageDialog(context, message, type);
    }

    public static String createUniqueId() {
        return generateUuid();
    }

    /**
     * Open the application settings.
     * @param context of the activity where the action is performed.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-Activity context start the settings screen. The next two flags keep
        // that screen out of the back stack and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Generate a uuid.
     * @return the uuid.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Format a date.
     * @param date the date to format.
     * @return the formated date.
     */
    public static String formatDate(Date date) {
        // Uses the device's default locale and short style.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }

    /**
     * Format a time interval since date until now as: "5 minutes ago".
     * @param date the date to compare with now.
     * @return the formated interval.
     */
    public static String timeAgo(Date date) {
        // Seconds elapsed. A date less than a day in the future gives a negative interval but
        // delta_days 0, so it reads "just now".
        int interval = (int) ((new Date().getTime() - date.getTime()) / 1000.0f);
        int delta_days = interval / 86400;

        // A date one day or more in the future, or 31 days or more in the past, is shown as a
        // plain date.
        if (delta_days < 0 || delta_days >= 31) { return formatDate(date); }
        if (delta_days == 0) {
            if (interval < 60) { return Localizer.translate("just now"); }
            if (interval < 120) { return Localizer.translate("1 minute ago"); }
            // Minutes are rounded down. For example, 3599 s gives 59 minutes.
            if (interval < 3600) { return String.format(Localizer.translate("%d minutes ago"), (int) Math.floor(interval / 60.0f)); }
            if (interval < 7200) { return Localizer.translate("1 hour ago"); }
            if (interval < 86400) { return String.format(Localizer.translate("%d hours ago"), (int) Math.floor(interval / 3600.0f)); }
        }
        // One day means 24 to 47 hours ago.
        if (delta_days == 1) { return Localizer.translate("yesterday"); }
        if (delta_days < 7) { return String.format(Localizer.translate("%d days ago"), delta_days); }
        // Weeks are rounded up. For example, 8 days gives 2 weeks, and 7 days gives 1.
        if (delta_days < 31) { return String.format(Localizer.translate("%d weeks ago"), (int) Math.ceil(delta_days / 7.0f)); }

        return formatDate(date);
    }

    /**
     * Get the hash for this map object
     * @param dictionary instance to get hash
     * @return a string as unique identifier
     */
    public static String objectIdentifier(PropertyMap dictionary) {
        // A null map yields an empty string.
        if (dictionary != null) {
            return ""+dictionary.hashCode();
        }
        return "";
    }

    /**
     * Calculate the Levenshtein Distance between two strings.
     * @param lhs first string.
     * @param rhs second string.
     * @return the Levenshtein Distance.
     * @throws IllegalArgumentException if one of the strings is null.
     */
    public static int levenshteinDistance(String lhs, String rhs) {
        // For example, "kitten" and "sitting" give 3: two substitutions and one insertion.
        if (lhs == null || rhs == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }

        int lhsLength = lhs.length();
        int rhsLength = rhs.length();

        // An empty string is as far from the other string as its length. For example, "" and "abc"
        // give 3.
        if (lhsLength == 0) {
            return rhsLength;
        }
        if (rhsLength == 0) {
            return lhsLength;
        }

        // keep the shorter string in rhs, so the cost arrays stay small
        if (lhsLength <= rhsLength) {
            String swapString = lhs;
            lhs = rhs;
            rhs = swapString;
            int swapLength = lhsLength;
            lhsLength = rhsLength;
            rhsLength = swapLength;
        }

        // One column per character of the shorter string, plus the empty prefix. Only two rows are
        // kept.
        int len0 = rhsLength + 1;

        // the array of distances
        int[] cost = new int[len0];
        int[] newcost = new int[len0];

        // initial cost of skipping prefix in rhs
        for (int i = 0; i < len0; i++) cost[i] = i;

        // transformation cost for each letter in lhs
        for (int j = 1; j <= lhsLength; j++) {
            // initial cost of skipping prefix in lhs
            newcost[0] = j;

            // transformation cost for each letter in rhs
            for(int i = 1; i < len0; i++) {
                // matching current letters in both strings
                int match = (rhs.charAt(i - 1) == lhs.charAt(j - 1)) ? 0 : 1;

                // computing cost for each transformation
                int cost_replace = cost[i - 1] + match;
                int cost_insert  = cost[i] + 1;
                int cost_delete  = newcost[i - 1] + 1;

                // keep minimum cost
                newcost[i] = Math.min(Math.min(cost_delete, cost_insert), cost_replace);
            }

            // swap cost/newcost arrays
            int[] swap = cost; cost = newcost; newcost = swap;
        }

        // the distance is the cost for transforming all letters in both strings
        return cost[len0 - 1];
    }
}
