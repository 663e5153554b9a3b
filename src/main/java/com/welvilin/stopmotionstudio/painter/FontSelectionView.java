/*
 * A picker of font files found in the media manager's "fonts" folder. They are sorted by name
 * ignoring case, and hidden entries, non-files and six symbol fonts are left out. Each item's data
 * is the file name without its extension, and its title is the first space-separated word of that
 * name. Thumbnails draw the title in its own typeface, shrunk until it fits. Tapping an item
 * passes the data to the listener, and the same value can be fed back through setFont.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.media.AppLogger;
import app.media.Localizer;
import app.media.MediaFileManager;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationItem;
import com.welvilin.stopmotionstudio.ui.configuration.WrapContentView;

public class FontSelectionView extends WrapContentView {
	
	
	public interface FontSelectionListener {
		public abstract void onFontSelected(String fontName);
	}
	
	private FontSelectionListener fontListener;
	
	
	public FontSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Sorting happens before filtering, so item order does not depend on how the folder lists
		// its files.
		List<File> fontsList = MediaFileManager.getInstance().listFilesIn("fonts");
		Collections.sort(fontsList, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		List<ConfigurationItem> fonts = new ArrayList<ConfigurationItem>();
		
		for (File name : fontsList) {
			AppLogger.logErrorf("names: %s", name);
			
			// Only visible regular files are kept. The exclusions below compare names ignoring
			// case.
			if (( name.isFile() ) &&
				(!name.isHidden())) {
				// Symbol fonts are not offered.
				if (name.getName().compareToIgnoreCase("symbols-rock.ttf") == 0) continue;
				if (name.getName().compareToIgnoreCase("PWFreeArrows.ttf") == 0) continue;
				if (name.getName().compareToIgnoreCase("Elbow-c64.otf") == 0) continue;
				if (name.getName().compareToIgnoreCase("CarrBalloons.ttf") == 0) continue;
				if (name.getName().compareToIgnoreCase("Comicfx.ttf") == 0) continue;
				if (name.getName().compareToIgnoreCase("Tombats.ttf") == 0) continue;
				
				String s = MediaFileManager.removeExtension(name.getName());
				// Split on single spaces. For "Open Sans Bold" the data stays "Open Sans Bold" and
				// the title becomes "Open"; a name with no space keeps the whole name as its
				// title.
				String[] itemName = s.split(" ");
				
				ConfigurationItem item1 = new ConfigurationItem(s);
				item1.setData(s);
				item1.setTitle(itemName[0]);
				fonts.add(item1);
			}
		}
		
		// set items.
		this.setSelectionItems(fonts);
	}
		
	@Override
	public Bitmap getThumbnail(ConfigurationItem item) {
		Bitmap newBitmap = Bitmap.createBitmap(this.getItemWidth(),this.getItemHeight(), Bitmap.Config.ARGB_8888);
		
        Canvas canvas = new Canvas(newBitmap);
        
        // Paint color
        Paint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		paint.setColor(0xFFFFFFFF);
		// Starts at the full item height and is reduced below until the title fits.
		paint.setTextSize(this.getItemHeight());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(MediaFileManager.getInstance().loadTypeface((String) item.getData()));
		
		float textWidth = paint.measureText(item.getTitle());
		// Shrinks the text by 1 px per pass until the measured title is no wider than the bitmap.
		while (textWidth > newBitmap.getWidth()) {
			paint.setTextSize(paint.getTextSize() - 1.0f);
			textWidth = paint.measureText(item.getTitle());
		}
		
		int x = canvas.getWidth() / 2; 
        // Ascent is negative and descent positive, so subtracting their mean centers the glyphs.
        // With height 40, ascent -30 and descent 8, y = 20 + 11 = 31.
        int y = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;
		
        canvas.drawText(item.getTitle(), x, y, paint);
        
        return newBitmap;
	}
	
	@Override
	protected String getItemLabel(ConfigurationItem item) {
		return Localizer.translate("Font");
	}
	
	@Override
	protected void onItemSelected(ConfigurationItem item) {
		if (this.fontListener != null) {
			// The name without its extension, the same value used as the item identifier.
			this.fontListener.onFontSelected((String) item.getData());
		}
	}
	
	public void setFont(String font) {
		this.setSelectedIdentifier(font);
	}
	
	public void setFontSelectionViewListener(FontSelectionListener listener) {
		this.fontListener = listener; 
	}
}
