package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import properties.CanvasValue;
import properties.PropertyMap;
import app.media.AppLogger;
import app.media.ColorUtils;
import app.media.DeviceInfo;
import app.media.Size2;

/**
 * Grid guide layer.
 *
 */

public class GridGuideLayer extends PainterLayer {

    /**
     * Constructor
     * @param context   App context.
     * @param resolution    Resolution (size) of layer.
     */
    public GridGuideLayer(Context context, Size2 resolution) {
        // Builds the preview first, because resetDefaults calls updatePreview, which writes into
        // previewView.
        super(context, resolution);

        // Create preview view.
        previewView = new ImageView(context);
        // The preview fills the parent, and CENTER_CROP scales the rendered grid to cover it.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewView.setLayoutParams(layoutParams);
        previewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Disabled, so the preview does not take touches meant for the layer.
        previewView.setEnabled(false);
        addView(previewView);

        // Reset values.
        resetDefaults();

        // Runs after the defaults are set, so the first refresh sees the 3x3 white grid.
        setupLayer();
    }

    /*
        Internal variables.
     */
    private int rowsAndColumns;
    /**
     * Held as a hex string. Color.parseColor must accept it, or toMap throws.
     */
    private String color;

    // Preview view.
    private final ImageView previewView;
    // Grid thumbnail.
    private Bitmap thumbnail;

    /**
     * Update grid preview.
     */
    private void updatePreview() {
        Size2 size2d;
        // The resolution chosen here only affects the preview bitmap, not the layer's own
        // resolution.
        Size2 size2dHD = new Size2(1920, 1080);

        Size2 size2dLow = new Size2(1280, 720);
        if (DeviceInfo.is1080pSupported()) {
            size2dLow = size2dHD;
        }


        size2d = size2dLow;
        // Below API level 26 the preview always renders at 640x360, overriding the device check
        // above.
        if (Build.VERSION.SDK_INT < 26) {
            size2d = new Size2(640, 360);
        }

        // A fully transparent background lets the content under the layer show between the lines.
        Bitmap preview = renderGrid(rowsAndColumns, size2d, color, "#00000000", 1.0f);

        previewView.setImageBitmap(preview);
        thumbnail = null;
    }

    /**
     * Reset values.
     */
    @Override
    public void resetDefaults()
    {
        // The base defaults are restored before the grid values.
        super.resetDefaults();

        // Reset grid layer defaults.
        color = "#ffffff";
        // Three means three rows and three columns, which is two lines in each direction.
        rowsAndColumns = 3;

        // Update preview.
        updatePreview();
    }

    /**
     * Create a thumbnail for the grid layer.
     * @return Returns a bitmap that can be used a thumbnail.
     */
    @Override
    public Bitmap getThumbnail() {
        // Get a thumbnail of selected grid
        if (thumbnail == null) {
            // Rendered on first request and reused until the grid values change.
            Size2 size = new Size2(200, 200);
            // Create thumbnail
            Bitmap bitmapThumbnail = renderGrid(rowsAndColumns, size, "#FFFFFF", "#000000", 2);

            thumbnail = bitmapThumbnail;
        }

        return thumbnail;
    }

    /**
     * Get the PainterLayer type.
     *
     * @return Return the PainterLayer type.
     */
    @Override
    public PainterLayerType getPainterLayerType() {
        // Tells callers to treat this layer as the grid guide.
        return PainterLayerType.GuideGrid;
    }

    /**
     * Convert layer to property map.
     *
     * @return  Return the PropertyMap.
     */
    @Override
    public PropertyMap toMap() {
        PropertyMap settings = super.toMap();

        // Rows and columns share one value, stored under the single key grid-rows.
        settings.putInt("grid-rows", rowsAndColumns);
        // The color is stored as a color map rather than the hex string held in memory.
        settings.put("grid-color", ColorUtils.toColorMap(Color.parseColor(this.color)));

        return settings;
    }

    /**
     * Apply PropertyMap to the current layer.
     *
     * @param settings  PropertyMap.
     */
    @Override
    public void fromMap(PropertyMap settings) {
        // Missing keys keep the current values rather than falling back to the defaults.
        super.fromMap(settings);
        // Get values...

        if (settings.hasKey("grid-rows")) {
            CanvasValue gridRowsItem = (CanvasValue) settings.get("grid-rows");
            // A null item under the key also leaves the current count in place.
            if (gridRowsItem != null)
                this.rowsAndColumns = gridRowsItem.intValue();
        }

        if (settings.hasKey("grid-color")) {
            PropertyMap gridColorMap = (PropertyMap) settings.get("grid-color");
            this.color = ColorUtils.toHexString(ColorUtils.fromColorMap(gridColorMap));
        }

        // Refreshes once after both values are applied.
        updatePreview();
    }

    /**
     * Render grid.
     *
     * @param rowsAndColumns Number of rows and columns to render grid.
     * @param size Size2d of rendered grid.
     * @param lineColor Line color to render grid.
     * @param backgroundColor Background color to render grid.
     * @param strokeWidth Stroke width of the grid lines.
     * @return Return grid as bitmap.
     */
    public Bitmap renderGrid(int rowsAndColumns, Size2 size, String lineColor, String backgroundColor, float strokeWidth) {
        // Logs every render with its size, at error level.
        AppLogger.logErrorf("Render %f:%f", size.getWidth(), size.getHeight());

        Bitmap bitmap = Bitmap.createBitmap((int) size.getWidth(), (int) size.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas gridCanvas = new Canvas(bitmap);

        Paint paint = new Paint();

        // Paint the background.
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor(backgroundColor));
        backgroundPaint.setStyle(Paint.Style.FILL);
        // drawPaint covers the whole bitmap with the background before any lines are drawn.
        gridCanvas.drawPaint(backgroundPaint);

        paint.setColor(Color.parseColor(lineColor));
        paint.setStrokeWidth(strokeWidth);

        // Render columns
        float step = ((int) size.getWidth()) / ((float) rowsAndColumns);
        // Only the inner lines are drawn, starting at i = 1. For a width of 1920 and 3 columns,
        // the step is 640 and lines fall at 640 and 1280. Values below 2 draw no lines.
        for (int i=1; i < rowsAndColumns; ++i) {
            float xAxis = step * i;

            // Each vertical line spans the full bitmap height.
            gridCanvas.drawLine(xAxis, 0, xAxis, (int)size.getHeight(), paint);
        }

        // Render rows
        step = (((int)size.getHeight()) / ((float) rowsAndColumns));
        for (int i=1; i < rowsAndColumns; ++i) {
            float yAxis = step * i;

            gridCanvas.drawLine(0, yAxis, (int) size.getWidth(), yAxis, paint);
        }

        return bitmap;
    }

    /**
     * Set graph layer color.
     *
     * @param color Color you want to set.
     */
    @Override
    public void setColor(String color) {
        // Takes a hex string, which must stay parseable by Color.parseColor.
        this.color = color;
        updatePreview();
    }

    /**
     * Set number of rows and columns you want to set.
     *
     * @param rowsAndColumns Number of rows and columns you want to set.
     */
    public void setRowsAndColumns(int rowsAndColumns) {
        this.rowsAndColumns = rowsAndColumns;
        updatePreview();
    }

    /**
     * Get current graph layer color
     *
     * @return Returns the current graph layer color.
     */
    @Override
    public String getColor() {
        return this.color;
    }

    /**
     * Get current number of rows and columns.
     *
     * @return Returns the number of rows and columns of layer.
     */
    public int getRowsAndColumns() {
        return rowsAndColumns;
    }

    /**
     * Returns if the layer can be exported or not.
     *
     * @return Returns true, when the layer can be exported.
     */
    @Override
    public boolean isExportable() {
        // A guide grid is only shown while editing and is never part of the export.
        return false;
    }
}
