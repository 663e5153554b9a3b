/*
 * Draws the audio track: a wave bitmap at the origin when one is set, then a small filled circle
 * at each clip start in positions, which CATimelineView gives in dp.
 */
package com.welvilin.stopmotionstudio.frameeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import app.media.DeviceInfo;

public class CATimelineAudioView extends View {
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (waveBitmap != null) {
            canvas.drawBitmap(waveBitmap,0,0,null);
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#01ffd7"));
        // Without positions, only the wave bitmap is drawn.
        if (this.positions == null) return;

        for (Integer pos: this.positions) {
            // Positions are in dp and are converted here. At density 2, pos 50 gives a circle
            // centred at x 103 and y 16 with radius 6.
            float x = DeviceInfo.dpToPx(pos) + DeviceInfo.dpToPx(3)/2;
            float y = DeviceInfo.dpToPx(8);
            float r = DeviceInfo.dpToPx(3);
            canvas.drawCircle(x,y,r,paint);
        }
    }

    private Bitmap waveBitmap;
    private List<Integer> positions;

    public CATimelineAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    /**
     * Keeps the list itself; the caller must invalidate to get a redraw.
     */
    public void setAudioPositions(List<Integer> list) {
        this.positions = list;
    }
}
