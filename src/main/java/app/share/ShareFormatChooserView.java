/*
 * Grid of five fixed export choices: video, GIF, all frame images, PDF and archive. Each is looked
 * up from the renderer registry by its identifier. ShareFormatAdapter shows the items in that
 * order, a tap passes the chosen item's ExportFormat to the listener, and the cancel button calls
 * onCancel. Both callbacks are ignored until setShareFormatChooserListener is called.
 */
package app.share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import java.util.ArrayList;
import java.util.List;

import app.export.ExportFormat;
import app.export.RendererRegistry;
import app.media.Localizer;

public class ShareFormatChooserView extends LinearLayout {
	public interface ShareFormatChooserListener {
		public void onFormatChosen(ExportFormat f);
		public void onCancel();
	}
	
	protected ShareFormatChooserListener formatListener = null;

	public ShareFormatChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.cashareservicechooserview, this);
		
		// localize items.
		Localizer.localizeViews((ViewGroup)findViewById(R.id.cashareservicechoose_root));
		
		// icons
		List<ShareFormatItem> items = new ArrayList<ShareFormatItem>();
		// The title of each lookup result is read at once, so every identifier below must resolve
		// to a format.
		RendererRegistry rendererRegistry = new RendererRegistry();
		ExportFormat f;
		
		// video
		f = rendererRegistry.findOptionById("public.mpeg-4");
		// Only the video item gets a translated "Export" wording around the format title; the
		// others show the title alone.
		items.add(new ShareFormatItem(String.format(Localizer.translate("Export %@"), f.getTitle()), R.drawable.ic_ios_film, f));
		
		// gif
		f = rendererRegistry.findOptionById("image.gif");
		items.add(new ShareFormatItem(f.getTitle(), R.drawable.ic_ios_image, f));
		
		// all frame images
		f = rendererRegistry.findOptionById("com.welvilin.stopmotion.all-images");
		items.add(new ShareFormatItem(f.getTitle(), R.drawable.ic_ios_images, f));
		
		// pdf
		f = rendererRegistry.findOptionById("application.pdf");
		items.add(new ShareFormatItem(f.getTitle(), R.drawable.ic_ios_book, f));
		
		// archive
		f = rendererRegistry.findOptionById("com.welvilin.stopmotion.archive");
		items.add(new ShareFormatItem(f.getTitle(), R.drawable.ic_stopmotionstudio_logo, f));
		
		// create adapter.
		GridView gridView = findViewById(R.id.cashareservicechoose_gridView);
        // The adapter and the click handler share the same items list, so a grid position indexes
        // both.
        gridView.setAdapter(new ShareFormatAdapter(items));
        gridView.setOnItemClickListener((parent, view, which, id) -> onFormatItemClicked(items, parent, view, which, id));
        
        // set cancel
        findViewById(R.id.cashareservicechoose_cancel).setOnClickListener((v) -> {
        	onCancelClicked(v);
        });
	}
	
	private void onFormatItemClicked(List<ShareFormatItem> items, AdapterView parent, View view, int which, long id) {
		if (formatListener != null) {
			// which is the grid position. With five items it ranges from 0 to 4; for example, 3
			// picks the PDF format.
			ShareFormatItem format = items.get(which);
			formatListener.onFormatChosen(format.format);
		}
	}
	
	private void onCancelClicked(View view) {
		if (formatListener != null) {
			formatListener.onCancel();
		}
	}

	public void setShareFormatChooserListener(ShareFormatChooserListener l) {
		this.formatListener = l;
	}
	
	/**
	 * Pairs a display label and an icon resource with the ExportFormat reported when the item is
	 * tapped.
	 */
	static class ShareFormatItem {
		public ExportFormat format;
		public String label;
		public int iconResId;
		
		public ShareFormatItem(String label, int resId, ExportFormat format) {
			super();
			
			this.format = format;
			this.label = label;
			this.iconResId = resId;
		}
	}
	
	private class ShareFormatAdapter extends BaseAdapter {
		private final List<ShareFormatItem> items;
		
		ShareFormatAdapter(List<ShareFormatItem> items) {
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // A recycled view is reused, and a new one is inflated only when the grid has none to
		    // give, so every field below must be set on each call.
		    if (convertView == null) {
		        convertView = LayoutInflater.from(parent.getContext())
		          .inflate(R.layout.cashareservicechooseritemview, null);
		    }
		    
		    // get item
		    ShareFormatItem item = this.items.get(position);
		    
		    // icon
		    ImageView imageView = convertView.findViewById(R.id.thumbimage);
		    imageView.setImageResource(item.iconResId);
		    // Every item icon here is a resource, so all are tinted black.
		    imageView.setColorFilter(ShareFormatChooserView.this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
		    
		    // title
		    TextView titleTextView = convertView.findViewById(R.id.cashareservicechooseritem_title);
		    titleTextView.setText(item.label);
		   
		    return convertView;
		  }
		
		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
		    // Returns the position itself; click handling reads items directly and does not use
		    // this value.
		    return position;
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}
	}

}
