/*
 * Inflates the info layout into this frame and shows the localized welcome message with the device
 * name filled in.
 */
package remotecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import app.media.Localizer;

public class DeviceNameView extends FrameLayout {

    public DeviceNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.caremoteinfoview, this, true);
    }

    public void setDeviceName(String deviceName) {
        // The localized text is a format string with the device name as its only argument; a null
        // name is printed as "null".
        String messageText = String.format(Localizer.lookup("remotecamera_welcome"),deviceName);

        // Literal backslash-r sequences in the localized text are turned into real line breaks.
        messageText = messageText.replace("\\r","\n");
        TextView deviceNameView = this.findViewById(R.id.cainfoview_text);
        deviceNameView.setText(messageText);
    }
}
