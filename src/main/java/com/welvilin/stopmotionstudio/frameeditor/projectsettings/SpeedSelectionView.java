/*
 * Shows a slider of frame rates from 1 to 30 fps, each labelled with the movie length it would
 * give for the project's frame count. The chosen rate is kept in currentValue and written to the
 * project only by applySpeed. setProject must be called before labels are built, since they read
 * the frame count.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import stopmotion.project.Project;

import app.media.AppUtils;
import app.media.Localizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpeedSelectionView extends CaseSliderSelectionView {

    private Project project;

    public SpeedSelectionView(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Create speed items.
        List<ConfigurationItem> items = new ArrayList<>();
        // Each item's data is its rate in frames per second.
        for (int f = 1; f < 31; ++f) {
            ConfigurationItem item = new ConfigurationItem(f);
            item.setTitle(String.format(Locale.US,"%d",f));
            item.setData(f);
            items.add(item);
        }

        // Setup configuration view.
        this.setSelectionItems(items);
        this.title = Localizer.translate("Speed");
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {

        // Example: 90 frames at 12 fps is 7.5 s, rounded to 8; anything under 1 s shows as 1.
        int value = (int) item.getData();
        float fps = value;
        double duration = this.project.getFrameList().getFrames().size() / fps;
        duration = duration < 1 ? 1 : duration;
        String fpsString = AppUtils.formatDuration(Math.round(duration));
        String description = String.format(Locale.US,"%s %s %d FPS",fpsString, Localizer.translate("at"), (int)fps);
        // The inner format builds title plus description; the outer one fills any %s or %d in that
        // text with the duration and rate, and the extra arguments are ignored when there are
        // none.
        return String.format(String.format("%s %s",Localizer.translate("Movie Speed (frames/sec.)"),description),fpsString,(int)fps);

    }

    @Override
    protected boolean isContinuous() {
        return false;
    }

    public void onHide() {
    }

    public void setProject(Project _project) {
        this.project = _project;
        // The project's current rate selects the matching item.
        this.currentValue = this.project.getFps();
        this.setSelectedIdentifier(this.currentValue);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {

        // Get the selected speed.
        this.currentValue = (Integer)item.getData();
    }

    public void applySpeed() {

        // The cast truncates to a whole rate.
        this.project.setFps((int)this.currentValue);
    }
}
