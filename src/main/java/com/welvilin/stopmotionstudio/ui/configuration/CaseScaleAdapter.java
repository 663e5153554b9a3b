/*
 * Supplies the cells of a horizontal value scale, inflating each list entry into a layout that
 * holds a text label and a slider cell. Each label shows the entry's title. The first and last
 * positions set flags on the slider cell, so the two ends of the scale can be drawn differently
 * from the middle cells. A tap on a cell is passed, with that cell's adapter position, to the
 * listener installed through setOnItemClickListener.
 */
package com.welvilin.stopmotionstudio.ui.configuration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;

import java.util.List;

import recycler.ClickableAdapter;
import recycler.ItemClickListener;

public class CaseScaleAdapter extends RecyclerView.Adapter<CaseScaleAdapter.ScaleViewHolder> implements ClickableAdapter {
    private ItemClickListener clickListener;
    private LayoutInflater inflater;
    private List<ConfigurationItem> items;

    /** Constructor. **/
    CaseScaleAdapter(Context context, List<ConfigurationItem> items){
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public CaseScaleAdapter.ScaleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.caselectionitemscaleview, parent, false);
        ScaleViewHolder holder = new ScaleViewHolder(view);
        return holder;
    }
    @Override
    public void onBindViewHolder(ScaleViewHolder holder, int position) {
        final ConfigurationItem item = this.items.get(position);
        holder.label.setText(item.getTitle());
        // Only position 0 sets omitLeft and only the last position sets omitRight, and a one-item
        // list sets both. Holders are recycled, so both flags are assigned on every bind and a
        // reused middle cell loses any end flag it had before.
        holder.sliderCell.omitLeft = position == 0;
        holder.sliderCell.omitRight = position == this.items.size() - 1;
        // Redraws the slider cell so the new flags take effect at once.
        holder.sliderCell.invalidate();

    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void setOnItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public class ScaleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView label;
        CASliderCaruselCell sliderCell;
        ScaleViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.thumblabel);
            sliderCell = itemView.findViewById(R.id.slidercaruselcell);

            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // Taps that arrive before a listener is installed are ignored.
            if (clickListener != null) {
                clickListener.onItemClick(v, this.getAdapterPosition());
            }
        }
    }
}
