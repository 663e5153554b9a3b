/*
 * Shows a tab strip with five theme categories, creating one card chooser per tab up front and
 * placing it in a content frame when its tab is selected. Theme selections from any chooser are
 * passed on to this view's listener, while cancel reaches that listener only from the cancel
 * button. The selected tab position is saved in preferences and restored the next time the view is
 * built.
 */
package ui.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvilin.remotecamera.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import app.media.Localizer;
import app.media.PreferenceStore;
import properties.PropertyMap;
import widget.BaseChooserView;

/**
 * Theme selection view.
 */
public class ThemeSelectionView extends BaseChooserView {

	public interface ThemeSelectionListener {
		public void onThemeSelected(Bitmap background, PropertyMap theme_defintion);
		public void onCancel();
	}
	
	protected ThemeSelectionListener listener;
	
	public ThemeSelectionView(Context context, AttributeSet attrs, Bitmap fallbackImage, Bitmap cardBackground) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.carhemeselectionview, this);

        Localizer.localizeViews((ViewGroup) this.findViewById(R.id.cathemeselection_root));
        
        // Init tab layout.
        
        TabLayout tabLayout = findViewById(R.id.cathemeselection_tab_layout);
        
        // The tab index is also the chooser mode passed to ThemeCardChooserView (0 titles, 1 credits, 2 speech bubbles, 3 background, 4 color).
        List<String> tabs = Arrays.asList("Titles", "Credits", "Speech Bubbles", "Background", "Color");
        
        int saved_tab = 0;
        
        for (int i=0; i<tabs.size(); ++i) {
        	TabLayout.Tab tab = tabLayout.newTab();
        	tab.setText(Localizer.translate(tabs.get(i)));
        	
        	// The loop index becomes the chooser's mode, so the order of the tabs list must match
        	// the mode switch in ThemeCardChooserView.
        	ThemeCardChooserView chooser = 
        		new ThemeCardChooserView(context, null, fallbackImage, cardBackground, i);
        	chooser.setCAThemeCardChooserViewListener(new ThemeSelectionListener() {

				// A chooser sends onCancel after it opens the store, and that cancel is dropped
				// here.
				@Override
				public void onCancel() {
					
				}

				@Override
				public void onThemeSelected(Bitmap background, PropertyMap theme_definition) {

					if (listener != null) {
						listener.onThemeSelected(background, theme_definition);
					}
				}
        		
			});
        	
        	// The tag holds the chooser, so the tab listener can put it in the content frame
        	// without creating it again.
        	tab.setTag(chooser);

        	tabLayout.addTab(tab);
        }
        
        tabLayout.addOnTabSelectedListener(
    		new TabLayout.OnTabSelectedListener() {
			
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Clearing on unselect keeps a single chooser in the frame, since onTabSelected
				// adds without removing.
				FrameLayout layout = findViewById(R.id.cathemeselection_content);
				layout.removeAllViews();
			}
			
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				FrameLayout layout = findViewById(R.id.cathemeselection_content);
				layout.addView((ViewGroup) tab.getTag());
				
				// The key read below when restoring, "themeselectionview-last_tab_index", is the
				// same as this one.
				String id = String.format("%s-last_tab_index", "themeselectionview");
				PreferenceStore.getInstance().writeInt(id, tabLayout.getSelectedTabPosition());
			}
			
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Selecting a tab that is already selected lands here, so the frame is cleared
				// first to avoid adding the chooser twice.
				FrameLayout layout = findViewById(R.id.cathemeselection_content);
				layout.removeAllViews();
				layout.addView((ViewGroup) tab.getTag());
			}
		});
        
        // Select last selected tab.
        String id = String.format("%s-last_tab_index", "themeselectionview");
        saved_tab = PreferenceStore.getInstance().readInt(id, 0);
        // A stored index past the last tab falls back to the first tab.
        saved_tab = saved_tab < tabLayout.getTabCount() ? saved_tab : 0;
        TabLayout.Tab first_tab = tabLayout.getTabAt(saved_tab);
        if (first_tab != null) {
        	// The tab listener is already registered, so this call fills the content frame.
        	first_tab.select();
        }

        View cancel = findViewById(R.id.cathemeselection_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only this button sends onCancel to the outer listener.
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
	}
	
	public void setCAThemeCardChooserViewListener(ThemeSelectionListener listener) {
		this.listener = listener;
	}
}
