package com.welvilin.stopmotionstudio.frameeditor.audio.audioeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.remotecamera.R;

import java.io.File;
import java.util.Locale;

import app.media.AppLogger;

/**
 * Visual tool to trim Audio
 */
public class CAAudioTrimView extends LinearLayout {
    // The time index where a trim was performed in the time scale.
    private int trimStartIndex;
    /**
     * The end of the trim range is in milliseconds, with -1 for the end of the audio.
     * trimStartIndex doubles as a flag: onLayout places the markers once, then sets it to -1.
     */
    private int trimEndIndex;
    // The maximum time index in the scale
    private int maxTimeIndex;
    // The playhead's time index while the waveform has no width yet, as on a tab not shown so far.
    private int unplacedPlayheadIndex;
    // Marker.
    private CAMarkerView leftMarker;
    private CAMarkerView rightMarker;
    private View playhead;
    // Trim listener.
    protected TrimListener trimListener;

    /**
     * Tool constructor
     * @param context context
     * @param attrs attribute set
     */
    public CAAudioTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.caaudiotrimview, this);
        this.playhead = findViewById(R.id.caaudiotrim_playhead);
    }

    /**
     * Move the playhead to a specific X position in the scale.
     * @param deltax X position in the scale.
     */
    private void updatePlayhead(float deltax) {
        // A disabled tool neither moves the playhead nor notifies the listener.
        if (!isEnabled()) {
            return;
        }
        playhead.setTranslationX(deltax);
        // Marker positions are read after the move, so the listener gets the current full range.
        notifyTrimChanged(deltax, leftMarker.getdX(), rightMarker.getdX());
    }

    /**
     * Format a time index to (mm:ss:SSS)
     * @param timeIndex time index in milliseconds
     * @return String formatted time
     */
    private String formatTime(float timeIndex) {
        // Example: 125500 ms gives 2 minutes, 5 seconds, 500 ms, formatted as "02:05:500".
        int seconds = ((int) (timeIndex / 1000.0f)) % 60;
        int minutes = (int) (timeIndex / 60000.0f % 60.0f);
        int mseconds = ((int) timeIndex) % 1000;
        return String.format(Locale.US, "%02d:%02d:%03d", minutes, seconds, mseconds);
    }

    /**
     * Notify on trim change
     * @param playhead playhead X position
     * @param left left marker X position
     * @param right right marker X position.
     */
    private void notifyTrimChanged(float playhead, float left, float right) {
        // Calculate marker time index.
        CAWaveformView waveView = findViewById(R.id.caaudiotrim_viewwaveform);
        float width = waveView.getWidth();
        // Pixels convert to time as position over waveform width times total duration. For
        // example, 250 px of 1000 px on a 20000 ms audio gives 5000 ms.
        float startTimeIndex = maxTimeIndex * (left / width);
        float endTimeIndex = maxTimeIndex * (right / width);
        float playheadIndex = maxTimeIndex * playhead / width;

        AppLogger.logError(String.format("%s - %s", formatTime(startTimeIndex), formatTime(endTimeIndex)));

        // Notify listener.
        if (trimListener != null) {
            // Values are truncated to whole milliseconds, and source is always 0 from here.
            trimListener.onTrim((int)playheadIndex,(int)startTimeIndex, (int)endTimeIndex, 0);
        }
    }

    /**
     * Load an audio for editing.
     * @param audioFile audio
     * @param startTimeIndex time index of the start marker.
     * @param trimOffsetIndex time index of the end marker, -1 for the end of the audio.
     * @param totalDuration total duration of the audio.
     */
    public void loadAudio(File audioFile, int startTimeIndex, int trimOffsetIndex, int totalDuration) {
        // The values are applied in onLayout, because marker positions depend on view widths that
        // are known only after layout.
        maxTimeIndex = totalDuration;
        trimStartIndex = startTimeIndex;
        trimEndIndex = trimOffsetIndex;
        unplacedPlayheadIndex = startTimeIndex;
        // Load waveform.
        final CAWaveformView waveView = findViewById(R.id.caaudiotrim_viewwaveform);
        waveView.loadWaveform(audioFile);

        // Manual marker.
        leftMarker = findViewById(R.id.caaudiotrim_markerleft);
        rightMarker = findViewById(R.id.caaudiotrim_markerright);
        final CAMarkerMiddleView middleMarker = findViewById(R.id.caaudiotrim_markermiddle);

        // Backaground.
        final RelativeLayout blackview_left = findViewById(R.id.caaudiotrim_blackout_left);
        final RelativeLayout blackview_right = findViewById(R.id.caaudiotrim_blackout_rigth);

        // Setup listeners.
        leftMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMove(float deltax) {
                // The right marker cannot come closer than one marker width to the left one.
                rightMarker.setMin(deltax + rightMarker.getWidth());

                // Set X position
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blackview_left.getLayoutParams();
                layoutParams.width = (int) leftMarker.getdX();
                blackview_left.setLayoutParams(layoutParams);

                // Dragging a marker also moves the playhead onto it.
                updatePlayhead(leftMarker.getdX());
            }
        });

        rightMarker.setMarkerListener(new CAMarkerView.MarkerListener() {
            @Override
            public void onMove(float deltax) {
                // The left marker stops half a marker width before the right one.
                leftMarker.setMax(deltax - leftMarker.getWidth() / 2.0f);

                // Set X position
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blackview_right.getLayoutParams();
                // The right shade covers from the right marker to the end of the waveform.
                layoutParams.width = (int) Math.ceil(waveView.getWidth() - rightMarker.getdX());
                layoutParams.setMarginStart((int) rightMarker.getdX());
                blackview_right.setLayoutParams(layoutParams);

                updatePlayhead(rightMarker.getdX());
            }
        });

        middleMarker.setMarkerListener(new CAMarkerMiddleView.MarkerListener() {
            @Override
            public void onMove(float deltax) {
                // The playhead is kept inside the trimmed range; a touch outside it snaps to the
                // nearer marker.
                if (deltax >= leftMarker.getdX() && deltax <= rightMarker.getdX()) {
                    updatePlayhead(deltax);
                } else if (deltax < leftMarker.getdX()) {
                    updatePlayhead(leftMarker.getdX());
                } else if (deltax > rightMarker.getdX()) {
                    updatePlayhead(rightMarker.getdX());
                }
            }
        });
    }

    /**
     * Get the playhead position in time index
     * @return time index.
     */
    public int getPlayheadTimeIndex() {
        final CAWaveformView waveView = findViewById(R.id.caaudiotrim_viewwaveform);
        float viewWidth = waveView.getWidth();
        if (viewWidth == 0) return unplacedPlayheadIndex;
        float x = playhead.getTranslationX();
        // This uses the same pixel-to-time scale as notifyTrimChanged.
        return (int)(maxTimeIndex * x / viewWidth);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs once per loadAudio, because trimStartIndex is cleared below; later layouts
        // keep the user's marker positions.
        if (trimStartIndex != -1) {
            int startIdx = trimStartIndex;
            int endIdx = trimEndIndex;
            if (endIdx == -1) {
                endIdx = maxTimeIndex;
            }
            int maxTimeIdx = maxTimeIndex;
            trimStartIndex = -1;

            final CAWaveformView waveView = findViewById(R.id.caaudiotrim_viewwaveform);
            final CAMarkerView leftMarker = findViewById(R.id.caaudiotrim_markerleft);
            final CAMarkerView rightMarker = findViewById(R.id.caaudiotrim_markerright);

            // Background.
            RelativeLayout blackview_left = findViewById(R.id.caaudiotrim_blackout_left);
            RelativeLayout blackview_right = findViewById(R.id.caaudiotrim_blackout_rigth);

            // Calculate position of the markers.
            final float viewWidth = waveView.getWidth();
            float left = startIdx / (float) maxTimeIdx * viewWidth;
            float rigth = endIdx / (float) maxTimeIdx * viewWidth;
            RelativeLayout parantLayout = findViewById(R.id.caaudiotrim_markerparent);
            // The waveform is centred in the marker parent, so markers shift by half the width
            // difference. A 1100 px parent and a 1000 px waveform give an offset of 50 px.
            leftMarker.markerOffset = (int) ((parantLayout.getWidth() - viewWidth) * 0.5f);
            rightMarker.markerOffset = leftMarker.markerOffset;

            // Update position of the left marker.
            leftMarker.setdX(left);
            leftMarker.setMin(0);
            leftMarker.setMax(rigth - leftMarker.getWidth() / 2.0f);

            // Update position of playhead.
            playhead.setTranslationX(left);

            // Update position of the right marker.
            rightMarker.setdX(rigth);
            rightMarker.setMin(left + rightMarker.getWidth());
            rightMarker.setMax(viewWidth + leftMarker.getWidth());

            // Configure background.
            // Left.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) blackview_left.getLayoutParams();
            layoutParams.width = (int) leftMarker.getdX();
            blackview_left.setLayoutParams(layoutParams);

            // Right.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) blackview_right.getLayoutParams();
            layoutParams1.width = (int) Math.ceil(waveView.getWidth() - rightMarker.getdX());
            layoutParams1.setMarginStart((int)rightMarker.getdX());
            blackview_right.setLayoutParams(layoutParams1);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // INVISIBLE keeps the markers' layout space while they are hidden.
        super.setEnabled(enabled);
        // No markers until loadAudio has run; it is skipped when the clip cannot be converted.
        if (leftMarker == null) {
            return;
        }
        // Configure markers.
        leftMarker.setEnabled(enabled);
        rightMarker.setEnabled(enabled);

        // Show or hide the markers.
        leftMarker.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        rightMarker.setVisibility(enabled ? View.VISIBLE: View.INVISIBLE);
    }

    /**
     * Set tool playhead to a time index position.
     * @param timeIndex time index position.
     */
    public void setPlayheadToTimeIndex(int timeIndex) {
        final CAWaveformView waveform = findViewById(R.id.caaudiotrim_viewwaveform);
        int deltaX = waveform.getWidth();
        // This is the inverse of getPlayheadTimeIndex and moves the playhead without notifying the
        // listener.
        unplacedPlayheadIndex = timeIndex;
        float factor = (float)timeIndex / (float)maxTimeIndex;
        float x = factor * deltaX;
        playhead.setTranslationX(x);
    }

    /**
     * Set a listener.
     * @param listener tool listener.
     */
    public void setTrimListener(TrimListener listener) {
        trimListener = listener;
    }

    public interface TrimListener {
        /**
         * Called when indicator position change.
         *
         * @param playhead time index position of the indicator.
         * @param markerOneTimeIndex time index position for the first marker.
         * @param markerTwoTimeIndex time index position of the second marker.
         * @param source source of the change.
         */
        void onTrim(int playhead,int markerOneTimeIndex, int markerTwoTimeIndex, int source);
    }

}
