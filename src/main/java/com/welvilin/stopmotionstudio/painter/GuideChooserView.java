/*
 * Offers eight guide types in a grid and reports the chosen one to a listener. Types already
 * present in the given layer list are greyed out and cannot be added. Tapping an item shows its
 * description and enables Add only for enabled items. Pressing Add opens the store for any type
 * other than the grid while the feature pack is unpurchased; otherwise it passes the type to the
 * listener. The adapter and the click handler share one list, so grid positions index straight
 * into it.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

import app.media.Localizer;
import widget.BaseChooserView;

public class GuideChooserView extends BaseChooserView {

    // Listener for events the view generates.
    public interface GuideChooserListener {

        // Call when the user cancels the view.
        public void onCancel();
        // Call when the user selected a guide type to add.
        public void onAdd(PainterLayer.PainterLayerType type);
    }

    /**
     * Null until setAAddGuidesChooserViewListener is called; both button handlers do nothing while
     * it is null.
     */
    private GuideChooserListener listener;
    /**
     * Null until a grid item is tapped, so Add does nothing before any selection.
     */
    private ConfigurationItem selectedItem;


    public GuideChooserView(Context context, AttributeSet attrs, List<PainterLayer> layers) {
        super(context, attrs);

        // Inflate content.
        LayoutInflater.from(context).inflate(R.layout.caaddguideschooserview, this);
        Localizer.localizeViews((ViewGroup)findViewById(R.id.caaddguideschooserview_root));

        // Listener for buttons.
        findViewById(R.id.caaddguideschooserview_cancel).setOnClickListener(v -> onCancelClicked(v));
        View addButton = findViewById(R.id.caaddguideschooserview_add);
        // Stays disabled until an enabled item is selected.
        addButton.setEnabled(false);
        addButton.setOnClickListener(v -> onAddClicked(v));

        // Guide description text.
        TextView descriptionText = findViewById(R.id.caaddguideschooserview_description);
        // Blank until an item is tapped; onItemSelected then fills it from the item's tag.
        descriptionText.setText("");

        // Build a list of possible guide items.
        ArrayList<ConfigurationItem> guides = new ArrayList<>();

        // Each item's data holds its layer type and its tag holds the description. onItemSelected
        // reads the tag, and onAddClicked and the adapter read the data.
        ConfigurationItem drawingGuide = new ConfigurationItem(PainterLayer.PainterLayerType.Drawing);
        drawingGuide.setIconRes(R.drawable.paint_icon_pen);
        drawingGuide.setTitle(Localizer.lookup("Add Drawing"));
        drawingGuide.setTag(Localizer.lookup("Draw markers to mark object position on the screen to assist in the animation."));
        guides.add(drawingGuide);

        ConfigurationItem tvGuide = new ConfigurationItem(PainterLayer.PainterLayerType.GuideTVSafe);
        tvGuide.setIconRes(R.drawable.ic_tvsafe);
        tvGuide.setTitle(Localizer.lookup("TV-Safe"));
        tvGuide.setTag(Localizer.lookup("Use a broadcast-safe overlay to visualize tv-safe zones. The safe area ensures that the most important parts of the scene are in view."));
        guides.add(tvGuide);

        ConfigurationItem gridGuide = new ConfigurationItem(PainterLayer.PainterLayerType.GuideGrid);
        gridGuide.setIconRes(R.drawable.ic_grid_on);
        gridGuide.setTitle(Localizer.lookup("Grid"));
        gridGuide.setTag(Localizer.lookup("Use gridlines to help align or as a composition guide."));
        guides.add(gridGuide);

        ConfigurationItem pathGuide = new ConfigurationItem(PainterLayer.PainterLayerType.GuideCurve);
        pathGuide.setIconRes(R.drawable.ic_path);
        pathGuide.setTitle(Localizer.lookup("Path"));
        pathGuide.setTag(Localizer.lookup("Use the path editor to plan out motion paths. The path shows the movement of your object over time."));
        guides.add(pathGuide);

        ConfigurationItem imageGuide = new ConfigurationItem(PainterLayer.PainterLayerType.GuideMediaImage);
        imageGuide.setIconRes(R.drawable.ic_ios_image);
        imageGuide.setTitle(Localizer.lookup("Image"));
        imageGuide.setTag(Localizer.lookup("Use an image as a reference for your animation."));
        guides.add(imageGuide);

        ConfigurationItem videoGuide = new ConfigurationItem(PainterLayer.PainterLayerType.GuideMediaVideo);
        videoGuide.setIconRes(R.drawable.ic_video);
        videoGuide.setTitle(Localizer.lookup("Video"));
        videoGuide.setTag(Localizer.lookup("Use a video clip as a reference for your animation. The video will move along with your animation."));
        guides.add(videoGuide);

        ConfigurationItem infoGuide = new ConfigurationItem(PainterLayer.PainterLayerType.CameraInfo);
        infoGuide.setIconRes(R.drawable.ic_info);
        infoGuide.setTitle(Localizer.lookup("Information"));
        infoGuide.setTag(Localizer.lookup("Use the information guide to display live camera information."));
        guides.add(infoGuide);

        ConfigurationItem levelGuide = new ConfigurationItem(PainterLayer.PainterLayerType.GuideLevel);
        levelGuide.setIconRes(R.drawable.ic_guide_level);
        levelGuide.setTitle(Localizer.lookup("Alignment"));
        levelGuide.setTag(Localizer.lookup("Use the device alignment guide to keep the device aligned."));
        guides.add(levelGuide);

        // Disable guide items already in use.
        for(ConfigurationItem item: guides) {
            // Each type may exist only once: an item whose type matches any existing layer is
            // disabled. It can still be tapped to read its description, but Add stays off.
            item.setEnabled(!containsLayerType(layers, (PainterLayer.PainterLayerType) item.getData()));
        }

        // Set list of possible guides to the grid view.
        GridView gridView = findViewById(R.id.caaddguideschooserview_gridView);
        // The adapter gets the same list the click handler indexes, so a tapped position maps to
        // the right item.
        GuideItemAdapter adapter = new GuideItemAdapter(guides);
        gridView.setAdapter(adapter);

        // Listen for events on the grid view.
        gridView.setOnItemClickListener((parent, view, position, id) ->
            onItemSelected(guides, descriptionText, addButton, adapter, parent, view, position, id)
        );
    }

    // Check if a type is in list.
    private boolean containsLayerType(List<PainterLayer> layers, PainterLayer.PainterLayerType type) {
        for(PainterLayer layer: layers) {
            // Enum constants are compared by identity; the first match ends the scan.
            if (layer.getPainterLayerType() == type) {
                return true;
            }
        }
        return false;
    }

    // User pressed the cancel button.
    private void onCancelClicked(View v) {
        if(listener != null) {
            listener.onCancel();
        }
    }


    // Add button was pressed by user.
    private void onAddClicked(View v) {
        if(listener != null && selectedItem != null) {
            // Check for store purchase for non-free guides.
            if (selectedItem.getData() != PainterLayer.PainterLayerType.GuideGrid && !StoreManager.getInstance().isProductPurchased("stopmotion_featurepack")) {
                StoreView.startStore(getContext(), "stopmotion_featurepack");
                return;
            }
            listener.onAdd((PainterLayer.PainterLayerType) selectedItem.getData());
        }
    }

    // A guide item in the grid view was selected.
    private void onItemSelected(ArrayList<ConfigurationItem> guides, TextView descriptionText, View addButton, GuideItemAdapter adapter, AdapterView<?> parent, View view, int position, long id) {

        // Set selected item.
        selectedItem = guides.get(position);
        // The tag is always a String here, because every item's tag was set from a
        // Localizer.lookup result.
        descriptionText.setText((String)selectedItem.getTag());
        // Add follows the item's enabled state, so it turns off again when a used type is tapped.
        addButton.setEnabled(selectedItem.isEnabled());

        // Highlight current selection.
        adapter.setSelectedPosition(position);
        // The adapter only stores the position; this redraw makes getView repaint the highlight on
        // every row.
        adapter.notifyDataSetChanged();
    }

    // Set listener.
    public void setAAddGuidesChooserViewListener(GuideChooserListener listener) {
        // Replaces any earlier listener; only one is kept.
        this.listener = listener;
    }


    // Adapter for the available guides grid view.
    private class GuideItemAdapter extends BaseAdapter {

        private final List<ConfigurationItem> items;
        /**
         * -1 means no row is highlighted, which is the state until the first tap.
         */
        private int selectedPosition = -1;

        GuideItemAdapter(List<ConfigurationItem> items)
        {
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused. Each step below sets the icon, title, lock, alpha and
            // background every time, so no stale state carries over from another item.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.cashareservicechooseritemview, null);
            }

            // Item icon.
            ImageView imageView = convertView.findViewById(R.id.thumbimage);
            ConfigurationItem item = items.get(position);
            imageView.setImageResource(item.getIconRes());
            // Tints every icon black, whatever its original colours.
            imageView.setColorFilter( getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);


            // Title
            TextView title = convertView.findViewById(R.id.cashareservicechooseritem_title);
            title.setText(item.getTitle());

            // Check if purchase is required.
            View lockBtn = (View) convertView.findViewById(R.id.lockbtn);
            // The lock shows on every row while the pack is unpurchased.
            if (StoreManager.getInstance().isProductPurchased("stopmotion_featurepack")) {
                lockBtn.setVisibility(View.GONE);
            }
            else {
                lockBtn.setVisibility(View.VISIBLE);
            }

            // Grid do not need a feature pack.
            if(item.getData() == PainterLayer.PainterLayerType.GuideGrid) {
                lockBtn.setVisibility(View.GONE);
            }

            // Disable/Enable item.
            convertView.setAlpha(item.isEnabled() ? 1.0f : 0.5f);

            // Highlight selected items.
            if (position == selectedPosition) {
                convertView.setBackgroundColor(getResources().getColor(R.color.theme_alpha));
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        // Return the number of items in adapter.
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the item; callers use their own list with the position
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Set selected position.
        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }
    }


}
