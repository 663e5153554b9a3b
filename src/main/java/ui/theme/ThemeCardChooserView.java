/*
 * Builds a five-column grid of theme cards for one category, picked by the mode passed to the
 * constructor, and turns a tapped card into a background bitmap plus an optional theme dictionary
 * for the listener. Every card list is built in the constructor from fixed number ranges and
 * preset colors, but only the list matching the mode goes to the adapter. Taps depend on the movie
 * themes purchase: without it the store opens and the listener gets onCancel. While attached, the
 * view listens for purchase broadcasts so the adapter can hide its lock icons, and it unregisters
 * when detached.
 */
package ui.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.media.BroadcastHelper;
import app.media.ColorUtils;
import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.Size2;
import properties.PropertyMap;

/**
 * The theme card chooser provides a grid view with the available 
 * theme cards of one category.
 */
public class ThemeCardChooserView extends LinearLayout {
	
	/**
	 * Title, credit and speech bubble cards keep the default kind 0 and set only a name;
	 * background cards set kind 4, and color cards set kind 5 with a color string and no name.
	 */
	static class ThemeCard {
		
		/**
		 * Name of the theme card.
		 */
		public String name;
		
		/**
		 * Kind of the theme card: 
		 * 0 = theme, 4 = background, 5 = color.
		 */
		int kind;
		
		/**
		 * Color or image path.
		 */
		String colorOrPath;
		
		/**
		 * Returns the path to the image of the card.
		 */
		String imagePath() {
			if (name == null) {
				return colorOrPath;
			}
			else {
				return String.format(Locale.US, "%s@2x.png", name);
			}
		}

		/**
		 * Returns the JPG full resolution path.
		 */
		String jpgPath() {
			// Used for background cards when tapped, to load the full image at the recommended
			// resolution instead of the thumbnail size.
			return String.format(Locale.US, "%s.jpg", name);
		}
		
		/**
		 * Returns the DP3 full resolution path.
		 */
		String dp3Path() {
			// Title, credit and speech bubble cards load this file as their theme dictionary when
			// tapped.
			return String.format(Locale.US, "%s.dp3", name);
		}
	}	
	
	private ThemeCardAdapter adapter;
	
	/**
	 * 
	 * @param fallbackImage Background image used for themes that have a dictionary.
	 * @param cardBackground Background image shown behind every card.
	 * @param mode Category of the cards to show.
	 */
	public ThemeCardChooserView(Context context, AttributeSet attrs, Bitmap fallbackImage, Bitmap cardBackground, int mode) {
		super(context, attrs);
		
		LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.cathemecardchooserview, this);
        
        // Initial purchase state, compared in onAttachedToWindow to decide whether the adapter
        // needs a refresh.
        purchased = StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes");
        
        // Init card view.
        
        List<Integer> purchasedCard = Arrays.asList(4, 6, 8, 10, 12, 18, 20);
        
        // Numbers in purchasedCard are left out of this set and appear among the credit cards
        // instead, since all of them are below 23.
        List<ThemeCard> titleCards = new ArrayList<>();
        // Numbers 1 to 27 minus the seven listed give 20 cards, then 100 to 106 add 7 more; %02d
        // only pads, so 100 becomes "theme_100".
        for (int i=1; i<28; ++i) {
        	if (!purchasedCard.contains(i)) {
        		ThemeCard card = new ThemeCard();
            	card.name = String.format(Locale.US,"theme_%02d", i);
            	titleCards.add(card);
        	}
        }
        for (int i=100; i<107; ++i) {
        	if (!purchasedCard.contains(i)) {
        		ThemeCard card = new ThemeCard();
            	card.name =String.format(Locale.US, "theme_%02d", i);
            	titleCards.add(card);
        	}
        }
        
        List<ThemeCard> creditCards = new ArrayList<>();
        // This yields the 7 listed numbers, and 30 to 36 then add 7 more, for 14 credit cards.
        for (int i=1; i<23; ++i) {
        	if (purchasedCard.contains(i)) {
        		ThemeCard card = new ThemeCard();
            	card.name = String.format(Locale.US,"theme_%02d", i);
            	creditCards.add(card);
        	}
        }
        for (int i=30; i<37; ++i) {       	
    		ThemeCard card = new ThemeCard();
        	card.name = String.format(Locale.US,"theme_%02d", i);
        	creditCards.add(card);
        }
        
        List<ThemeCard> speechBubbleCards = new ArrayList<>();
        for (int i=50; i<55; ++i) {       	
    		ThemeCard card = new ThemeCard();
        	card.name = String.format(Locale.US,"theme_%02d", i);
        	speechBubbleCards.add(card);
        }
        
        List<ThemeCard> backgroundCards = new ArrayList<>();
        for (int i=1; i<8; ++i) {
    		ThemeCard card = new ThemeCard();
        	card.name = String.format(Locale.US,"background_%02d", i);
        	card.kind = 4;
        	backgroundCards.add(card);
        }
        // Skipping 49 to 53 leaves 41 of these 46 numbers, so with the other ranges the category
        // holds 7 + 41 + 21 + 11 = 80 cards.
        for (int i=44; i<90; ++i) {
        	if (i < 49 || i > 53) {
        		ThemeCard card = new ThemeCard();
        		card.name = String.format(Locale.US,"background_%02d", i);
        		card.kind = 4;
            	backgroundCards.add(card);
        	}
        }   
        for (int i=100; i<121; ++i) {
    		ThemeCard card = new ThemeCard();
    		card.name = String.format(Locale.US,"background_%02d", i);
    		card.kind = 4;
        	backgroundCards.add(card);
        }   
        for (int i=140; i<151; ++i) {
    		ThemeCard card = new ThemeCard();
    		card.name = String.format(Locale.US,"background_%02d", i);
    		card.kind = 4;
        	backgroundCards.add(card);
        }   
        
        List<ThemeCard> color = new ArrayList<>();
        for (String colors : ColorUtils.getPresetColors()) {
        	ThemeCard card = new ThemeCard();
            card.colorOrPath = colors;
            card.kind = 5;
            color.add(card);
        }
        
        // Populate the recycler view.
        RecyclerView recyclerView = findViewById(R.id.themecardchoose_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        
        // An unknown mode leaves this empty list in place, which gives an empty grid rather than
        // an error.
        List<ThemeCard> cards = new ArrayList<>();
        switch (mode) {
        case 0:
        	cards = titleCards;
        	break;
        case 1:
        	cards = creditCards;
        	break;
        case 2:
        	cards = speechBubbleCards;
        	break;
        case 3:
        	cards = backgroundCards;
        	break;
        case 4:
        	cards = color;
        	break;
        }
        
        adapter = new ThemeCardAdapter(getContext(), cards);
        adapter.setBackgroundImage(cardBackground);
        adapter.setClickListener(new ThemeCardAdapter.ClickListener() {
			
			@Override
			public void onItemClick(ThemeCard theme) {
				
				// The store is queried again here instead of using the cached flag, so a purchase
				// made after construction takes effect at once.
				if (!StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes")) {
					requestPurchase();
					return;
				}
				
				// Load background images at the recommended resolution.
				Size2 desiredSize = DeviceInfo.getRecommendedResolution();
				Bitmap background = null;
				PropertyMap theme_dictionary = null;
				
				switch (theme.kind) {
				case 0:
				case 1:
				case 2:
					// Theme cards get a 1x1 black bitmap unless their dictionary loads and a
					// fallback image was supplied, in which case the fallback image is used.
					background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
					background.eraseColor(Color.rgb(0, 0, 0));				
					theme_dictionary =
						MediaFileManager.getInstance().loadDictionary(theme.dp3Path());
					if (theme_dictionary != null && fallbackImage != null) {
						background = fallbackImage;
					}
					break;
				default:
					// Color cards fill a 1x1 bitmap with their parsed color; background cards load
					// their JPG at the recommended resolution.
					if (theme.colorOrPath != null) {
						background = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
						background.eraseColor(Color.parseColor(theme.colorOrPath));
					}
					else {
						background =
								MediaFileManager.getInstance().loadImageAsset(theme.jpgPath(), desiredSize);
					}
				}
				// The dictionary is null for background and color cards and for themes whose file
				// did not load.
				if (listener != null) {
					listener.onThemeSelected(background, theme_dictionary);
				}
			}
		});
        recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Whether the movie themes have been purchased.
	 */
	private boolean purchased; 
	
	/**
	 * Opens the store for the movie themes and cancels the selection.
	 */
	private void requestPurchase() {
		
		// The listener gets onCancel right after the store opens, so the caller can end the
		// selection.
		StoreView.startStore(getContext(), "stopmotion_moviethemes");
		
		if (listener != null) {
			listener.onCancel();
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		// If already purchased, not interest in observing parent store
		// change.
		if (purchased == true) {
			return;
		}
		
		// A purchase made while the view was detached is picked up here, before any further
		// broadcasts are observed.
		if (purchased != StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes")) {
			purchased = StoreManager.getInstance().isProductPurchased("stopmotion_moviethemes");
			if (adapter != null) {
				adapter.refreshPurchase();
			}
		}
		
		// Registered under this view so onDetachedFromWindow can remove the same observer; the
		// adapter rechecks the purchase on every broadcast with this name.
		BroadcastHelper.registerObserver(this, getContext(), "NotificationItemPurchased", new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// If new product purchased, reload
				// store content.
				if (adapter != null) {
					adapter.refreshPurchase();
				}
			}
		});
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		
		BroadcastHelper.unregisterObserver(this, getContext());
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * Receives selections and cancels; it is set after construction, and every call site checks it
	 * for null.
	 */
	protected ThemeSelectionView.ThemeSelectionListener listener;
	
	public void setCAThemeCardChooserViewListener(ThemeSelectionView.ThemeSelectionListener listener) {
		this.listener = listener;
	}
}
