/*
 * Grid of places an exported file can go: the app's own targets from
 * ShareTargetFinder.defaultTargets, followed by installed apps that resolveTargets finds for the
 * export format. Tapping a cell passes that ShareTarget to the listener, and the cancel button
 * calls onCancel. Both are ignored until setShareServiceChooserListener is called.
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
import app.media.Localizer;

public class ShareServiceChooserView extends LinearLayout {
	public interface ShareServiceChooserListener {
		public void onServiceChosen(ShareTarget t);
		public void onCancel();
	}
	
	protected ShareServiceChooserListener serviceListener = null;

	public ShareServiceChooserView(Context context, AttributeSet attrs, ExportFormat format) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.cashareservicechooserview, this);
		
		// localize items.
		Localizer.localizeViews((ViewGroup)findViewById(R.id.cashareservicechoose_root));					

		// get all shareable services.
		ShareTargetFinder stf = new ShareTargetFinder(context);
		List<ShareTarget> targets = stf.resolveTargets(format);
		List<ShareTarget> defaultTargets = stf.defaultTargets(format);
		
		
		// default targets first, then the resolved apps.
		List<ShareTarget> services = new ArrayList<ShareTarget>();
		// Order matters: default targets take the first grid positions. With one default target
		// and three apps, position 0 is the default and positions 1 to 3 are the apps.
		services.addAll(defaultTargets);
		services.addAll(targets);	

		// create adapter.
		GridView gridView = findViewById(R.id.cashareservicechoose_gridView);
        gridView.setAdapter(new ShareServiceAdapter(services));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				if (serviceListener != null) {
					// which is the grid position and indexes services, the same list the adapter
					// draws from.
					serviceListener.onServiceChosen(services.get(which));
				}				
			}
		});
        
        // set cancel
        findViewById(R.id.cashareservicechoose_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (serviceListener != null) {
					serviceListener.onCancel();
				}										
				
			}
		});
	}
	
	public void setShareServiceChooserListener(ShareServiceChooserListener l) {
		this.serviceListener = l;
	}
	
	private class ShareServiceAdapter extends BaseAdapter {
		/**
		 * Holds the same list the click handler reads, so drawn cells and click positions line up.
		 */
		private List<ShareTarget> services;
		
		ShareServiceAdapter(List<ShareTarget> services) {
			this.services = services;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // Recycled cells are reused. Because icon and tint are set on every call, a recycled
		    // cell never keeps the previous target's image or filter.
		    if (convertView == null) {
		        convertView = LayoutInflater.from(parent.getContext())
		          .inflate(R.layout.cashareservicechooseritemview, null);
		    }
		    
		    // icon
		    ImageView imageView = convertView.findViewById(R.id.thumbimage);
		    ShareTarget target = services.get(position);
		    // App targets carry a drawable and are shown untinted; the resource icons of built-in
		    // targets are tinted black.
		    if (target.getIcon() == null) {
			    imageView.setImageResource(target.getIconResId());
			    imageView.setColorFilter(ShareServiceChooserView.this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
		    } else {
		    	imageView.setImageDrawable(target.getIcon());
		    	imageView.clearColorFilter();
		    }
		   
		    // title
		    TextView titleTextView = convertView.findViewById(R.id.cashareservicechooseritem_title);
		    titleTextView.setText(target.getTitle());
		   
		    return convertView;
		  }
		
		@Override
		public int getCount() {
			return this.services.size();
		}

		@Override
		public Object getItem(int position) {
		    // Returns the position itself; the click handler reads services directly.
		    return position;
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}
	}

}
