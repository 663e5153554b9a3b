/*
 * Fills the canvas with either a named image asset or a solid colour, chosen by the one string
 * kept in `color`. setImageBackgroundName is the single entry point: it first tries the string as
 * an asset name and only then parses it as a colour. toMap writes the string back as a colour map
 * when it begins with '#' and as an "image" value otherwise. fromMap and loadState read either
 * form and send it back through setImageBackgroundName.
 */
package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.media.AppLogger;
import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.Size2;
import properties.PropertyMap;
import app.media.ColorUtils;

@SuppressLint("ViewConstructor")
public class BackgroundLayer extends ImageLayer {


    private String color;

    public BackgroundLayer(Context context, Size2 canvasSize) {
        super(context, canvasSize);
        // Applied before setupLayer so the layer starts with a default colour string; no asset has
        // that name, so it ends up parsed as a colour.
        this.setImageBackgroundName("#e44913");
        setupLayer();
    }


    @Override
    public Bitmap getThumbnail() {
        Bitmap thumbnail =  super.getThumbnail();

        if(thumbnail != null) {
            return thumbnail;
        }

        // No image thumbnail, fill one with the background colour.
        if(color != null) {

            // The fallback thumbnail is always 160x160, whatever the canvas size.
            thumbnail = Bitmap.createBitmap(160,160, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(thumbnail);
            Paint paint = new Paint();
            try {
                // When `color` holds an asset name that gave no image, parseColor throws and the
                // method returns null rather than a blank bitmap.
                paint.setColor(Color.parseColor(color));
            }
            catch (IllegalArgumentException e) {
                AppLogger.logException(e);
                return null;
            }
            canvas.drawRect(0,0,thumbnail.getWidth(), thumbnail.getHeight(), paint);
        }

        return thumbnail;
    }

    @Override
    public boolean isScalable() {
        return true;
    }

    @Override
    public boolean isRotatable() { return true; }



    @Override
    public PropertyMap toMap() {
        PropertyMap superData = super.toMap();
        // A missing string is replaced by the default, and the field itself is updated too, not
        // just the saved map.
        if (color == null) {
            color = "#e44913";
        }

        // The leading '#' is the only test for colour versus asset name.
        if (color.startsWith("#")) {
            superData.put("background-color", ColorUtils.toColorMap(Color.parseColor(color)));
        }
        else {
            superData.putValue("image", color);
        }

        return superData;
    }

    @Override
    public void fromMap(PropertyMap data) {
        super.fromMap(data);

        if (data.hasKey("image")) {
            color = data.get("image").toString();
            this.setImageBackgroundName(color);
        }
        // This is checked after "image", so when a map has both keys the colour wins.
        if (data.hasKey("background-color")) {

            PropertyMap colorMap = (PropertyMap) data.get("background-color");
            int c = ColorUtils.fromColorMap(colorMap);

            // Whatever the map holds ends up as a hex string, so a later toMap takes the '#'
            // branch.
            color = ColorUtils.toHexString(c);
            this.setImageBackgroundName(color);
        }
    }



    public void setImageBackgroundName(String colorName) {

        color = colorName;

        Size2 baseRes = DeviceInfo.getRecommendedResolution();
        // The asset lookup comes first, so a string that names an asset is never treated as a
        // colour.
        Bitmap image = MediaFileManager.getInstance().loadImageAsset(
                colorName,
                baseRes);

        if (image != null) {
            setImage(image);
            // A transparent background keeps an earlier colour from showing through the image.
            setImageBackgroundColor(Color.TRANSPARENT);
            return;
        }

        // Any previous image is cleared before the colour is tried. If parsing fails, the layer is
        // left with no image and its old background colour.
        setImage(null);

        try {
            int iColor = Color.parseColor(colorName);
            setImageBackgroundColor(iColor);
        }
        catch (Exception e) {
            AppLogger.logException(e);
        }
    }


    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.Background;
    }

    @Override
    public void loadState(PropertyMap layerState) { this.fromMap(layerState); }

}
