package com.welvilin.stopmotionstudio.projectexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.ui.CAImageButton;

import explorer.ExplorerItem;

import java.util.List;

import app.media.DeviceInfo;
import app.media.MediaFileManager;
import app.media.Size2;

/**
 * Controlador que presenta elementos de aprendizaje en forma de grid.
 */
public class LearnGridView extends LinearLayout {

    /**
     * Interfaz para el uso del grid.
     */
    public interface LearnListener {
        void onLearnItemSelected(ExplorerItem resourceInfo);
    }

    /**
     * Listener que recibira los eventos del grid.
     */
    protected LearnListener listener;

    /**
     * Tamano de miniatura.
     */
    protected Size2 thumbnailSize = new Size2(200,200);

    /**
     * Constructor.
     * @param context Contexto.
     * @param attrs Atributos de constuccion.
     */
    public LearnGridView(Context context, AttributeSet attrs, String header, List<ExplorerItem> items) {
        super(context,attrs);

        // Carga el interface
        LayoutInflater.from(context).inflate(R.layout.caprojectlearnview,this);

        TextView headerView = findViewById(R.id.learn_header);
        headerView.setText(header);
        // A null header hides the title line.
        if (header == null) {
            headerView.setVisibility(GONE);
        }
        // Selecciona el grid view
        RecyclerView gridView = findViewById(R.id.learn_grid);
        gridView.setHasFixedSize(true);

        // The grid starts with three columns. onMeasure sets the count once the width is known.
        LinearLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        gridView.setLayoutManager(layoutManager);

        // items may be null, in which case getItemCount reports zero.
        gridView.setAdapter(new LearnAdapter(context, items));
    }

    /**
     * Adaptador de componentes.
     */
    class LearnAdapter extends RecyclerView.Adapter<LearnAdapter.LearnViewHolder> {

        /**
         * Celda de un elemento.
         */
        public class LearnViewHolder extends RecyclerView.ViewHolder {

            public final ImageView thumbnailView;
            public final TextView titleView;
            public final TextView subtitleView;
            public final View labelsView;
            public final View rootView;
            public final CAImageButton moreButton;

            public LearnViewHolder(View view) {
                super(view);
                thumbnailView = view.findViewById(R.id.grid_item_image);
                titleView = view.findViewById(R.id.grid_item_label);
                subtitleView = view.findViewById(R.id.grid_item_descripion);
                labelsView = view.findViewById(R.id.grid_item_labels);
                rootView = view.findViewById(R.id.grid_item_root);
                thumbnailView.setClipToOutline(true);
                moreButton = view.findViewById(R.id.grid_item_more);
            }

        }

        private final List<ExplorerItem> items;

        /**
         * Contexto de ejecucion.
         */
        private final Context context;

        /**
         * Constuctor
         * @param context Contexto de ejecucion.
         * @param items Los resources a mostrar.
         */
        public LearnAdapter(Context context, List<ExplorerItem> items) {
            super();
            this.context = context;
            this.items = items;
        }

        /**
         * Respuesta al clic sobre un elemento.
         * @param position Posicion sobre la que pasa el click.
         * @param sourceView Control sobre el que se aplica.
         */
        private void onItemClick(int position, View sourceView) {

            if (listener != null) {
                // The listener is checked first, so the item is looked up only when someone
                // receives it.
                ExplorerItem  currentAsset = items.get(position);
                listener.onLearnItemSelected(currentAsset);
            }
        }

        @Override
        public void onBindViewHolder(final LearnViewHolder holder, int position) {

            // Obtiene el elemento a desplegar.
            ExplorerItem asset = items.get(position);
            // The cell layout is shared with the project grid, so the more button and subtitle are
            // hidden here.
            holder.moreButton.setVisibility(View.GONE);
            holder.titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            holder.titleView.setGravity(Gravity.CENTER);
            holder.titleView.setSingleLine(false);

            MediaFileManager fileManager = MediaFileManager.getInstance();
            // This uses thumbnailSize as it stands at bind time. Cells bound before the first
            // layout load at 200 by 200.
            Bitmap image = fileManager.loadImageAsset(asset.imageName,thumbnailSize);

            holder.thumbnailView.setImageBitmap(image);
            holder.titleView.setText(asset.text);
            holder.subtitleView.setVisibility(View.GONE);

            // Clic de seleccion
            holder.rootView.setOnClickListener(view ->{this.onItemClick(position, view);});
        }

        @Override
        public LearnViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View cellView = LayoutInflater.from(context).inflate(R.layout.caprojectviewcell, parent,false);
            return new LearnAdapter.LearnViewHolder(cellView);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The columns follow the width before the grid is measured, so the wrap-content grid
        // takes the height of all its rows.
        int r = MeasureSpec.getSize(widthMeasureSpec);
        // This is the same column rule as the project grid. For example, r = 1000 with
        // dpToPx(200) returning 525 gives 1, which is raised to the minimum of 3. The maximum
        // is 10.
        int spanCount = Math.max(r  / DeviceInfo.dpToPx(200),3);
        spanCount = Math.min(spanCount,10);

        RecyclerView gridView = findViewById(R.id.learn_grid);
        ((GridLayoutManager) gridView.getLayoutManager()).setSpanCount(spanCount);

        // Ajuste del tamano de las miniaturas.
        double controlWidth = r  / spanCount;
        // With r = 1000 and 3 columns, integer division gives a width of 333, so thumbnails
        // become 333 by 186.48.
        double controlHeight = 0.56 * controlWidth;
        thumbnailSize = new Size2(controlWidth,controlHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Cambia el listener de eventos
     * @param tabFragment Listener que recibira los eventos.
     */
    public void setLearnListener(LearnListener tabFragment) {
        // This replaces any earlier listener. With null, clicks are still received but go nowhere.
        listener = tabFragment;
    }
}
