/*
 * Lets the user pick one of twenty stock foreground images or a custom image. Selecting an item at
 * once copies the image into the project as foreground.png, records the item's number in the
 * project and broadcasts the change. The custom item, numbered 100, opens an image picker when it
 * has no picture yet; the picker is available only after the theme feature is purchased, otherwise
 * the store opens. setProject selects the stored item and loads a saved custom picture, which
 * restoreCustomBitmap can apply again.
 */
package com.welvilin.stopmotionstudio.frameeditor.projectsettings;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

import stopmotion.project.Project;

import app.imagepicker.ImagePickerView;
import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ResolutionPresets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ForegroundSelectionView extends WrapContentView {

	private final ConfigurationItem customItem;
	private Bitmap customBitmap;
	private int foregroundIndex;
	private Project project;

	public ForegroundSelectionView(Context context, AttributeSet attrs) {
		super(context,attrs);
		
		List<ConfigurationItem> items = new ArrayList<>();
		// Builds items for icons foreground_20 to foreground_39, each carrying its number as data.
		for (int i = 20; i < 40; ++i) {
			
			// Setup configuration item.
			String iconName = String.format(Locale.US,"foreground_%02d",i);
			ConfigurationItem item = new ConfigurationItem(iconName);
			item.setData(i);
			
			// The first item carries 0 instead of 20, so a stored foreground of 0 selects it and
			// its file name uses 00.
			if (i == 20) {
				item.setData(0);
			}
			
			items.add(item);
		}
		
		// Custom item.
		String iconName = String.format(Locale.US,"foreground_%02d", 100);
		this.customItem = new ConfigurationItem(iconName);
		this.customItem.setData(100);
		items.add(this.customItem);
		this.setSelectionItems(items);
	}

	@Override
	protected String getFeatureID() {
		return "stopmotion_moviethemes";
	}

	public void onHide() {
	}
	
	@Override
	public Bitmap getThumbnail(final ConfigurationItem item) {
				
		// The custom item returns its picked picture, which is null until one is chosen; stock
		// items return null.
		int fgIndex = (Integer)item.getData();
		
		if (fgIndex == 100) {		// Custom image
			return this.customItem.getIcon();
		}
		else {						// Stockimage.
			return null;
		}
	}

	@Override
	protected String getItemLabel(ConfigurationItem item) {
		// Every item gets the same label.
		String label = Localizer.translate("Foreground");
		return label;
	}

	@Override
	protected void onItemSelected(ConfigurationItem item) {
		
		// Get the selected foreground index.
		int selectedForegroundIndex = (Integer)item.getData();
		this.setForeGround(selectedForegroundIndex);
	}
	
	/**
	 * Example: index 25 copies foreground_25_bg.png into the project. A custom picture is saved at
	 * full HD size; save errors are ignored and the index is still stored. Without a picture the
	 * picker opens and nothing else changes; a picked image calls this again with 100.
	 */
	private void setForeGround(final int selectedForegroundIndex) {
		
		// Set the new foreground image.
		if (selectedForegroundIndex == 100) {

			Bitmap bitmap = this.customItem.getIcon();
			
			if (bitmap == null) {
				this.pickImage();
				return;
			} else {
				try {
					this.project.saveBitmap(bitmap,ResolutionPresets.fullHd(), 0, "foreground.png");
				}
				catch (Exception e) {
				}
			}
		} else {
			
			// Create forground filename.
			String fgFilename = String.format(Locale.US,"foreground_%02d_bg.png",selectedForegroundIndex);
			File fgFile = MediaFileManager.getInstance().findAssetFile(fgFilename);
			
			// Add foreground to list.
			try {
				// A failed copy is printed, and the foreground index and broadcast still follow.
				this.project.addFile(fgFile, "foreground.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.project.setForeground(selectedForegroundIndex);

		// Publish notification that theme has changed.
		BroadcastHelper.sendBroadcastWithData(getContext(),"NotificationDidChangeForeground", new Hashtable<String, Object>() {{
			put("FOREGROUND", selectedForegroundIndex);
		}
		});

	}
	
	private void pickImage() {
		
		// Without the purchase the store opens instead of the picker.
		if (!StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes")) {
			StoreView.startStore(this.getContext(),"stopmotion_moviethemes");
			return;
		}

		// Show the image picker.
		final ImagePickerView picker = new ImagePickerView(getContext(),null,false);
		picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
			
			@Override
			public void onSelected(final ArrayList<Uri> images) {

				picker.dismiss();

				// Exactly one image must come back; anything else closes the picker with no
				// change.
				if ((images == null) || images.size() != 1) {
					return;
				}
				
				final Uri uri = images.get(0);
				Bitmap bitmap = null;
				try {

					// The image is scaled to full HD size; a null result or an IOException
					// abandons the pick.
					bitmap = MediaFileManager.getInstance().decodeScaledUri(getContext(), uri, ResolutionPresets.fullHd());

					if (bitmap == null) {
						return;
					}

				} catch (IOException e) {
					AppLogger.logException(e);
					return;
				}
					
				// Set the image as custom image.
				customItem.setIcon(bitmap);
				// The custom item is selected and redrawn before the picture is applied to the
				// project.
				ForegroundSelectionView.this.setSelectedIdentifier(100);
				ForegroundSelectionView.this.updateItem(customItem);
				
				ForegroundSelectionView.this.setForeGround(100);
			}
			
			@Override
			public void onCancel() {
				picker.dismiss();
			}
		});
		
		picker.show();
	}

	public void restoreCustomBitmap() {
		// Restores the picture loaded by setProject, if any, then applies the stored index again,
		// rewriting foreground.png. If the stored index is 100 and no picture was loaded, the
		// picker opens.
		if (customBitmap != null) {
			this.customItem.setIcon(customBitmap);
		}

		this.setForeGround(this.foregroundIndex);
	}

	public void setProject(Project _project) {

		this.project = _project;


		// The stored number matches item data: 0, 21 to 39, or 100.
		this.foregroundIndex = this.project.getForeground();
		this.setSelectedIdentifier(this.foregroundIndex);

		// Setup customitem.
		if (this.foregroundIndex == 100) {
			this.customBitmap =this.project.loadBitmap("foreground.png");
			this.customItem.setIcon(this.customBitmap);
		}
	}

	/**
	 * Turns a button supplied by the caller into an Import button that opens the picker.
	 */
	public void setImportButton(CAToggleButton button) {

		button.setVisibility(VISIBLE);
		button.setText(Localizer.translate("Import"));
		button.tintAllStates = false;
		button.setTintColor(getResources().getColor(R.color.orange));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ForegroundSelectionView.this.onImportClicked(arg0);
			}
		});
	}

	private void onImportClicked(View arg0) {

		this.pickImage();
	}
}
