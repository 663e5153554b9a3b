/*
 * Single-tab settings panel that edits a painter layer's opacity through a reused
 * OpacityConfiguration view. setLayer must be called before getTabContent, which reads and writes
 * that layer's alpha.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationContent;

import java.util.ArrayList;

public class GuideMediaImageSettingsView extends ConfigurationContent {

    private OpacityConfiguration opacityView;
    private PainterLayer layer;

    @Override
    public int getTabCount() { return 1; }


    @Override
    public int getTabIconRes(int index) {
        // Only one icon is listed, so only index 0 is valid; any other index throws
        // IndexOutOfBoundsException.
        ArrayList<Integer> tabs = new ArrayList<>();
        tabs.add(R.drawable.ic_opacity);
        return tabs.get(index);
    }

    @Override
    public ViewGroup getTabContent(int index) {

        rightButton.setVisibility(INVISIBLE);

        // The opacity view is built once and reused. Each call reloads the current alpha and
        // replaces the listener.
        if(opacityView == null) {
            opacityView = new OpacityConfiguration(getContext(), null);
        }

        opacityView.setOpacity(layer.getAlpha());
        opacityView.setOpacitySelectionViewListener((opacity) -> {
            setOpacity(opacity);
        });

        return opacityView;

    }

    public GuideMediaImageSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public String getConfigurationID() { return "Configuration-GuideMediaImageSettings"; }


    private void setOpacity(float opacity) {
        // Sets the layer view's alpha directly, so the change shows at once.
        layer.setAlpha(opacity);
    }

    public void setLayer(PainterLayer layer) {
        this.layer = layer;
    }
}
