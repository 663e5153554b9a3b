package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;
import java.util.List;

/**
 * GridSettingsView
 *
 * This class implements the settings for the guide grid.
 */
public class GridSettingsView extends ConfigurationContent {

    // Views
    private GridSelectionView gridPanel;
    private ColorSelectionView colorPanel;
    private OpacityConfiguration opacityPanel;

    // Layer
    private GridGuideLayer layer;

    /**
     * See superclass for details.
     */
    @Override
    public int getTabIconRes(int index) {
        // The order here must match getTabContent: 0 is grid, 1 is color and 2 is opacity. An
        // index outside 0..2 throws.
        List<Integer> tabs = new ArrayList<Integer>();
        tabs.add(R.drawable.ic_grid_on);
        tabs.add(R.drawable.ic_color);
        tabs.add(R.drawable.ic_opacity);

        return tabs.get(index);
    }

    /**
     * See superclass for details.
     */
    @Override
    public ViewGroup getTabContent(int index) {
        // The right button is hidden for every tab. Only the color tab hands it to its panel.
        this.rightButton.setVisibility(View.INVISIBLE);
        switch (index) {
            case 0:
                // The panels are created once and reused. Each time a tab opens, its panel is
                // refreshed from the layer and its listener is reattached.
                if (this.gridPanel == null) {
                    this.gridPanel = new GridSelectionView(getContext(), null);
                }
                // setLayer must be called before any tab is opened.
                this.gridPanel.setGrid(this.layer.getRowsAndColumns());
                this.gridPanel.setPainterGuideGridSelectionListener(rowsAndColumns -> applyGridRowsAndColumns(rowsAndColumns));
                return this.gridPanel;

            case 1:
                if (this.colorPanel == null) {
                    this.colorPanel = new ColorSelectionView(getContext(), null);
                }
                this.colorPanel.setColorPickerButton(this.rightButton);
                this.colorPanel.setColor(this.layer.getColor());
                this.colorPanel.setColorSelectionViewListener(color -> applyColor(color));
                return this.colorPanel;

            case 2:
                if (this.opacityPanel == null) {
                    this.opacityPanel = new OpacityConfiguration(getContext(), null);
                }
                this.opacityPanel.setOpacity(this.layer.getAlpha());
                this.opacityPanel.setOpacitySelectionViewListener(opacity -> applyOpacity(opacity));
                return this.opacityPanel;

        }
        // An unknown tab index yields no content.
        return null;
    }

    /**
     * Main constructor
     *
     * @param context Android context.
     * @param attrs   Android attribute set.
     */
    public GridSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the grid rows and cols.
     *
     * @param value The rows and cols value.
     */
    private void applyGridRowsAndColumns(int value) {
        // Changes go straight to the layer as they are made, with no copy kept to revert to.
        this.layer.setRowsAndColumns(value);
    }

    /**
     * Set the grid color.
     *
     * @param value The color value.
     */
    private void applyColor(String value) {
        this.layer.setColor(value);
    }

    /**
     * Set the grid opacitiy.
     *
     * @param value The opacity value.
     */
    private void applyOpacity(float value) {
        this.layer.setAlpha(value);
    }

    /**
     * See superclass for details.
     */
    @Override
    public int getTabCount() {
        // This must match the number of icons in getTabIconRes.
        return 3;
    }

    @Override
    public String getConfigurationID() {
        return "Configuration-GridSettings";
    }

    /**
     * This layer is the one all three tabs read from and write to.
     */
    public void setLayer(GridGuideLayer layer) {
        this.layer = layer;
    }
}
