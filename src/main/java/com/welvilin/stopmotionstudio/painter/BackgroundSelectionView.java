/*
 * A thumbnail grid of catalog items. The constructor installs the items and preselects the first
 * item's data. Tapping an item passes its String data, an image file name, to the single
 * registered listener. Every item reports the same feature ID.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.List;

public class BackgroundSelectionView extends WrapContentView {
	public interface BackgroundSelectionListener {
		public abstract void onBackgroundSelected(String backgroundName);
	}
	
	private BackgroundSelectionListener selectionListener;
	
		
	public BackgroundSelectionView(Context context, AttributeSet attrs, List<ConfigurationItem> backgrounds) {
		super(context, attrs);
		
		this.setSelectionItems(backgrounds);
		// Requires a non-empty list, because get(0) throws on an empty one.
		this.setSelectedIdentifier(backgrounds.get(0).getData());		
	}
	
	@Override
	protected String featureIdOf(ConfigurationItem item){
		return this.getFeatureID();
	}
	
	@Override
	protected String getFeatureID(){
		return "stopmotion_moviethemes";
	}
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		if (selectionListener != null) {
			// Item data is cast to String, so items must carry String data.
			selectionListener.onBackgroundSelected((String) item.getData());
		}
	}
	
	
	public void setBackgroundSelectionViewListener(BackgroundSelectionListener listener) {
		this.selectionListener = listener;
	}
	
	public void setSelectBackgroundImage(String name) {
		this.setSelectedIdentifier(name);
	}
}
