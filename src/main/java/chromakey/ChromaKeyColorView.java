/*
 * Drives the chroma key controls: a tab row that turns the key off or picks green or blue, and a
 * continuous slider that sets the key sensitivity, both writing into a ChromaKeySettings. bind()
 * must run before setMiddleTab, since tab selection reads the settings. The constructor captures
 * the slider view, whose alpha of 0.5 marks the key as off. Choosing a color is gated by a store
 * purchase check. Every accepted tab change notifies the optional listener and swaps between the
 * slider and an info text.
 */
package chromakey;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Locale;

import app.capture.control.ConfigurationSelectorView;

import app.media.AppLogger;
import app.media.Localizer;

public class ChromaKeyColorView
        extends ConfigurationSelectorView {
    private ChromaKeySettings settings;
    /**
     * Optional; receives the selected tab's tag, which is -1 for Off or the chosen Color constant,
     * not a sensitivity value.
     */
    private SensitivityListener sensitivityListener;
    /** The sensitivity slider, dimmed while the key is off. */
    private final View contentView;

    public interface SensitivityListener {
        void onSensitivityChanged(int color);
    }

    /**
     * With the key on, the selection slider is shown and the additional area hidden; with it off,
     * the reverse, so the user sees the info text set in bind().
     */
    private void updateViewVisibility() {
        View selectionView = findViewById(R.id.caselectionview_selectionview);
        View additionalView = findViewById(R.id.caselectionview_additonal);
        if (settings.isChromaKeyEnabled()) {
            selectionView.setVisibility(View.VISIBLE);
            additionalView.setVisibility(View.GONE);
        }else {
            selectionView.setVisibility(View.GONE);
            additionalView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return "";
    }

    @Override
    protected boolean isContinuous() {
        return true;
    }

    /**
     * Maps the slider's -10..10 range to a sensitivity of 0.3..0.5; e.g. 0 gives 0.4 and +5 gives
     * 0.45. bind() applies the inverse when restoring the slider.
     */
    @Override
    protected void onValueChanged(float value) {
        float sens = value * 0.01F + 0.4F;
        AppLogger.logErrorf("Sensitivity %f",sens);
        settings.setChromaKeySensitivity(sens);
    }

    /**
     * The tags carry the data the listener reads: -1 for Off, otherwise the Color value stored as
     * the key color.
     */
    public void setMiddleTab(TabLayout t) {
        // Add tabs; the "Off" tab is tagged with -1
        TabLayout.Tab mTabOne = t.newTab();
        mTabOne.setText(Localizer.translate("Off"));
        mTabOne.setTag(-1);
        t.addTab(mTabOne);
        TabLayout.Tab mTabGreen = t.newTab();
        mTabGreen.setText(Localizer.translate("Green"));
        mTabGreen.setTag(Color.GREEN);
        t.addTab(mTabGreen);
        TabLayout.Tab mTabBlue = t.newTab();
        mTabBlue.setText(Localizer.translate("Blue"));
        mTabBlue.setTag(Color.BLUE);
        t.addTab(mTabBlue);

        // Select tab
        int currentColor = settings.getChromaKeyColor();
        // An enabled key whose color is neither green nor blue gets no tab selected explicitly
        // here.
        if (settings.isChromaKeyEnabled()) {
            if (Color.GREEN == currentColor)
                t.selectTab(mTabGreen);
            if (Color.BLUE == currentColor)
                t.selectTab(mTabBlue);
        } else {
            contentView.setAlpha(0.5F);
            t.selectTab(mTabOne);
        }

        t.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            public void onTabSelected(TabLayout.Tab tab) {
                int color = (Integer) tab.getTag();
                if (color == -1) {
                    ChromaKeyColorView.this.settings.setChromaKeyEnabled(false);
                    ChromaKeyColorView.this.contentView.setAlpha(0.5F);
                } else {
                    // Without the purchase, the selection moves back to Off, which runs this
                    // listener again with -1 and turns the key off, and the store opens. The
                    // return skips the listener call and visibility update for the color tab.
                    if (!StoreManager.getInstance().isProductPurchased("stopmotion_greenscreen")) {
                        t.selectTab(mTabOne);
                        StoreView.startStore(ChromaKeyColorView.this.getContext(), "stopmotion_greenscreen");
                        return;
                    }
                    ChromaKeyColorView.this.contentView.setAlpha(1.0F);
                    ChromaKeyColorView.this.settings.setChromaKeyColor(color);
                    ChromaKeyColorView.this.settings.setChromaKeyEnabled(true);
                }
                if (ChromaKeyColorView.this.sensitivityListener != null)
                    ChromaKeyColorView.this.sensitivityListener.onSensitivityChanged(color);
                ChromaKeyColorView.this.updateViewVisibility();
            }

            public void onTabReselected(TabLayout.Tab tab) {}

            public void onTabUnselected(TabLayout.Tab tab) {}
        });

    }

    public ChromaKeyColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentView = findViewById(R.id.caselectionview_gallery);
    }

    public void bind(ChromaKeySettings s) {
        this.settings = s;

        // Sensitivity ui
        float delta = stepForRange(20.0F);
        this.minValue = -10.0f;
        this.maxValue = 10.0f;
        this.step = delta;
        this.currentValue = 0.0f;
        int n = (int) (20.0f / delta);
        ArrayList<ConfigurationItem> configurationItems = new ArrayList();
        int i;
        for (i = 0; i <= n; ++i) {
            ConfigurationItem item = new ConfigurationItem(i);
            int val = (int)(i*delta - 10);
            // Zero is printed without a sign because %+d would render it as +0.
            if (val == 0) {
                item.setTitle(String.format(Locale.US, "%d",val));
            } else {
                item.setTitle(String.format(Locale.US, "%+d",val));
            }
            item.setData(val);
            configurationItems.add(item);
        }
        setSelectionItems(configurationItems);
        // Inverse of onValueChanged: a stored sensitivity of 0.45 restores the slider to 5.
        currentValue = (settings.getChromaKeySensitivity()-0.4f)*100;
        setValue(currentValue,false);

        ((TextView)findViewById(R.id.caselectionview_infotext)).setText(Localizer.translateMessage("Select a color to enable green screen filter."));

        updateViewVisibility();
    }

    public void setChromaKeySensitivityViewListener(SensitivityListener chromaKeySensitivityViewListener) {
        sensitivityListener = chromaKeySensitivityViewListener;
    }
}
