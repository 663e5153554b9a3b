/*
 * Turns the carousel into a numeric slider. rebuildItems builds one tick item per step from
 * minValue to maxValue and installs them with the scale adapter and zero spacing, then moves to
 * currentValue. While the carousel scrolls, its offset is mapped to offset × step + minValue and
 * reported to the listener. When scrolling stops, the carousel either snaps to the nearest tick
 * or, in continuous mode, is clamped to the first and last ticks. Set minValue, maxValue, step and
 * title before calling rebuildItems.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import app.media.AppLogger;

import java.util.ArrayList;
import java.util.Locale;

import recycler.ItemSpacingDecoration;

public class CaseSliderSelectionView  extends CaseSelectionView {
    public float minValue;
    public float maxValue;
    public float step;

    public float currentValue;
    /**
     * Read at construction through isContinuous. When continuous is true, rebuildItems also sets
     * forceContinuous, and either flag makes scrolling report values.
     */
    public boolean continuous = true;
    public boolean forceContinuous = false;

    /** Other name of SelectionListener. */
    public interface SliderSelectionViewListener extends SelectionListener {
    }

    public CaseSliderSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.findViewById(R.id.caselectionview_gallery_viewmarker_vertical).setVisibility(VISIBLE);

        this.continuous = this.isContinuous();
        this.gallery.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // In non-continuous mode the carousel snaps, with animation, to the item it has
                // selected once it comes to rest.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isContinuous() == false) {
                    CACaruselView view = (CACaruselView)recyclerView;
                    view.setOffset(view.getSelectedItemPosition(), true);

                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE && isContinuous() == true) {
                    CACaruselView view = (CACaruselView)recyclerView;
                    // In continuous mode the offset is clamped to 0 through size minus 1 without
                    // animation, so the value stays within the tick range.
                    if (view.getOffset() < 0.0f)
                        view.setOffset(0.0f, false);

                    if (view.getOffset() > items.size() -1)
                        view.setOffset((float)(items.size() - 1), false);

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (continuous || forceContinuous) {
                    dispatchStepValue();
                }
            }
        });

        this.gallery.setCaruselViewListener(new CACaruselView.CaruselViewListener() {
            @Override
            public void onItemSelected(int index) {
                if (index >= 0 && items != null && items.size() > index) {
                    final ConfigurationItem item = items.get(index);
                    String label = getItemLabel(item);
                    labelView.setText(label);

                    // A selection made mid-scroll goes to onItemScrolling; onItemSelected only
                    // runs once the carousel is idle.
                    if (gallery.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                        onItemScrolling(items.get(index));
                        return;
                    }
                    CaseSliderSelectionView.this.onItemSelected(items.get(index));
                }
            }
        });

        this.gallery.setContinousUpdate(true);
    }

    private void dispatchStepValue() {
        float offset = this.gallery.getOffset();
        AppLogger.logError("offset:" + offset);
        // A negative offset, from scrolling past the first tick, reports nothing.
        if (offset < 0.0f)
            return;

        // For example, with min 0, step 0.5 and offset 3 the value is 1.5. A value outside min to
        // max is dropped and currentValue stays as it was.
        float value = (offset * this.step + this.minValue);
        if (value >= this.minValue && value <= this.maxValue) {
            AppLogger.logErrorf("Step: %f", value);
            this.currentValue = value;
            this.onValueChanged(value);
        }
    }

    protected boolean isContinuous() {
        return this.continuous;
    }

    protected  void onValueChanged(float value) {
        if (this.listener != null)
            this.listener.onValueChanged(this.currentValue);
    }

    public void rebuildItems() {
        if (this.continuous)
            this.forceContinuous = true;

        if (this.forceContinuous)
            this.gallery.setContinousUpdate(true);

        ArrayList<ConfigurationItem> items = new ArrayList<>();
        if (this.step != 0.0f) {
            // The count includes both ends: with min 1, max 5 and step 1 there are 5 ticks, 1 to
            // 5. A zero step produces an empty list.
            int ticks =(int)((this.maxValue - this.minValue) / this.step) + 1;

            for (int i = 0; i < ticks; i++) {
                ConfigurationItem item = new ConfigurationItem((float)i);
                // Steps below 1 get two-decimal titles and Float data. For example, min 0, max 1
                // and step 0.25 give titles from 0.00 to 1.00.
                if (this.step < 1.0f) {
                    float value = this.minValue + (((float) i) * this.step);
                    item.setTitle(String.format(Locale.US, "%.2f", value));
                    item.setData(value);
                }
                else {
                    int value = (int)(this.minValue + (((int) this.step) * i));
                    item.setTitle(String.format(Locale.US, "%d", value));
                    // Integer data is stored here. indexOfIdentifier compares it with Float
                    // identifiers by float value.
                    item.setData(value);
                }
                items.add(item);

            }
        }
        this.setSelectionItems(items);

        // Moves the new tick list to the value that was current before the rebuild.
        this.setValue(this.currentValue, false);
        this.labelView.setText(this.title);
    }

    public void setValue(final float value, boolean animated) {
        this.currentValue = value;
        // The inverse of dispatchStepValue: value 1.5 with min 0 and step 0.5 gives offset 3.
        final float position = (value - this.minValue) / this.step ;
        this.gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.setOffset(position, false);
                labelView.setText(formatValue(value));
            }
        });

    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        // Every item label is the title, so the label view keeps showing the title and not
        // per-tick text.
        return this.title;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new CaseScaleAdapter(this.getContext(),this.items);
    }

    @Override
    protected RecyclerView.ItemDecoration getDecorator() {
        return new ItemSpacingDecoration(0,0);
    }

    protected String formatValue(float value) {
        return this.title;
    }

    /**
     * The bounds are exclusive: a range of exactly 1000 gives 5, a range of 200 gives 5, and a
     * range of 8 gives 0.5.
     */
    protected float stepForRange(float range) {
        if (range > 5000.0f)
            return 250.0f;
        if (range > 1000.0f)
            return 100.0f;
        if (range > 100.0f)
            return 5.0f;
        if (range > 10.0f)
            return 1.0f;
        if (range > 5.0f)
            return 0.5f;
        return 0.1f;
    }
}
