/*
 * A horizontal carousel picker that shows one label for the current choice. setSelectionItems
 * stores the item list and installs a horizontal carousel layout manager, an optional decoration,
 * the adapter from getAdapter and a tap handler. A tap records the index, scrolls the carousel to
 * it, redraws every cell and shows the item's label. If the item is free or bought, onItemSelected
 * runs; otherwise the store opens for its feature and the selection falls back to index 0. The
 * view and its adapter share one items list, so addItem, removeItem and updateItem change it and
 * then notify the adapter. Call setSelectionItems before any of these, because items starts as
 * null.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselLayoutManager;
import com.welvilin.stopmotionstudio.ui.carusel.CACaruselView;

import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.Size2;

import recycler.ClickableAdapter;
import recycler.ItemClickListener;

import java.util.List;
import java.util.Locale;

public class CaseSelectionView extends LinearLayout {

    protected CACaruselView gallery = null;
    protected TextView labelView = null;
    protected List<ConfigurationItem> items = null;
    /**
     * Index into items of the current choice. getSelectedItem reads it, and so does the adapter
     * when it places the selected marker, so it must stay inside the list bounds while the list
     * has items.
     */
    private int selectedIndex;
    /**
     * Colour painted behind each thumbnail when a view holder is created, so it must be set before
     * the adapter builds its cells.
     */
    protected int backgroundColor = 0;
    /**
     * When set, this text replaces the per-item label on attach and after setSelectedIndex.
     */
    public String title = null;

    /**
     * Stored here for subclasses that report numeric values through onValueChanged.
     */
    protected SelectionListener listener = null;

    public CaseSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflate=LayoutInflater.from(context);
        inflate.inflate(R.layout.caselectionview, this);

        // Both views come from the inflated layout, so that layout must contain these two ids.
        gallery = findViewById(R.id.caselectionview_gallery);
        this.labelView = findViewById(R.id.caselectionview_itemlabel);

    }

    /** Add item. **/
    public void addItem(ConfigurationItem item) {
        // The item is appended. indexOf returns the first match, so the inserted position is the
        // last one unless the same object already sits earlier in the list.
        this.items.add(item);
        RecyclerView.Adapter adapter = this.gallery.getAdapter();
        if (adapter != null)
            adapter.notifyItemInserted(this.items.indexOf(item));
    }

    /** Feature that unlocks the item; the item at index 1 needs none. **/
    protected String featureIdOf(ConfigurationItem item) {
        // For example, with items A, B and C, B never needs a feature, while A and C need
        // getFeatureID(). The tap handler and the lock icon also treat index 0 as free in all
        // cases.
        if (this.items.indexOf(item) == 1)
            return null;
        return this.getFeatureID();
    }

    /** Index of the item with the given identifier. **/
    protected int indexOfIdentifier(Object identifier) {
        // Numeric data is compared by float value, so Integer 5 matches Float 5.0. Any item whose
        // value differs still gets an equals check. The first match wins, and -1 means no match,
        // which setSelectedIndex then rejects.
        for (ConfigurationItem item : this.items) {
            if (item.getData() instanceof  Number) {
                Number value = (Number)identifier;
                Number otherValue = (Number)item.getData();
                if (value.floatValue() == otherValue.floatValue()) {
                    return this.items.indexOf(item);
                }
            }
            if (item.getData().equals(identifier)) {
                return this.items.indexOf(item);
            }
        }
        AppLogger.logError(String.format("Identifier not found. %s ", identifier));
        return -1;
    }

    /** Remove item. **/
    public void removeItem(ConfigurationItem item) {
        // The position is read before removal because notifyItemRemoved needs the old index.
        int position = this.items.indexOf(item);
        this.items.remove(item);
        // Keeps the selection on the same item when an earlier one goes: with 3 selected, removing
        // index 1 moves the selection to 2. Otherwise a selection now past the end is clamped:
        // with three items and 2 selected, removing index 2 leaves selectedIndex at 1.
        if (position >= 0 && position < this.selectedIndex)
            this.selectedIndex--;
        else if (this.selectedIndex >= this.items.size() && this.selectedIndex > 0)
            this.selectedIndex = this.items.size() - 1;
        RecyclerView.Adapter adapter = this.gallery.getAdapter();
        if (adapter != null)
            adapter.notifyItemRemoved(position);
    }

    /** Update item. **/
    public void updateItem(ConfigurationItem item) {
        int position = this.items.indexOf(item);
        RecyclerView.Adapter adapter = this.gallery.getAdapter();
        if (adapter != null)
            adapter.notifyItemChanged(position);
    }

    /** Create on attach. **/
    @Override
    protected void onAttachedToWindow() {
        // Refresh items when a purchase completes.
        BroadcastHelper.registerObserver(this,getContext(),"NotificationItemPurchased", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RecyclerView.Adapter adapter = gallery.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        super.onAttachedToWindow();
        // Runs on every attach, so a title set before attaching replaces whatever label was shown.
        if (this.title != null)
            this.labelView.setText(this.title);
    }

    /** Destroy on detach. **/
    @Override
    protected void onDetachedFromWindow() {
        // unregister...
        BroadcastHelper.unregisterObserver(this,getContext());
        super.onDetachedFromWindow();
    }

    /** Set the selected Identifier. **/
    protected void setSelectedIdentifier(Object identifier) {
        this.setSelectedIndex(this.indexOfIdentifier(identifier));
    }

    /** Set selected index. **/
    protected void setSelectedIndex(int index) {
        // Out-of-range indices are logged and leave the selection as it was. This includes -1 from
        // indexOfIdentifier and any index while the list is empty.
        if (index < 0 || index >= this.items.size()) {
            AppLogger.logError(String.format(Locale.US, "Index is out of bounds. %d of %d",index,this.items.size()));
            return;
        }

        this.selectedIndex = index;
        // selectedIndex changes at once, but aligning the carousel and setting the label are
        // posted to the carousel's message queue and run after this call returns.
        this.gallery.post(new Runnable() {
            @Override
            public void run() {
                gallery.alignToOffset(index);
                ConfigurationItem item = items.get(index);
                labelView.setText(getItemLabel(item));
                // When a title exists it overrides the item label just set.
                if (title != null)
                    labelView.setText(title);
            }
        });


    }

    /** Set Items. **/
    public void setSelectionItems(final List<ConfigurationItem> items) {
        // The adapter receives this same list object, so changes made later through addItem and
        // removeItem must be followed by adapter notifications.
        this.items = items;

        CACaruselLayoutManager layoutManager = new CACaruselLayoutManager(this.getContext(), RecyclerView.HORIZONTAL, false);
        this.gallery.setLayoutManager(layoutManager);

        RecyclerView.ItemDecoration decorator = this.getDecorator();
        if (decorator != null) {
            this.gallery.addItemDecoration(decorator);
        }

        RecyclerView.Adapter adapter = this.getAdapter();
        this.gallery.setAdapter(adapter);

        ((ClickableAdapter)adapter).setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Negative positions, such as the one reported for a holder detached from the
                // adapter, are ignored.
                if (position >= 0 && items != null && items.size() >= position) {
                    selectedIndex = position;
                    gallery.setOffset(position, true);
                    // A full rebind moves the selected marker, because onBindViewHolder compares
                    // each item against getSelectedItem.
                    gallery.getAdapter().notifyDataSetChanged();
                    final ConfigurationItem item = items.get(position);
                    String label = getItemLabel(item);
                    labelView.setText(label);
                    AppLogger.logError("Selection");

                    // Index 0 is always free. Another item is free when featureIdOf returns null,
                    // which happens at index 1 and at every index when getFeatureID returns null.
                    // It is also free when the store reports its product bought.
                    if(position == 0 || featureIdOf(item) == null || StoreManager.getInstance().isProductPurchased(featureIdOf(item))) {
                        onItemSelected(items.get(position));
                        return;
                    }
                    else {
                        // Not Purchased.
                        StoreView.startStore(getContext(), featureIdOf(item));
                        setSelectedIndex(0);
                        return;
                    }

                }
            }
            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
    }

    /** Set Listener. **/
    public void setSelectionViewListener(SelectionListener listener) {
        this.listener = listener;
    }

    /** Get adapter. **/
    protected RecyclerView.Adapter getAdapter() {
        // Passes the shared items list and the feature id. Lock decisions still go through
        // featureIdOf.
        return new ItemAdapter(this.getContext(),this.items, this.getFeatureID());
    }

    /** No Item decorator. **/
    protected RecyclerView.ItemDecoration getDecorator() {
        return null;
    }

    /** No Feature id. **/
    protected String getFeatureID() {
        return null;
    }

    /** Get Item width. **/
    protected int getItemWidth() {
        // Thumbnails and size markers take this width. Returning 0 keeps the thumbnail width from
        // its layout.
        return DeviceInfo.dpToPx(90);
    }

    /** Get Item height. **/
    protected int getItemHeight() {
        return DeviceInfo.dpToPx(60);
    }

    /** Get Item Label. **/
    protected String getItemLabel(ConfigurationItem item) {
        return getItemTitle(item);
    }

    /** Get Item title. **/
    protected String getItemTitle(ConfigurationItem item) {
        return item.getTitle();
    }

    /** On item selected. **/
    protected void onItemSelected(ConfigurationItem item) {
    }

    /** Get Image thumbnail. **/
    public Bitmap getThumbnail(ConfigurationItem confItem) {
        // A null result makes the adapter fall back to an image asset, an icon resource or the
        // subtitle.
        return createItemImage(confItem);
    }

    /** Create the image of an item; none by default. **/
    public Bitmap createItemImage(ConfigurationItem confItem) {
        return null;
    }

    /** Item scrolling. **/
    protected void onItemScrolling(ConfigurationItem item) {
    }

    /** Get Selected Item. **/
    protected ConfigurationItem getSelectedItem() {
        // Requires a non-empty list, since selectedIndex starts at 0 and is used unchecked here.
        return this.items.get(this.selectedIndex);
    }

    /** Set Item Background color. **/
    public void setBackgroundItemColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** Carusel Selection Listener. **/
    public interface SelectionListener {
        void onValueChanged(float value);
    }

    /** DataSource to provide elements. **/
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> implements ClickableAdapter {
        private ItemClickListener clickListener;
        private LayoutInflater inflater;
        private List<ConfigurationItem> items;
        private String featureId = null;

        /** Constructor. **/
        ItemAdapter(Context context, List<ConfigurationItem> items, String featureId){
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.featureId = featureId;
        }

        @Override
        public ItemAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.inflater.inflate(R.layout.caselectionitemview, parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }
        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final ConfigurationItem item = this.items.get(position);
            Bitmap b = null;
            // Picks the thumbnail in order: the image from getThumbnail, then an image asset
            // loaded by the item's key, then the icon resource, then the subtitle as text.
            if ((b = getThumbnail(item)) != null) {
                holder.thumbnail.setImageBitmap(b);
            }
            else {
                if (item.getKey() != null) {
                    // The asset is 1.8 times as wide as it is high. At a density of 2, 48dp gives
                    // 96 by 172.8 pixels.
                    Size2 size2 = new Size2(DeviceInfo.dpToPx(48) * 1.8,DeviceInfo.dpToPx(48));
                    b = MediaFileManager.getInstance().loadImageAsset(item.getKey(),size2);
                    holder.thumbnail.setImageBitmap(b);
                }
                else
                    if (item.getIconRes() != 0) {
                        holder.thumbnail.setImageResource(item.getIconRes());
                    }
                    else {
                        if (item.getSubtitle() != null) {
                            holder.label.setText(item.getSubtitle());
                        }
                    }
            }

            // Uses the same test as the tap handler, so a cell shows the lock exactly when tapping
            // it would open the store.
            if (position == 0 || featureIdOf(item) == null || StoreManager.getInstance().isProductPurchased(featureIdOf(item))) {
                holder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                // Locked
                holder.lockIcon.setVisibility(View.VISIBLE);
            }
            // Compares by identity, so only the object at selectedIndex shows the marker, even if
            // another item holds equal data.
            holder.selectedMarker.setVisibility(item == getSelectedItem() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void setOnItemClickListener(ItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView thumbnail;
            TextView label;
            View selectedMarker;
            View lockIcon;

            ItemViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.thumbimage);
                // The thumbnail width is only overridden when getItemWidth is non-zero.
                if (getItemWidth() != 0) {
                    ViewGroup.LayoutParams layout = thumbnail.getLayoutParams();
                    layout.width = getItemWidth();
                    thumbnail.setLayoutParams(layout);
                }

                // Reads backgroundColor when the holder is created, so later colour changes only
                // reach new holders.
                thumbnail.setBackgroundColor(backgroundColor);
                label = itemView.findViewById(R.id.caselectionitem_text);
                lockIcon = itemView.findViewById(R.id.lockbtn);
                selectedMarker = itemView.findViewById(R.id.caselection_selected);
                itemView.setOnClickListener(this);
                FrameLayout marker = itemView.findViewById(R.id.caselection_size_marker);
                ViewGroup.LayoutParams layoutParams = marker.getLayoutParams();
                // The size marker's width is set to getItemWidth in every case, including 0.
                layoutParams.width = getItemWidth();


            }
            @Override
            public void onClick(View v) {
                // The tap handler drops negative positions, so a tap on a holder that is leaving
                // the adapter has no effect.
                if (clickListener != null) {
                    clickListener.onItemClick(v, this.getAdapterPosition());
                }
            }
        }
    }
}
