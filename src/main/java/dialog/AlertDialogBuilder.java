/*
 * AlertDialog.Builder extended with an alert type and an ordered way to add buttons. setType
 * stores the type and picks an icon from it. addButton counts its calls, so the first button
 * becomes the positive one and any later button becomes the negative one.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialog builder with a type that picks the icon. addButton fills the positive button
 * first, then the negative one; addOtherButton is the neutral button.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public enum AlertType {
        CAAlertViewTypeRegular,
        CAAlertViewTypeError,
        CAAlertViewTypeCaution,
        CAAlertViewTypWarning,
        CAAlertViewTypDelete
    }

    private AlertType type = AlertType.CAAlertViewTypeRegular;
    private int buttonCount = 0;

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder setType(AlertType type) {
        this.type = type;
        // Error, caution and warning share the alert icon and delete gets the delete icon. Regular
        // leaves any icon that was already set.
        switch (type) {
            case CAAlertViewTypeError:
            case CAAlertViewTypeCaution:
            case CAAlertViewTypWarning:
                setIcon(android.R.drawable.ic_dialog_alert);
                break;
            case CAAlertViewTypDelete:
                setIcon(android.R.drawable.ic_menu_delete);
                break;
            default:
                break;
        }
        return this;
    }

    public AlertType getType() {
        return type;
    }

    public AlertDialogBuilder addButton(String title, DialogInterface.OnClickListener listener) {
        // The post-increment compares the old count: the first call sees 0 and sets the positive
        // button. Every later call sets the negative button, so a third call replaces the second
        // one's button.
        if (buttonCount++ == 0) {
            setPositiveButton(title, listener);
        } else {
            setNegativeButton(title, listener);
        }
        return this;
    }

    public AlertDialogBuilder addOtherButton(String title, DialogInterface.OnClickListener listener) {
        // The neutral button does not touch the counter, so it can be added before or after
        // addButton.
        setNeutralButton(title, listener);
        return this;
    }
}
