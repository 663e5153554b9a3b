package remotecamera2;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.welvilin.remotecamera.R;

import java.net.URI;
import java.net.URISyntaxException;

import dialog.AlertDialogBuilder;

import app.media.AppUtils;
import app.media.FeedbackHelper;
import app.media.Localizer;

/**
 * Dialog to enter the address of a remote camera.
 */
public class RemoteAddressDialog
{
    /**
     * Define the custom listener.
     */
    private AddressListener listener;

    /**
     * Set the listener of the object.
     * @param listener The listener to set.
     */
    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    /**
     * Listener for the entered address.
     */
    public interface AddressListener
    {
        /**
         * Called after the address has been entered.
         * @param address The entered address.
         */
         void onAddressEntered(String address);
    }

    /**
     * The address entered.
     */
    public String address;

    /**
     * Prepare the view and show the alert.
     */
    public void showAddressDialog(Context context)
    {
        final EditText input = new EditText(context);

        // Prefilled from the public address field, which the caller sets before showing the
        // dialog.
        input.setText(address);
        input.setLines(1);
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setMessage(Localizer.translate("Enter address as shown in the remote camera app"));
        builder.setIcon(R.drawable.ic_wifi);
        builder.setView(input);
        builder.setPositiveButton(Localizer.translate("OK"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Get the address entered.
                String uriAsString = input.getText().toString();

                // check if entered value is an URI.
                try
                {
                    URI uri = new URI("http://" + uriAsString.toLowerCase().replace("http://", ""));

                    if (uri.getHost() == null)
                    {
                        throw new URISyntaxException(uri.toString(), "URI must have host and port parts");
                    }

                    // Inform the listener.
                    if (listener != null)
                    {
                        listener.onAddressEntered(uriAsString.toLowerCase().replace("http://", ""));
                    }
                } catch (URISyntaxException e)
                {
                    // On a parse error the listener is not called.
                    AppUtils.showMessageDialog(context, Localizer.lookup("The URL entered is either badly formed or contains invalid characters."), AlertDialogBuilder.AlertType.CAAlertViewTypeError);
                }
            }
        });

        // Cancel closes the dialog without calling the listener.
        builder.setNegativeButton(Localizer.translate("Cancel"), (dialog, which) -> ignoreCancel(dialog, which));

        builder.setNeutralButton(Localizer.lookup("Help"),
                (dialog, which) -> openHelpLink(context, dialog, which));

        builder.show();
    }

    private static void ignoreCancel(DialogInterface dialog, int which)
    {
    }

    private static void openHelpLink(Context context, DialogInterface dialog, int which)
    {
        FeedbackHelper feedback = new FeedbackHelper();
        feedback.openHelpPage(context, "remote_camera_help_link");
    }
}
