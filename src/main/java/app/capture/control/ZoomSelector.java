/*
 * Drives zoom as a continuous slider from 1x up to the source's maximum, capped at 10x, in 0.25
 * steps, plus an optional tab row of the source's preset zoom factors. Slider changes set the zoom
 * on the source. They also select the tab whose factor is within 0.01 of the value, or clear the
 * tab selection if none matches. Tapping a tab moves the slider to that factor. bindSource must
 * run before setMiddleTab, which reads the source's zoom factors.
 */
package app.capture.control;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.media.MathUtils;

public class ZoomSelector extends ConfigurationSelectorView {
    private CaptureSource source;
    private TabLayout tabLayout;

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return "";
    }

    @Override
    protected void onValueChanged(float value) {
        source.setZoom(value);

        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab t = tabLayout.getTabAt(i);
                if (t != null && t.getTag() != null) {
                    // Tags are the Double factors set in setMiddleTab.
                    Double f = (Double)t.getTag();
                    if (MathUtils.nearlyEqualWithin(value, f, 0.01)) {
                        t.select();
                        return;
                    }
                }
            }

            // No preset matches, so any selected tab is cleared rather than left showing a factor
            // that no longer applies.
            if (tabLayout.getSelectedTabPosition() != -1) {
                tabLayout.selectTab(null, false);
            }
        }
    }

    @Override
    protected String formatValue(float value) {
        return "";
    }

    @Override
    protected boolean isContinuous() {
        return true;
    }

    public void setMiddleTab(TabLayout layout) {
        tabLayout = layout;
        List<Double> options = source.getZoomFactors();

        for (Double factor: options) {
            TabLayout.Tab t = layout.newTab();
            t.setText(String.format(Locale.US, "%.1fx", factor));
            t.setTag(factor);

            layout.addTab(t, false);
        }

        layout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setSelectedIdentifier(tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the same tab also moves the slider back to its factor after it was
                // dragged away.
                setSelectedIdentifier(tab.getTag());
            }
        });
    }

    public void bindSource(CaptureSource source) {
        this.source = source;

        // Create linear list.
        float min = 1.0F;
        // The current zoom is raised to at least 1x so it stays inside the range.
        float cur = Math.max(source.getZoomValue(), min);
        float max = source.getMaxZoom();
        // Example: a max of 8 gives (8 - 1) / 0.25 = 28 steps and 29 items. A max above 10 is
        // capped, giving 36 steps and 37 items. A max of 1 or less gives one item at 1x.
        if (max > 10.0F) {
            max = 10.0F;
        }
        else {
            max = source.getMaxZoom();
            if (max <= min) max = 1.0F;
        }

        float step = 0.25F;
        int numberOfSteps = (int)((max - min) / step);

        this.minValue = min;
        this.maxValue = max;
        this.step = step;
        this.currentValue = cur;
        this.title = "";

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        for(int i = 0; i <= numberOfSteps; i++) {
            float v = min + (float)i * step;
            ConfigurationItem item = new ConfigurationItem(v);
            // Only even items get a label, so titles read 1.0x, 1.5x, 2.0x and the quarter steps
            // stay blank.
            if (i % 2 == 0) {
                String title = String.format(Locale.US, "%.1fx", v);
                item.setTitle(title);
            }
            else {
                item.setTitle("");
            }

            items.add(item);
        }

        setSelectionItems(items);
        setValue(currentValue, false);
    }

    public ZoomSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
