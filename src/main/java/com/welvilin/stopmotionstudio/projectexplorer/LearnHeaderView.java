package com.welvilin.stopmotionstudio.projectexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilin.remotecamera.R;

import explorer.ExplorerItem;

import java.util.List;

import app.media.MediaFileManager;
import app.media.Size2;

/**
 * Controlador para la cabecera del ProjectGridTab.
 */
@SuppressLint("ViewConstructor")
public class LearnHeaderView extends LearnGridView {

    /**
     * Constructor.
     * @param context Contexto.
     * @param attrs Atributos de constuccion.
     */
    public LearnHeaderView(Context context, AttributeSet attrs, String header, List<ExplorerItem> items) {
        // Null items give the inherited grid an empty adapter, so only the cells added below are
        // shown.
        super(context, attrs, header, null);

        for (ExplorerItem items1 : items) {
            // Contenedor de la cabecera
            LinearLayout headerView = findViewById(R.id.learnheader_grid);

            // Crea un control por cada elemento.
            View currentCell = LayoutInflater.from(context).inflate(R.layout.caheaderviewcell, this, false);

            // Carga la imagen
            ImageView thumbnailView = currentCell.findViewById(R.id.grid_item_image);
            // Header images load at a fixed 400 by 200, not at the grid's thumbnailSize.
            thumbnailView.setImageBitmap(MediaFileManager.getInstance().loadImageAsset(items1.imageName,new Size2(400,200)));

            // Ajusta el icono
            ImageView iconView = currentCell.findViewById(R.id.grid_item_icon);
            iconView.setImageResource(items1.iconResource);
            // iconColor must be a string Color.parseColor accepts, otherwise the constructor
            // throws IllegalArgumentException.
            iconView.setBackgroundColor(Color.parseColor(items1.color));

            // Ajusta la etiqueta
            TextView labelView = currentCell.findViewById(R.id.grid_item_label);
            labelView.setText(items1.title);

            // Ajusta la descripcion
            TextView descriptionView = currentCell.findViewById(R.id.grid_item_descripion);
            descriptionView.setText(items1.text);

            // Registra el clic
            currentCell.setOnClickListener(view ->{this.onHeaderItemClicked(items1,view);} );

            // Agrega el control a pantalla
            headerView.addView(currentCell);
        }
    }

    /**
     * Clic sobre un elemento de la cabecera.
     */
    private void onHeaderItemClicked(ExplorerItem item, View sourceView) {
        if (listener != null) {
            listener.onLearnItemSelected(item);
        }
    }
}
