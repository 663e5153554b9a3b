/*
 * Provides a four-tab settings panel for a paint brush and its draw layer: brush size, brush width
 * (shown as opacity), brush color, and layer alpha. setBrush keeps a reference to the caller's
 * brush and copies its color, size and width, so onCancel can put those three fields back.
 * getTabContent builds each tab's control once and then reuses it. Each time a tab is shown, its
 * control is refreshed from the current brush or layer, and its listener writes changes straight
 * back and redraws the preview. setBrush, setBrushPreview and setDrawLayer must all be called
 * before any tab is shown, because getTabContent and the listeners dereference those fields.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSliderSelectionView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

import app.media.ColorUtils;
import app.media.Localizer;

public class BrushConfiguration extends ConfigurationContent {

    //
    // Definicion de conexto
    //
    private PaintBrush brush;
    /**
     * Only the fourth tab uses this layer: it reads and writes the layer's alpha directly, with no
     * preview update.
     */
    private DrawLayer drawLayer;

    //
    // Preview del brush
    //
    private CAPainterBrushPreview brushPreview;


    //
    // Content for tabs
    //
    private CaseSliderSelectionView sizeConfiguration;          // Tab brusk size
    /**
     * This tab edits brush.width, not a separate opacity field, as setOpacity and setWidth in
     * getTabContent show.
     */
    private OpacityConfiguration brushOpacityView;              // Tab brush opacity
    private ColorSelectionView colorPickerView;                 // Tab brush color
    /**
     * This control edits drawLayer alpha, and onCancel does not undo those changes.
     */
    private OpacityConfiguration layerOpacityView;              // Tab layer opacity

    /**
     * Holds the snapshot taken in setBrush and stays null until then, so onCancel does nothing if
     * setBrush was never called.
     */
    private PaintBrush brushBackup;

    /**
     * Edits made through the tabs land on this same brush object; the backup copies only color,
     * size and width.
     */
    public void setBrush(PaintBrush brushSettings) {
        this.brush = brushSettings;
        brushBackup = new PaintBrush();
        brushBackup.color = this.brush.color;
        brushBackup.size = this.brush.size;
        brushBackup.width = this.brush.width;
    }

    public void setBrushPreview(CAPainterBrushPreview preview) {
        this.brushPreview = preview;
    }

    public void setDrawLayer(DrawLayer layer) {
        this.drawLayer = layer;
    }

    /**
     * Constructor de la vista
     *
     * @param context Contexto
     */
    public BrushConfiguration(Context context,AttributeSet attrs) {
        super(context,attrs);
    }

    /**
     * Cantidad de tabs en la vista
     *
     * @return Cantidad de tabs
     */
    @Override
    public int getTabCount() {
        // Must match the four icons in getTabIconRes and the four cases in getTabContent.
        return 4;
    }

    /**
     * ID de la configuración
     */
    @Override
    public String getConfigurationID() {
        return "Configuration-Brush";
    }


    @Override
    public void onCancel() {

        // Copies back only color, size and width; the preview and the layer alpha are left as they
        // are.
        if (brushBackup!=null) {
            this.brush.color =  brushBackup.color;
            this.brush.size = brushBackup.size;
            this.brush.width =  brushBackup.width;
        }

    }

    /**
     * Devuelve el ìcono de la pestaña
     *
     * @param index Index de la pestaña
     *
     * @return Id del ícono
     */
    @Override
    public int getTabIconRes(int index) {

        // The list is rebuilt on every call; an index outside 0..3 makes List.get throw
        // IndexOutOfBoundsException.
        List<Integer> tabIcons = new ArrayList<>();
        tabIcons.add(R.drawable.ic_brush_size);
        tabIcons.add(R.drawable.ic_brush_opacity);
        tabIcons.add(R.drawable.ic_color);
        tabIcons.add(R.drawable.ic_opacity);

        return tabIcons.get(index);
    }

    /**
     * Crea la vista dinamicamente de la pestaña solicitada (lazy load)
     *
     * @param index Index de la pestaña
     *
     * @return El layout de la pestaña correspondiente.
     */
    @Override
    public ViewGroup getTabContent(int index) {

        // The right button is hidden on every tab switch, and only the color tab (case 2) passes
        // it to its picker.
        rightButton.setVisibility(INVISIBLE);

        switch (index) {
            case 0: {

                // Brush size
                if (sizeConfiguration == null) {
                    // Crea el control
                    sizeConfiguration = new CaseSliderSelectionView(getContext(),null);

                    // Modifica sus propiedades
                    sizeConfiguration.minValue = 0;
                    // Range 0..100 in steps of 5; the currentValue of 0 set here is replaced by
                    // setValue below each time the tab is shown.
                    sizeConfiguration.maxValue = 100;
                    sizeConfiguration.step = 5;
                    sizeConfiguration.currentValue = 0;
                    sizeConfiguration.title = Localizer.translate("Size");
                    sizeConfiguration.continuous = true;

                    // Agrega el listener
                    sizeConfiguration.setSelectionViewListener(new CaseSelectionView.SelectionListener() {
                        @Override
                        public void onValueChanged(float value) {
                            // The slider's float is truncated to an int, so 37.8 becomes size 37.
                            brush.setSize((int)value);
                            brushPreview.setBrush(brush);
                        }

                    });

                    // Recrea los items del control
                    sizeConfiguration.rebuildItems();
                }
                // Runs on every call, not only when the control is created, so reopening the tab
                // shows the brush's current size.
                sizeConfiguration.setValue(this.brush.size,false);
                return sizeConfiguration;
            }

            case 1: {
                // Brush opacity
                if (brushOpacityView == null) {
                    brushOpacityView = new OpacityConfiguration(getContext(),null);
                }
                brushOpacityView.setOpacity(this.brush.width);
                // Unlike the size tab, this listener is replaced every time the tab is shown.
                brushOpacityView.setOpacitySelectionViewListener(new OpacityConfiguration.OpacitySelectionListener() {
                    @Override
                    public void onOpacitySelected(float opacity) {
                        brush.setWidth(opacity);
                        brushPreview.setBrush(brush);
                    }
                });
                return brushOpacityView;
            }
            case 2: {
                // Brush color
                if (colorPickerView == null) {
                    colorPickerView = new ColorSelectionView(getContext(),null);
                }
                colorPickerView.setColorPickerButton(rightButton);
                // The picker works with hex strings; the listener turns them back into an int with
                // Color.parseColor, which throws IllegalArgumentException on a string it cannot
                // parse.
                colorPickerView.setColor(ColorUtils.toHexString(this.brush.color));
                colorPickerView.setColorSelectionViewListener(new ColorSelectionView.ColorSelectionListener() {
                    @Override
                    public void onColorSelected(String color) {

                        // Generar el brush y aplicarlo.
                        brush.setColor(Color.parseColor(color));
                        brushPreview.setBrush(brush);
                    }
                });
                return colorPickerView;
            }

            case 3: {

                // Layer opacity
                if (layerOpacityView == null) {
                    layerOpacityView = new OpacityConfiguration(getContext(),null);
                }
                // Layer changes take effect on drawLayer at once and are not restored by onCancel.
                layerOpacityView.setOpacity(this.drawLayer.getAlpha());
                layerOpacityView.setOpacitySelectionViewListener(new OpacityConfiguration.OpacitySelectionListener() {
                    @Override
                    public void onOpacitySelected(float opacity) {
                        drawLayer.setAlpha(opacity);
                    }
                });
                return layerOpacityView;
            }
            default:
                // Any index other than 0..3 gets no content.
                return null;
        }
    }
}
