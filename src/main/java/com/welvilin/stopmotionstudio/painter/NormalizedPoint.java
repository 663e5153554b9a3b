/*
 * Holds a point in canvas units and stores it as fractions of a reference size. For example, x 480
 * with width 1920 is stored as 0.25, and reading 0.25 back against width 1280 gives 320. A zero
 * width or height gives an infinite or NaN fraction.
 */
package com.welvilin.stopmotionstudio.painter;

import app.media.Size2;
import properties.CanvasArray;
import properties.CanvasValue;

public class NormalizedPoint {

    public float x;

    public float y;

    public NormalizedPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    CanvasArray toStoredValue(Size2 refSize) {
        CanvasArray convertedPoint = new CanvasArray(2);
        convertedPoint.setValue(0, x/refSize.getWidth());
        convertedPoint.setValue(1, y/refSize.getHeight());
        return convertedPoint;
    }

    NormalizedPoint(CanvasArray point, Size2 refSize) {
        float xx = ((CanvasValue) point.getValue(0)).floatValue();
        this.x =  xx * (float) refSize.getWidth();

        float yy = ((CanvasValue) point.getValue(1)).floatValue();
        this.y = yy * (float) refSize.getHeight();
    }
}
