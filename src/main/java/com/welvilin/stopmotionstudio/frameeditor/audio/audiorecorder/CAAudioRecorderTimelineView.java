/*
 * Draws a strip of vertical bars, one per amplitude sample, while audio is recorded. Each new bar
 * is placed to the right of the horizontal centre, and the whole strip is shifted left by the same
 * amount so the newest bar sits at the centre. reset clears the strip, and setPlayhead scrolls it
 * to a time.
 */
package com.welvilin.stopmotionstudio.frameeditor.audio.audiorecorder;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.remotecamera.R;

public class CAAudioRecorderTimelineView extends FrameLayout {

    /**
     * Total width in pixels of the bars added since the last reset.
     */
    private int offset = 0;
    private final int barWidth = 2;
    private final ViewGroup stackView;
    private final View rootView;

    public CAAudioRecorderTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.caaudiorecordertimelineview,this);
        this.stackView = this.findViewById(R.id.caaudiorecorderview_stackview);
        this.rootView = this.findViewById(R.id.caaudiorecorderview_root);
    }

    public void addAmplitude(double amplitude) {

        // Scale the amplitude value.
        amplitude = amplitude * 2;
        // Example: amplitude 30 is doubled to a 60 pixel bar.
        float height = (float)amplitude;

        View view = new View(this.getContext(),null);
        view.setBackgroundColor(Color.parseColor("#67a8d0"));
        this.stackView.addView(view);
        view.getLayoutParams().width = barWidth;
        view.getLayoutParams().height = (int)height;

        // Example: a 400 pixel wide root puts the first bar at x 200, the next at 202.
        int xoffset = (int)(this.rootView.getWidth() * 0.5);
        float hOffset = this.stackView.getHeight();
        view.setX((float)xoffset + (float)offset);
        // Centres the bar vertically: a 100 pixel strip and a 60 pixel bar give y 20.
        view.setY((float)(hOffset * 0.5 - height * 0.5));

        this.stackView.setX(offset * -1);

        offset += barWidth;
    }

    public void reset() {
        this.offset = 0;
        this.stackView.setX(0);
        this.stackView.removeAllViews();
    }

    public void setPlayhead(int lengthInMs) {
        // Scrolls 2 pixels per 100 ms: 1500 ms shifts the strip 30 pixels left.
        int offset = lengthInMs * barWidth / 100;
        this.stackView.setX(offset * -1);
    }
}
