/*
 * Lists four video quality choices (SD, HD, HQ and UHDTV) with translated titles and keeps the
 * user's pick in selectedQuality. setProject builds the items and preselects the project's current
 * quality, so it must be called before the view is used. applyQuality writes the pick back to the
 * project, and only when it is called. Choosing UHDTV shows a storage warning until the user has
 * confirmed it once.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import dialog.AlertDialogBuilder;
import app.media.Localizer;
import app.media.PreferenceStore;
import app.media.ResolutionPresets.VideoQuality;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;
import stopmotion.project.Project;

public class QualitySelectionView extends WrapContentView {

    private Project project;

    public QualitySelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        // Labels come from the translated titles set in setProject; the subtitles hold the short
        // codes.
        return item.getTitle();
    }

    // only the Ultra HD item requires an extra feature
    @Override
    protected String featureIdOf(ConfigurationItem item) {
        // Compares the enum constants by identity. Anything other than SD or HD, which here means
        // both HQ and UHDTV, reports the feature id.
        if (item.getData() == VideoQuality.SD) {
            return null;
        } else if (item.getData() == VideoQuality.HD) {
            return null;
        } else {
            return "stopmotion_4kuhdtv";
        }
    }

    VideoQuality selectedQuality;

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Recorded immediately, whether or not the warning is shown; the project stays unchanged
        // until applyQuality.
        selectedQuality = (VideoQuality) item.getData();
        // The flag is written only from the OK button, so the warning reappears on later UHDTV
        // picks until OK is tapped.
        if (selectedQuality == VideoQuality.UHDTV && !PreferenceStore.getInstance().readBoolean("CA4KCamera_Warning_Shown")) {
            AlertDialogBuilder alert = new AlertDialogBuilder(this.getContext());
            alert.setMessage(Localizer.translate("Ultra HD will significantly increase storage space needed. Some features may not be available, when using Ultra HD resolution."));
            alert.setType(AlertDialogBuilder.AlertType.CAAlertViewTypeCaution);
            alert.addButton(Localizer.translate("OK"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceStore.getInstance().writeBoolean("CA4KCamera_Warning_Shown", Boolean.TRUE);
                }

            });
            alert.show();
        }
    }

    public void setProject(Project project) {
        this.project = project;

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        ConfigurationItem sdItem = new ConfigurationItem(VideoQuality.SD);
        sdItem.setTitle(Localizer.translate("Low Quality"));
        sdItem.setSubtitle("SD");
        items.add(sdItem);
        
        ConfigurationItem hdItem = new ConfigurationItem(VideoQuality.HD);
        hdItem.setTitle(Localizer.translate("Full HD Quality"));
        hdItem.setSubtitle("HD");
        items.add(hdItem);
       
        ConfigurationItem hqItem = new ConfigurationItem(VideoQuality.HQ);
        hqItem.setTitle(Localizer.translate("Best HD Quality"));
        hqItem.setSubtitle("HQ");
        items.add(hqItem);
        
        ConfigurationItem uhdItem = new ConfigurationItem(VideoQuality.UHDTV);
        uhdItem.setTitle(Localizer.translate("UHDTV 4k Quality"));
        uhdItem.setSubtitle("4K");
        items.add(uhdItem);

        // The items are installed before selecting, so the project's quality can be matched
        // against them.
        this.setSelectionItems(items);

        selectedQuality = this.project.getImageQuality();
        setSelectedIdentifier(selectedQuality);

        title = Localizer.translate("Quality");
    }

    public void onHide() {

    }

    public void applyQuality() {
        // If no item was picked, this writes back the quality that setProject read.
        project.setImageQuality(selectedQuality);
    }
}
