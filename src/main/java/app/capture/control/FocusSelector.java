/*
 * Shows focus as a continuous slider between the source's minimum and maximum focus, with tick
 * items numbered from zero. bindSource sets the range, step and current value on the base view,
 * builds the items, then positions the slider. Later slider changes reach onValueChanged, which
 * writes currentValue to the source.
 */
package app.capture.control;

import android.content.Context;
import android.util.AttributeSet;

import app.media.Localizer;
import com.welvilin.stopmotionstudio.capture.CaptureSource;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FocusSelector extends ConfigurationSelectorView {
    private CaptureSource source;

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return Localizer.translate("Focus");
    }

    @Override
    protected void onValueChanged(float value) {
        source.setFocus(currentValue);
    }

    @Override
    protected boolean isContinuous() {
        return true;
    }

    @Override
    protected String formatValue(float value) {
        return Localizer.translate("Focus");
    }

    public void bindSource(CaptureSource source) {
        this.source = source;

        // Bind values.
        float min = source.getMinFocus();
        float max = source.getMaxFocus();
        float cur = source.getFocusValue();

        float diff = max - min;
        // stepForRange is inherited from the base view and turns the focus span into an item
        // spacing.
        float step = stepForRange(diff);

        this.minValue = min;
        this.maxValue = max;
        this.step = step;
        this.currentValue = cur;
        this.title = Localizer.translate("Focus");

        // The division is truncated, so a span that is not a whole number of steps leaves the last
        // item below max. For example, span 1.0 with step 0.3 gives 3 steps and items from min up
        // to min + 0.9.
        int numberOfSteps = (int)(diff / step);

        List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();

        for(int i = 0; i <= numberOfSteps; i++) {
            float v = min + (float)i * step;
            String title = String.format(Locale.US, "%d", i);
            ConfigurationItem item = new ConfigurationItem(v);
            item.setTitle(title);

            items.add(item);
        }

        setSelectionItems(items);
        // Called after setSelectionItems so the items exist when the slider is positioned.
        setValue(currentValue, false);
    }

    public FocusSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
