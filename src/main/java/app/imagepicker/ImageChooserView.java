/*
 * Shows the URIs of one Album as a selectable grid and hands the chosen URIs to an ImageListener.
 * Every selection change, whether from a tap, a long press or a popover menu action, goes through
 * toggleImage. toggleImage flips the adapter's selection, keeps selectedUris in step with it and
 * updates the title and import button. With multiSelect false, the import button and menu are
 * hidden and the first selection imports at once. The album's URI order defines adapter positions,
 * so loops bounded by album.uris.size() walk the same positions as the adapter.
 */
package app.imagepicker;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;

import java.util.ArrayList;
import java.util.List;

import popover.Popover;
import menu.PopoverMenu;
import menu.PopoverMenuItem;
import app.media.Localizer;

public class ImageChooserView extends LinearLayout implements ImageAdapter.ImageViewHolder.ImageClickListener {

    protected ImageListener imageListener;
    private Boolean multiSelect = false;
    private Boolean isVideo = false;
    private RecyclerView recyclerView;
    private ImageAdapter adapter;
    /**
     * Holds the selected URIs in the order they were selected; this list itself, not a copy, is
     * passed to onImport.
     */
    public ArrayList<Uri> selectedUris = new ArrayList<>();
    private Album album;

    public ImageChooserView(Context context, AttributeSet attrs, Album album, Boolean multiSelect, boolean isVideo) {
        super(context, attrs);

        // Get XML Description.
        LayoutInflater inflater =  LayoutInflater.from(context);
        inflater.inflate(R.layout.imagechooser_images, this);
        Localizer.localizeViews((ViewGroup) findViewById(R.id.imagechooser_root));

        // Init
        this.multiSelect = multiSelect;
        final View moreBtn = findViewById(R.id.imagechooser_morebtn);

        // Single select needs neither the import button nor the bulk-selection menu, since a
        // selection imports immediately.
        if (!this.multiSelect) {
            findViewById(R.id.imagechooser_import).setVisibility(INVISIBLE);
            moreBtn.setVisibility(GONE);
        }

        findViewById(R.id.imagechooser_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageListener != null) {
                    imageListener.onBack();
                }
            }
        });

        // isVideo stays false unless true is passed; it only changes the titles shown.
        if (isVideo) {
            this.isVideo = isVideo;
            TextView title = findViewById(R.id.imagechooser_title);
            title.setText(Localizer.translate("Select Video"));
        }

        this.album = album;

        recyclerView = findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        // getAlbumImages reads this.album, so the album must be assigned above before the adapter
        // is built.
        adapter = new ImageAdapter(getContext(), getAlbumImages(), this);
        recyclerView.setAdapter(adapter);

        // Popup Menu
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<PopoverMenuItem> popupItems = new ArrayList<PopoverMenuItem>();
                PopoverMenuItem item1 = new PopoverMenuItem(Localizer.translate("+ Select All"), R.drawable.ic_radio_button_checked, new PopoverMenuItem.PopupItemAction() {
                    @Override
                    public void run() {
                        selectAll();
                    }
                });
                popupItems.add(item1);
                PopoverMenuItem item2 = new PopoverMenuItem(Localizer.translate("- Deselect All"), R.drawable.ic_radio_button_unchecked, new PopoverMenuItem.PopupItemAction() {
                    @Override
                    public void run() {
                        deselectAll();
                    }
                });
                popupItems.add(item2);
                PopoverMenuItem item3 = new PopoverMenuItem(Localizer.translate("Inverse Selection"), R.drawable.ic_reverse, new PopoverMenuItem.PopupItemAction() {
                    @Override
                    public void run() {
                        invertSelection();
                    }
                });
                popupItems.add(item3);

                PopoverMenuItem item4 = new PopoverMenuItem(Localizer.translate("Select in between"), R.drawable.ic_select_frames, new PopoverMenuItem.PopupItemAction() {
                    @Override
                    public void run() {
                        selectInBetween();
                    }
                });
                popupItems.add(item4);

                RelativeLayout rl = findViewById(R.id.imagechooser_root);
                PopoverMenu menu = new PopoverMenu(getContext(), popupItems);

                menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
                menu.show(rl, Popover.sourceRectFor(moreBtn), Popover.ARROW_ANY, true);
                // The button stays highlighted while the menu is open; popoverDidClose clears it.
                moreBtn.setSelected(true);
                menu.setDelegate(new Popover.PopoverDelegate() {
                    @Override
                    public void popoverWillShow(Popover popover) {

                    }

                    @Override
                    public void popoverDidClose(Popover popover) {
                        moreBtn.setSelected(false);
                    }

                    @Override
                    public void popoverDidShow(Popover popover) {

                    }

                    @Override
                    public void popoverWillClose(Popover popover) {

                    }
                });
            }
        });

        findViewById(R.id.imagechooser_import).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (imageListener != null) {
                    // toggleImage enables this button when the count rises above zero and disables
                    // it at zero.
                    imageListener.onImport(selectedUris);
                }
            }
        });

        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void selectInBetween() {

        // The value stays -1 when nothing is selected; with one selection, posFirst equals posLast
        // and nothing changes.
        int posFirst = -1;

        for (int i = 0; i < album.uris.size(); i++) {
            if (adapter.isSelected(i)) {
                posFirst = i;
                break;
            }
        }

        int posLast = -1;

        for (int i = album.uris.size() - 1; i >= 0; i--) {
            if (adapter.isSelected(i)) {
                posLast = i;
                break;
            }
        }

        // Deselect the last image; the loop below selects it again
        if (posFirst < posLast) {
            adapter.isSelected(posLast);
            toggleImage(posLast);
        }

        // Example: with 2 and 5 selected, 5 is toggled off above and this loop then selects 3, 4
        // and 5, leaving 2 to 5 selected with 5 last in selectedUris.
        if (posFirst < posLast) {
            for (int i = posFirst; i <= posLast; i++) {
                if (!adapter.isSelected(i)) {
                    toggleImage(i);
                }
            }
        }
    }

    private ArrayList<UriHolder> getAlbumImages() {
        final ArrayList<UriHolder> images = new ArrayList<>();
        // One UriHolder per album URI, in the album's order, so position i in the adapter is the
        // i-th URI of album.uris.
        for (Uri uri : album.uris) {
            UriHolder holder = new UriHolder();
            holder.setUri(uri);
            images.add(holder);
        }
        return images;
    }

    /**
     * Toggles only selected positions, so each toggle removes its URI from selectedUris and
     * updates the title.
     */
    private void deselectAll() {
        for (int i = 0; i < album.uris.size(); i++) {
            if (adapter.isSelected(i)) {
                toggleImage(i);
            }
        }
    }

    private void invertSelection() {
        for (int i = 0; i < album.uris.size(); i++) {
            // Each position flips; for example, with 1 and 3 selected out of 0..3, positions 0 and
            // 2 end up selected.
            toggleImage(i);
        }
    }

    private void selectAll() {

        // Clearing first makes selectedUris end in ascending position order, because the loop
        // below adds each URI in turn.
        deselectAll();

        for (int i = 0; i < album.uris.size(); i++) {
            if (!adapter.isSelected(i)) {
                toggleImage(i);
            }
        }
    }

    private void toggleImage(int position) {
        adapter.toggleSelection(position);
        // Read after the toggle, so it already counts this change.
        int count = adapter.getSelectedCount();

        ArrayList<UriHolder> holders = adapter.getImages();
        UriHolder holder = holders.get(position);
        Uri uri = holder.getUri();

        // Deciding by the adapter's state after the toggle keeps selectedUris matched to the
        // selected positions.
        if (adapter.isSelected(position)) {
            selectedUris.add(uri);
        } else {
            // ArrayList.remove removes the first equal URI.
            selectedUris.remove(uri);
        }

        // 1 = single select - import directly
        if (count > 0 && multiSelect == false) {
            if (imageListener != null) {
                imageListener.onImport(selectedUris);
            }
        } else {

            TextView title = findViewById(R.id.imagechooser_title);

            if (count > 0) {

                if (count == 1) {
                    if (isVideo) {
                        title.setText(Localizer.translate("1 Video Selected"));
                    } else {
                        title.setText(Localizer.translate("1 Photo Selected"));
                    }
                } else {
                    // The translated text must keep a %d; with 3 selected, it reads as the "3
                    // Photos Selected" text.
                    title.setText(String.format(Localizer.translate("%d Photos Selected"), count));
                }

                findViewById(R.id.imagechooser_import).setEnabled(true);
            } else {
                title.setText(Localizer.translate("Select Photos"));
                findViewById(R.id.imagechooser_import).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Long press and tap both toggle; returning true stops the long press from also counting
        // as a tap.
        toggleImage(position);
        return true;
    }

    @Override
    public void onItemClick(int position) {
        toggleImage(position);
    }


    public void setImagePickerImageListener(ImageListener listener) {
        this.imageListener = listener;
    }


    public interface ImageListener {
        void onBack();
        void onImport(ArrayList<Uri> uri);
    }
}
