/*
 * Lets the user choose the chroma key backdrop, either one of the bundled background_NN.jpg assets
 * or an image picked from the device, and applies it to a ChromaKeySettings. The constructor lists
 * the bundled items. bind() must then supply the settings and restore the stored choice. Selecting
 * an item runs setBackgroundImage, which loads the bitmap, hands it to the settings and saves the
 * index under CHROMAKEY_BACKDROP_INDEX_2. The identifier -100 marks the single import item, which
 * is created on demand and whose icon holds the imported bitmap.
 */
package chromakey;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAToggleButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.CaseSelectionView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.imagepicker.ImagePickerView;
import app.media.AppLogger;
import app.media.DeviceInfo;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;

public class BackgroundSelectionView
        extends CaseSelectionView {
    /**
     * Supplied by bind(); addImportItem and setBackgroundImage dereference it, so bind() has to
     * run before any selection or import.
     */
    private ChromaKeySettings settings;

    /**
     * Null until an image is imported or the stored index is -100. Once created it is reused, so
     * at most one import item is added.
     */
    private ConfigurationItem importItem;

    /**
     * Seeds the icon with the settings' current background, so after a restart with index -100 the
     * item shows the bitmap that was applied before.
     */
    private void addImportItem() {
        importItem = new ConfigurationItem("import");
        importItem.setData(-100);
        importItem.setIcon(settings.getBackground());

        addItem(importItem);

    }
    /**
     * Accepts only a single picked image. On cancel, a null list, several images, a null decode or
     * an IOException, the picker closes and the current background stays unchanged.
     */
    private void openImagePicker() {
        final ImagePickerView picker = new ImagePickerView(this.getContext(),null,false);
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {
            @Override
            public void onSelected(ArrayList<Uri> uris) {
                picker.close();
                if (uris != null && uris.size()==1) {
                    Uri selectedImage = uris.get(0);
                    Bitmap loadImage = null;
                    try {
                        loadImage = MediaFileManager.getInstance().decodeScaledUri(BackgroundSelectionView.this.getContext(), selectedImage, ResolutionPresets.fullHd());
                        if (loadImage == null)
                            return;
                    } catch (IOException e) {
                        AppLogger.logException(e);
                        return;
                    }
                    if (importItem == null) {
                        addImportItem();
                    }
                    // set import image
                    importItem.setIcon(loadImage);
                    BackgroundSelectionView.this.updateItem(importItem);
                    // The import item now has a non-null icon, so setBackgroundImage(-100) applies
                    // it instead of reopening the picker.
                    BackgroundSelectionView.this.setBackgroundImage(-100);

                    BackgroundSelectionView.this.setSelectedIdentifier(-100);
                }
            }

            @Override
            public void onCancel() {
                picker.close();
            }
        });
        picker.show();

    }

    /**
     * Index -100 takes the import item's bitmap; any other index loads background_%02d.jpg at the
     * device's recommended resolution, e.g. 7 gives background_07.jpg and 100 gives
     * background_100.jpg. The index is saved only after the bitmap is handed to the settings, so
     * if the import item has no bitmap yet the picker opens and nothing is stored.
     */
    private void setBackgroundImage(int index) {
        Bitmap backdropImage;
        if (index == -100) {
            backdropImage = importItem.getIcon();
            if (backdropImage==null) {
                openImagePicker();
                return;
            }
        } else {
            backdropImage = MediaFileManager.getInstance().loadImageAsset(String.format(Locale.US, "background_%02d.jpg", index),
                    DeviceInfo.getRecommendedResolution());
        }
        this.settings.setBackground(backdropImage);
        PreferenceStore.getInstance().writeInt("CHROMAKEY_BACKDROP_INDEX_2", index);
    }

    /**
     * Only the import item gets a bitmap thumbnail here; bundled items return null.
     */
    @Override
    public Bitmap getThumbnail(ConfigurationItem item) {
        Bitmap bitmap = null;
        if ((Integer) item.getData() == -100){
            bitmap = importItem.getIcon();
        }
        return bitmap;
    }

    /**
     * Every item gets the same translated label.
     */
    @Override
    protected String getItemLabel(ConfigurationItem item) {
        return Localizer.translate("Background");
    }

    @Override
    protected void onItemSelected(ConfigurationItem item) {
        setBackgroundImage((Integer) item.getData());
    }

    /**
     * A missing preference falls back to 44, the first bundled item. A stored -100 needs the
     * import item to exist before it can be selected, so it is created first.
     */
    public void bind(ChromaKeySettings chroma) {
        this.settings = chroma;

        // read stored background index
        int key = PreferenceStore.getInstance().readInt("CHROMAKEY_BACKDROP_INDEX_2",44);

        if (key == -100) {
            addImportItem();
        }

        setSelectedIdentifier(key);
    }

    /**
     * Shows and styles an external toggle and routes its clicks to the image picker, independent
     * of the list selection.
     */
    public void setImportButton(CAToggleButton toggleImport) {
        toggleImport.setVisibility(View.VISIBLE);
        toggleImport.setText(Localizer.translate("Import"));
        toggleImport.tintAllStates=false;
        toggleImport.setTintColor(this.getResources().getColor(R.color.orange));
        toggleImport.setOnClickListener(b -> BackgroundSelectionView.this.onImportClicked(b));
    }
    private void onImportClicked(android.view.View v) {
        openImagePicker();
    }

    /**
     * Item data is the asset number, and the list order follows the loops: 44–48, 2–4, 71–93,
     * 100–120, 140–150, which makes 63 items in all.
     */
    public BackgroundSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ArrayList<ConfigurationItem> itemList = new ArrayList();
        for (int i = 44; i < 49; i++) {
            String assetName = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem item = new ConfigurationItem(assetName);
            item.setData(i);
            itemList.add(item);
        }
        for (int i = 2; i < 5; i++) {
            String assetName = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem item = new ConfigurationItem(assetName);
            item.setData(i);
            itemList.add(item);
        }

        for (int i = 71; i < 94; i++) {
            String assetName = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem item = new ConfigurationItem(assetName);
            item.setData(i);
            itemList.add(item);
        }

        for (int i = 100; i < 121; i++) {
            String assetName = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem item = new ConfigurationItem(assetName);
            item.setData(i);
            itemList.add(item);
        }

        for (int i = 140; i < 151; i++) {
            String assetName = String.format(Locale.US, "background_%02d.jpg", i);
            ConfigurationItem item = new ConfigurationItem(assetName);
            item.setData(i);
            itemList.add(item);
        }

        setSelectionItems(itemList);
    }
}
