/*
 * Inflates the manual-setup layout into this frame and shows the localized configuration
 * instructions with the device URL filled in.
 */
package remotecamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import app.media.Localizer;

public class DeviceUrlView extends FrameLayout {

    public DeviceUrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)   context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.caremotemanualview, this, true);
    }

    public void setDeviceURL(String deviceUrl) {
        // remotecamera_configuration
        String messageText = String.format(Localizer.lookup("remotecamera_configuration"),deviceUrl);

        TextView deviceNameView = this.findViewById(R.id.caremotemaual_text);
        deviceNameView.setText(messageText);
    }
}
