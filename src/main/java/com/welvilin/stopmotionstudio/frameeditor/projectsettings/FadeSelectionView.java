/*
 * Presents four fade options and maps each to a pair of fade-in and fade-out flags. Picking an
 * item only records its index; applySelectedFade writes the flags to the project. setProject turns
 * the stored flags back into an index so the current choice appears selected.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import stopmotion.project.Project;

import app.media.Localizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FadeSelectionView  extends WrapContentView {

    private Project project;
    private int fadeIndex;

    public FadeSelectionView(Context context, AttributeSet attrs) {
        super(context,attrs);
        List<ConfigurationItem> items = new ArrayList<>();
        // Item i uses icon fade_i; item 0 keeps the default title No Fade.
        for (int i = 0; i < 4; ++i) {
            String iconName = String.format(Locale.US, "fade_%d.png", i);
            ConfigurationItem item = new ConfigurationItem(iconName);
            String title = Localizer.translate("No Fade");
            switch (i) {
                case 1: {
                    title = Localizer.translate("Fade in from black");
                    break;
                }

                case 2: {
                    title = Localizer.translate("Fade in and out");
                    break;
                }

                case 3: {
                    title = Localizer.translate("Fade out to black");
                    break;
                }
            }

            item.setTitle(title);
            item.setOrder(i);
            items.add(item);
        }

        this.setSelectionItems(items);
        this.title = Localizer.translate("Fade");

    }

    public void onHide() {
    }

    /**
     * 0 clears both flags, 1 sets fade in, 2 sets both, 3 sets fade out; any other index changes
     * nothing.
     */
    private void setFade(int fadeIndex) {

        switch (fadeIndex) {

            case 0: { 			// No Fade

                this.project.setThemeFadeIn(false);
                this.project.setThemeFadeOut(false);
                break;
            }

            case 1: {				// Fade in
                this.project.setThemeFadeIn(true);
                this.project.setThemeFadeOut(false);
                break;
            }

            case 2: {				// Fade in and out
                this.project.setThemeFadeIn(true);
                this.project.setThemeFadeOut(true);
                break;
            }

            case 3: {				// Fade out
                this.project.setThemeFadeIn(false);
                this.project.setThemeFadeOut(true);
                break;
            }
        }
    }

    public void setProject(Project _project) {

        this.project = _project;

        // Select the current selected theme.
        boolean fadeIn = this.project.isThemeFadeIn();
        boolean fadeOut = this.project.isThemeFadeOut();

        // Both flags give 2. With neither, fadeIndex keeps its previous value, 0 on a new view.
        if (fadeIn && fadeOut) { this.fadeIndex = 2; }
        else if (fadeIn) { this.fadeIndex = 1; }
        else if (fadeOut) { this.fadeIndex = 3; }

        this.setSelectedIndex(this.fadeIndex);
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {

        // Get the selected fade index.
        this.fadeIndex = item.getOrder();
    }

    public void applySelectedFade() {
        // Requires setProject to have been called first.
        this.setFade(this.fadeIndex);
    }
}
