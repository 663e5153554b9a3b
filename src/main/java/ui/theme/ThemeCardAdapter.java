/*
 * Binds a list of theme cards to grid cells, showing either a solid color or a thumbnail asset for
 * each card, a shared background bitmap behind each, and a lock icon that is hidden once the movie
 * themes product is owned. The purchase flag is read from the store at construction and again in
 * refreshPurchase, which rebinds every item. Clicks are forwarded to the click listener as it is
 * at click time, so a listener set after binding still receives them.
 */
package ui.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;

import java.util.List;

import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.Size2;

/**
 * Creates the adapter from the theme cards and provides a image view for every theme card.
 */
public class ThemeCardAdapter extends RecyclerView.Adapter<ThemeCardAdapter.ThemeCardViewHolder> {
	
	/**
	 * Listener for clicks on a theme card.
	 */
	public interface ClickListener {
		 void onItemClick(ThemeCardChooserView.ThemeCard theme);
	}
		private final Context context;
		private final List<ThemeCardChooserView.ThemeCard> cards;
		private ThemeCardAdapter.ClickListener clickListener;
		private Bitmap background;
		
		/**
		 * Cached purchase state, so binding an item does not query the store.
		 */
		private Boolean purchased = false;
		
		/**
		 * Creates the adapter for the given cards and reads the purchase state.
		 */
		public ThemeCardAdapter(Context context, List<ThemeCardChooserView.ThemeCard> cardList) {
			this.context = context;
			this.cards = cardList;
			
			purchased = StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes");
		}
		
		/**
		 * Rechecks the purchase state and refreshes all items.
		 */
		public void refreshPurchase() {
			purchased = StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes");
			
			this.notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(ThemeCardViewHolder holder, int position) {

			ThemeCardChooserView.ThemeCard card = cards.get(position);

			// Color cards return their color string from imagePath, so a leading "#" marks a color
			// to fill rather than an asset to load; clearing the drawable keeps a recycled cell
			// from showing an old thumbnail.
			if (card.imagePath().startsWith("#")) {
				 holder.image.setBackgroundColor(Color.parseColor(card.imagePath()));
				 holder.image.setImageDrawable(null);
			}
			else {
				// The thumbnail is 75 dp tall and 1.8 times as wide, e.g. 150 px tall gives 270 px
				// wide.
				Size2 dim = 
					new Size2(DeviceInfo.dpToPx(75) * 1.8, DeviceInfo.dpToPx(75));
				Bitmap theme_image =
					MediaFileManager.getInstance().loadImageAsset(card.imagePath(), dim);
				holder.image.setImageBitmap(theme_image);
				// A transparent background undoes a color left in this recycled cell by an earlier
				// color card.
				holder.image.setBackgroundColor(Color.TRANSPARENT);
			}
			
			holder.backgroundImage.setImageBitmap(background);
			
			if (purchased) {
				holder.lockIcon.setVisibility(View.GONE);
			}
			
			holder.itemView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// The field is read when the cell is clicked, not when it is bound.
					if (clickListener != null) {
						clickListener.onItemClick(card);
					}
				}
			});
		}

		@Override
		public ThemeCardAdapter.ThemeCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
			return new ThemeCardAdapter.ThemeCardViewHolder(view);
		}
		
		/**
		 * Setup bacground image.
		 */
		public void setBackgroundImage(Bitmap background) {
			// Cells already bound keep the previous bitmap until they are rebound.
			this.background = background;
		}

		@Override
		public int getItemCount() {
			return cards.size();
		}


		public void setClickListener(ThemeCardAdapter.ClickListener clickListener) {
			this.clickListener = clickListener;
		}

		/**
		 * stores and recycles views as they are scrolled off screen
		 */
		public static class ThemeCardViewHolder extends RecyclerView.ViewHolder {
			public final ImageView image;
			public final ImageView backgroundImage;
			public final View lockIcon;
			
			public ThemeCardViewHolder(View view) {
				super(view);
				image = view.findViewById(R.id.grid_item_image);
				backgroundImage = view.findViewById(R.id.grid_item_image_background);
				lockIcon = view.findViewById(R.id.lockbtn);
			}
		}
}
