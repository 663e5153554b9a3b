/*
 * Specialises the effect strip for the project settings dialog. setProject takes a preview image
 * from the project's playhead frame, preselects the project's current filter and sets the title. A
 * selection is stored in selectedEffect and broadcast as a change notification right away, but the
 * project changes only when applySelectedEffect is called. postEffectNotification rebroadcasts the
 * filter still stored in the project, for use when the choice is abandoned.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Hashtable;

import app.media.BroadcastHelper;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.Size2;
import com.welvilin.stopmotionstudio.frameeditor.FrameImageProducer;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import stopmotion.project.Frame;
import stopmotion.project.Project;

public class MovieEffectView extends MovieEffectSelectionView {

    private int selectedEffect;
    private Project project;

    public MovieEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        // Uses the item's order rather than its data and skips the parent's listener call; the
        // broadcast carries the order under the EFFECT key.
        selectedEffect = item.getOrder();

        BroadcastHelper.sendBroadcastWithData(getContext(), "NotificationDidChangeMovieEffect", new Hashtable<String, Object>() {{put("EFFECT", selectedEffect);}});
    }

    /**
     * Must run before thumbnails are drawn, since it replaces sampleBitmap, and before the apply
     * or post methods, which dereference project.
     */
    public void setProject(Project project) {
        this.project = project;
        FrameImageProducer imageProducer = new FrameImageProducer(project);
        Frame frame = this.project.getFrameList().getPlayhead();
        // A capture frame takes the project's thumbnail at 110 by 110 dp; any other frame is
        // rendered through FrameImageProducer.
        if (frame.getType() == Frame.FrameType.FrameTypeCapture) {
            sampleBitmap = this.project.getThumbnail(FrameImageProducer.ImageProducerType.ImageProducerTypeThumb, new Size2(DeviceInfo.dpToPx(110), DeviceInfo.dpToPx(110)));
        } else {
            sampleBitmap = imageProducer.thumbnail(frame);
        }

        selectedEffect = this.project.getMovieFilter();
        setSelectedIndex(selectedEffect);

        title = Localizer.translate("Filter");
    }

    public void postEffectNotification() {
        BroadcastHelper.sendBroadcastWithData(getContext(), "NotificationDidChangeMovieEffect", new Hashtable<String, Object>() {{put("EFFECT", project.getMovieFilter());}});
    }

    public void applySelectedEffect() {
        // Writes the pending choice; until this runs, the project keeps its previous filter.
        project.setMovieFilter(selectedEffect);
    }
}
