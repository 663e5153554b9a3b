/*
 * Hosts a waveform trim view for a frame's audio clip and writes each trim change into that clip
 * before forwarding it to a TrimListener. The waveform is loaded from a PCM conversion of the
 * clip's file. Playhead times passed in are relative to the trim start and are shifted by the
 * clip's start before they reach the inner view. setProject must be called before setAudioItem,
 * and setAudioItem before any trim or playhead call, since those use audioItem.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.welvilin.remotecamera.R;

import app.audio.AudioClip;
import app.audio.AudioMuxer;

import stopmotion.project.Frame;
import stopmotion.project.Project;

import java.io.File;

public class AudioTrimEditorView extends LinearLayout {

    private Frame audioItem;
    private Project project;
    private CAAudioTrimView trimView;
    protected TrimListener trimListener;

    public AudioTrimEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.caaudioeditorview,this);
        // The inner trim view is looked up once here; setAudioItem looks up the same id again.
        this.trimView = this.findViewById(R.id.caaudioeditor_trimview);

        // Listen for changes to the trimview.
        this.trimView.setTrimListener(new CAAudioTrimView.TrimListener() {

            @Override
            public void onTrim(int changeIndex, int startIndex, int endIndex, int previousRange) {

                // Update model to reflect new trim points.
                AudioClip audioClip = AudioTrimEditorView.this.audioItem.getAudio();
                // The trim points go straight into the frame's clip, so the model changes before
                // any listener is told.
                audioClip.setStart(startIndex);
                audioClip.setStop(endIndex);

                // Notify trim changed.
                if (trimListener != null) {
                    trimListener.onTrimChanged(changeIndex, startIndex, endIndex, previousRange);
                }
            }
        });
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setTrimListener(TrimListener listener) {
        this.trimListener = listener;
    }

    /**
     * Example: clip start 1500 and index 500 put the inner playhead at 2000. Nothing happens when
     * the frame has no clip.
     */
    public void setPlayheadToTimeIndex(int index) {

        AudioClip audioClip = this.audioItem.getAudio();
        if (audioClip != null) {
            index = index + audioClip.getStart();
            this.trimView.setPlayheadToTimeIndex(index);
        }
    }

    /**
     * Returned as the inner view reports it, without subtracting the clip start.
     */
    public int getPlayheadTimeIndex() {

        return this.trimView.getPlayheadTimeIndex();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling is passed on so the inner view cannot be dragged while audio plays.
        this.trimView.setEnabled(enabled);
    }

    public interface TrimListener {
        /**
         * Arguments are passed on exactly as the inner trim view reports them.
         */
        void onTrimChanged(int changeIndex, int startIndex, int endIndex, int previousRange);
    }

    /**
     * setProject must be called first. If PCM conversion fails, the exception is printed and no
     * audio is loaded.
     */
    public void setAudioItem(Frame audioItem) {

        this.audioItem = audioItem;

        CAAudioTrimView trimView = this.findViewById(R.id.caaudioeditor_trimview);

        AudioClip audioClip = this.audioItem.getAudio();
        AudioMuxer audioMuxer = new AudioMuxer();
        audioMuxer.setProject(this.project);
        File pcmFile = null;
        try {
            pcmFile = audioMuxer.convertToPcm(audioClip);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Load the audio data.
        trimView.loadAudio(pcmFile,audioClip.getStart(),audioClip.getStop(),(int)audioClip.getDuration());
    }
}
