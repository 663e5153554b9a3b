/*
 * Offers three mirror choices (none, horizontal flip, vertical flip) as configuration items whose
 * data is an ImageOrientation value, and reports the chosen value to one listener.
 * setImageOrientation selects an item by that same value, and onItemSelected casts the item data
 * back, so item data must stay ImageOrientation.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.util.AttributeSet;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.painter.ImageTransform.ImageOrientation;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import java.util.ArrayList;

import app.media.Localizer;

/**
 * Selection view for choosing the mirror orientation of an image.
 */
public class ImageOrientationView extends WrapContentView {
    
    /**
     * Callback receiving the ImageOrientation stored in the chosen item.
     */
    public interface OrientationListener {
        public abstract void onOrientationChanged(ImageOrientation orientation);
    }
    
    /**
     * Listener for selections for configuration item changed.
     */
    private OrientationListener orientationListener;

    /**
     * Initialice configuration items.
     */
    public ImageOrientationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Setup all mirror orientation items.
        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        
        // Normal.
        ConfigurationItem normal = new ConfigurationItem(ImageOrientation.Up);
        normal.setTitle(Localizer.translate("None"));
        normal.setIconRes(R.drawable.ic_none);
        items.add(normal);
        
        // Horizontal.
        ConfigurationItem horizontal = new ConfigurationItem(ImageOrientation.UpMirrored);
        horizontal.setIconRes(R.drawable.ic_flip_horiz);
        horizontal.setTitle(Localizer.translate("Flip Horizontal"));
        items.add(horizontal);
        
        // Vertical.
        ConfigurationItem vertical = new ConfigurationItem(ImageOrientation.DownMirrored);
        vertical.setTitle(Localizer.translate("Flip Vertical"));
        vertical.setIconRes(R.drawable.ic_flip_vert);
        items.add(vertical);
        
        
        // Assign all items.
        this.setSelectionItems(items);
        
        // Set title.
        this.title = Localizer.translate("Mirror");
    }
    
    @Override
    protected void onItemSelected(ConfigurationItem configurationItem) {
        if(this.orientationListener!=null) {
            // With no listener set, selections are ignored.
            this.orientationListener.onOrientationChanged((ImageOrientation)configurationItem.getData());
        }
    }
    
    public void setImageOrientation(ImageOrientation orientation) {
        this.setSelectedIdentifier(orientation);
    }
    
    public void setImageOrientationSelectionViewListener(OrientationListener listener) {
        this.orientationListener = listener;
    }
}
