package hold;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.List;
import java.util.Locale;

import app.audio.AudioFileUtils;
import app.timer.FrameCountPicker;
import app.media.Localizer;
import stopmotion.project.Frame;
import stopmotion.project.Project;

/**
 * The hold editor: how many frame slots each selected frame lasts (1 to 99), or, with the audio
 * button on, each selected frame that carries audio is held for the length of its audio.
 * Nothing changes before Done.
 */
public class HoldConfiguration extends ConfigurationContent {

    private final List<Frame> frames;
    private final Project project;
    private HoldPicker picker;
    private boolean holdForAudio;

    public HoldConfiguration(Context context, AttributeSet attrs, List<Frame> frames, Project project) {
        super(context, attrs);
        this.frames = frames;
        this.project = project;
        holdForAudio = !frames.isEmpty() && Boolean.TRUE.equals(frames.get(0).getPausedForAudio());
    }

    private boolean hasAudio() {
        for (Frame frame : frames) {
            if (frame.getAudio() != null) return true;
        }
        return false;
    }

    /**
     * A frame held for its audio takes the audio's frame count; where that is unknown (-1) it
     * keeps its duration and is no longer held for audio. The others take the picked duration.
     */
    @Override
    public void onDone() {
        super.onDone();
        int duration = picker != null ? (int) picker.currentValue : frames.isEmpty() ? 1 : frames.get(0).getDuration();
        for (Frame frame : frames) {
            if (holdForAudio && frame.getAudio() != null) {
                int length = AudioFileUtils.getFrameCount(frame, project);
                frame.setPausedForAudio(length != -1);
                if (length != -1) {
                    frame.setDuration(length);
                }
            } else {
                frame.setPausedForAudio(Boolean.FALSE);
                frame.setDuration(Math.max(1, duration));
            }
        }
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-Hold";
    }

    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIconRes(int tab) {
        return R.drawable.ic_ios_pause;
    }

    @Override
    public ViewGroup getTabContent(int tab) {
        if (picker == null) {
            picker = new HoldPicker(getContext(), null);
            int duration = frames.isEmpty() ? 1 : frames.get(0).getDuration();
            picker.selectFrameCount(Math.max(1, Math.min(99, duration)));
        }
        if (rightButton != null) {
            rightButton.setVisibility(hasAudio() ? View.VISIBLE : View.INVISIBLE);
            rightButton.setText(Localizer.translate("Audio"));
            rightButton.setSelected(holdForAudio);
            rightButton.setOnClickListener(v -> {
                holdForAudio = !holdForAudio;
                v.setSelected(holdForAudio);
            });
        }
        return picker;
    }

    /**
     * The frame-count picker (1 to 99) labelled as a hold.
     */
    static class HoldPicker extends FrameCountPicker {

        HoldPicker(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected String getItemLabel(ConfigurationItem item) {
            return String.format(Locale.US, "%s: %d", Localizer.translate("Hold Frames"), (int) item.getData());
        }
    }
}
