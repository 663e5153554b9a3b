/*
 * Shows a horizontal progress dialog that updates itself from "NotificationProgress" broadcasts.
 * The receiver is registered under the dialog as its owner and removed by the dismiss listener, so
 * it listens only while the dialog is up. showProgressDialog simply forwards to showProgress.
 */
package dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Hashtable;

import app.media.BroadcastHelper;
import app.media.Cancelable;
import app.media.Localizer;

/**
 * Progress dialog that follows "NotificationProgress" {progress: 0..100}. With a Cancelable it has
 * a Cancel button that calls onCancel; without one it cannot be cancelled.
 */
public class DialogHelper {

    public static Dialog showProgress(Context context, String title, final Cancelable cancelable) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is cancelable only when a Cancelable is given; the back key then cancels it,
        // and the cancel listener calls onCancel just as the Cancel button does.
        dialog.setCancelable(cancelable != null);
        if (cancelable != null) {
            dialog.setButton(Dialog.BUTTON_NEGATIVE, Localizer.translate("Cancel"),
                    (d, which) -> cancelable.onCancel());
            dialog.setOnCancelListener(d -> cancelable.onCancel());
        }
        // The dialog serves as the observer key, so registering and removing in the dismiss
        // listener refer to the same entry.
        final Object owner = dialog;
        BroadcastHelper.registerObserver(owner, context, "NotificationProgress", new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Hashtable<?, ?> data = (Hashtable<?, ?>) intent.getSerializableExtra("USER_DATA");
                // A broadcast without a USER_DATA table or a numeric progress is ignored. A value
                // of 42.7 is truncated to 42, and with setMax(100) it reads as a percentage.
                if (data != null && data.get("progress") instanceof Number) {
                    dialog.setProgress(((Number) data.get("progress")).intValue());
                }
            }
        });
        dialog.setOnDismissListener(d -> BroadcastHelper.unregisterObserver(owner, context));
        dialog.show();
        return dialog;
    }

    public static Dialog showProgressDialog(Context context, String title, Cancelable cancelable) {
        return showProgress(context, title, cancelable);
    }
}
