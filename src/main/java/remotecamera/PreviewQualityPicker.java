/*
 * Lets the user choose the preview quality and stores it under remote_camera_preview_quality.
 * CameraRequestHandler reads the same key for /preview: 0 uses the size the client asks for, 1
 * forces full HD and 2 forces nHD. populatePickerItems must run before display; it builds the
 * three items and preselects the stored value. onItemSelected writes each choice straight back to
 * the preference.
 */
package remotecamera;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import app.media.Localizer;
import app.media.PreferenceStore;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

public class PreviewQualityPicker extends WrapContentView {

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Every item built below carries an Integer as its data, so the cast holds for them.
        Integer result = (Integer)item.getData();
        PreferenceStore.getInstance().writeInt("remote_camera_preview_quality",result.intValue());
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return item.getTitle();
    }

    public PreviewQualityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void populatePickerItems() {
        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        ConfigurationItem auto = new ConfigurationItem(Integer.valueOf(0));
        auto.setTitle(Localizer.translate("Auto"));
        auto.setSubtitle("AUTO");
        items.add(auto);
        ConfigurationItem hd = new ConfigurationItem(Integer.valueOf(1));
        hd.setTitle(Localizer.translate("High"));
        hd.setSubtitle("HIGH");
        items.add(hd);
        ConfigurationItem sd = new ConfigurationItem(Integer.valueOf(2));
        sd.setTitle(Localizer.translate("Default"));
        sd.setSubtitle("LOW");
        items.add(sd);

        setSelectionItems(items);

        // Falls back to 0, the Auto item, when nothing has been stored yet.
        Integer vsize = PreferenceStore.getInstance().readInt("remote_camera_preview_quality",0);
        setSelectedIdentifier(vsize);

        title = Localizer.translate("Preview");
    }
}
