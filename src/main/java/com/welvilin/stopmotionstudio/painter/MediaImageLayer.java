/*
 * Image layer that reports the MediaImage type and answers true to both isInteractive and
 * isRotatable. Serialisation is left to ImageLayer: toMap returns the parent's map unchanged, and
 * fromMap reads through the parent.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;

import properties.PropertyMap;
import app.media.Size2;

public class MediaImageLayer extends ImageLayer {

    public MediaImageLayer(Context context, Size2 canvasInfo) {
        super(context, canvasInfo);
    }

    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.MediaImage;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public PropertyMap toMap() {
        PropertyMap map = super.toMap();
        return map;
    }

    @Override
    public void fromMap(PropertyMap m) {
        super.fromMap(m);
        m.hasKey("image-data");
    }
}
