/*
 * Dialog content that shows a target's title and icon, then lists the export options of the
 * renderer for the given format, keeping only those the target's matchesFormat accepts. Tapping an
 * option hands that ExportFormat to the listener, and the cancel button calls onCancel. Both
 * callbacks do nothing until setShareConfigurationListener is called.
 */
package app.share;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import java.util.ArrayList;
import java.util.List;

import app.export.BaseRenderer;
import app.export.ExportFormat;
import app.export.RendererRegistry;
import app.media.AppLogger;
import app.media.Localizer;

public class ShareConfigurationView extends LinearLayout {
	public interface ShareConfigurationListener {
		public void onConfigurationChosen(ExportFormat f);
		public void onCancel();
	}
	
	protected ShareConfigurationListener configurationListener = null;

	public ShareConfigurationView(Context context, AttributeSet attrs, ExportFormat exportFormat, ShareTarget target) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.cashareconfigurationview, this);
		
		// localize items.
		Localizer.localizeViews((ViewGroup)findViewById(R.id.cashareconfigurationview_root));
		
		// set title
		((TextView)findViewById(R.id.cashareconfigurationview_title)).setText(target.getTitle());
		
		// set logo
		ImageView logoView = findViewById(R.id.cashareconfigurationview_logo);
		// A drawable icon, as set on targets found from installed apps, is shown as is; otherwise
		// the resource icon is tinted black.
		if (target.getIcon() == null) {
			logoView.setImageResource(target.getIconResId());
			logoView.setColorFilter(this.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
		} else {
			logoView.setImageDrawable(target.getIcon());
			logoView.clearColorFilter();
		}
		
		// set cancel button.
		findViewById(R.id.cashareconfigurationview_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (configurationListener != null) {
					configurationListener.onCancel();
				}
			}
		});
		
		// find format options.
		List<ExportFormat> formats = new ArrayList<ExportFormat>();
		RendererRegistry r = new RendererRegistry();
		BaseRenderer rr = r.findRendererFor(exportFormat);
		
		for (ExportFormat of : rr.getOptions()) {
			if (target.matchesFormat(of.getUti())) {
				formats.add(of);
			}
		}

		// formats and options are filled in the same order, so a clicked row index picks the
		// ExportFormat whose title was shown in that row.
		List<String> options = new ArrayList<String>();
		for (ExportFormat of : formats) {
			options.add(of.getTitle());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, options);
		ListView list = findViewById(R.id.cashareconfigurationview_exportformat);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				AppLogger.logError("Start Export.");
				if (configurationListener != null) {
					// Indexes formats rather than the adapter, relying on the parallel order built
					// above.
					ExportFormat of = formats.get(which);
					configurationListener.onConfigurationChosen(of);
				}
			}
		});		
	}
	
	public void setShareConfigurationListener(ShareConfigurationListener l) {
		this.configurationListener = l;
	}

}
