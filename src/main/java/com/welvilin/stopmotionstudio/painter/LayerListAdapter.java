/*
 * Adapter that shows a PainterLayer list in reverse, so the last layer in the list appears in the
 * top row. Every position-based method maps row position p to list index size − p − 1, and
 * moveLayer applies the same mapping to move a layer between rows. Each row shows the layer's
 * thumbnail, an icon for its type, a marker that appears when the layer is hidden, and a selected
 * state that follows whether the layer is enabled. The adapter holds the caller's list rather than
 * a copy, so reordering here changes that list.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvilin.remotecamera.R;

import java.util.List;

/**
 * Layer list adapter.
 */
class LayerListAdapter extends BaseAdapter {

	/**
	 * Layer list.
	 */
	private List<PainterLayer> layers;

	/**
	 * Used only to get a LayoutInflater for new rows.
	 */
	private Context context;

	/**
	 * Layer list adapter.
	 * 
	 * @param ctx  Context.
	 * @param lays Layer list.
	 */
	LayerListAdapter(Context ctx, List<PainterLayer> lays) {
		layers = lays;
		context = ctx;
	}

	/**
	 * Move layer.
	 * 
	 * @param src  Origen.
	 * @param dest Target.
	 */
	public void moveLayer(int src, int dest) {

		// Row positions are converted to list indices: with 5 layers, moving row 0 to row 2 takes
		// index 4 and reinserts it at index 2.
		int s = layers.size() - src - 1;
		int t = layers.size() - dest - 1;

		// Move the layer.
		PainterLayer fileSrc = layers.get(s);
		// Once the list shrinks by one, t is at most size − 1, so it is still a valid insertion
		// index for add.
		layers.remove(fileSrc);
		layers.add(t, fileSrc);

	}

	@Override
	public int getCount() {

		// A null list reports zero rows.
		if (layers != null) {
			return layers.size();
		} else {
			return 0;
		}

	}

	@Override
	public Object getItem(int position) {

		// Uses the same reversal as getView: row 0 is the last layer in the list.
		int p = (layers.size() - position - 1);

		return layers.get(p);

	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes when layers are reordered.
		return position;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get view
		if (convertView == null) {
			// A row is inflated only when no recycled view is supplied; a recycled row has every
			// field set again below.
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.capaint_layeritem, parent, false);
		}

		// Get the values for the view.
		int p = layers.size() - position - 1;
		PainterLayer layer = layers.get(p);

		// The row of an enabled layer is drawn as selected.
		convertView.findViewById(R.id.capainter_layeritem).setSelected(layer.isEnabled());

		// Setup layer view.
		ImageView layervisible = convertView.findViewById(R.id.capainter_layeritem_visible);
		// The marker is shown whenever the layer is not VISIBLE, so both INVISIBLE and GONE show
		// it.
		if (layer.getVisibility() == View.VISIBLE) {
			layervisible.setVisibility(View.INVISIBLE);
		} else {
			layervisible.setVisibility(View.VISIBLE);
		}

		// Setup thumbnail.
		ImageView layerthumb = convertView.findViewById(R.id.capainter_layeritem_thumb);
		Bitmap thumb = layer.getThumbnail();
		layerthumb.setImageBitmap(thumb);

		// Setup type icon.
		ImageView layertype = convertView.findViewById(R.id.capainter_layeritem_type);
		// Image and GuideMediaImage share one icon, and any type not listed here, such as
		// MediaImage, falls back to the pen icon.
		switch (layer.getPainterLayerType()) {
			case Text:
				layertype.setImageResource(R.drawable.ic_text);
				break;
			case Image:
				layertype.setImageResource(R.drawable.ic_ios_image);
				break;
			case Background:
				layertype.setImageResource(R.drawable.ic_background);
				break;
			case Shape:
				layertype.setImageResource(R.drawable.ic_chat_bubble);
				break;
			case Face3D:
				layertype.setImageResource(R.drawable.ic_face);
				break;
			case GuideGrid:
				layertype.setImageResource(R.drawable.ic_grid_on);
				break;
			case GuideTVSafe:
				layertype.setImageResource(R.drawable.ic_tvsafe);
				break;
			case GuideCurve:
				layertype.setImageResource(R.drawable.ic_path);
				break;
			case GuideMediaImage:
				layertype.setImageResource(R.drawable.ic_ios_image);
				break;
			case GuideMediaVideo:
				layertype.setImageResource(R.drawable.ic_video);
				break;
			case CameraInfo:
				layertype.setImageResource(R.drawable.ic_info);
				break;
			case GuideLevel:
				layertype.setImageResource(R.drawable.ic_guide_level);
				break;
			default:
				layertype.setImageResource(R.drawable.paint_icon_pen);
				break;
		}

		return convertView;
	}

	/**
	 * Return the layer list.
	 * 
	 * @return Layer list.
	 */
	public List<PainterLayer> getLayers() {
		// The same list the adapter reads, including any reordering done by moveLayer.
		return layers;
	}
}
