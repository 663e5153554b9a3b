package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvilin.stopmotionstudio.painter.ImageTransform.ImageOrientation;

import app.media.FilterHelper;
import app.media.Size2;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

/**
 * Capa de imagen
 */
@SuppressLint("ViewConstructor")
public class ImageLayer extends PainterLayer {

    // Imagen y tamaño del canvas
    protected Bitmap image;
    protected Size2 canvasSize;
    private Bitmap thumbnailCache;

    // Definición de los controles interno para la vista
    protected ImageView imageView;

    // Filtro seleccionado (ver FilterHelper)
    private int filter;

    // Orientación de la imagen
    private ImageOrientation orientation;

    /**
     * viewSize becomes the canvas size used to convert between stored normalized centers and pixel
     * offsets. setupLayer runs last, after the image view has been added.
     */
    public ImageLayer(Context context, Size2 viewSize) {
        super(context, viewSize);

        // Le asigna el canvas
        this.canvasSize = viewSize;

        // Modifica la orientación (por defecto arriba)
        this.orientation = ImageOrientation.Up;

        //  Crea el control de imagen
        this.imageView = new ImageView(context);
        this.imageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.imageView.setEnabled(false);
        this.addView(imageView);

        // Completa la inicialización de la capa
        this.setupLayer();
    }

    // Aplica el filtro y la orientación
    private void updateImage(){
        // Always starts from the unmodified image, so filter and mirroring are never applied
        // twice.
        Bitmap baseBitmap = this.image;

        // Si tiene filtro aplícalo
        if (this.filter > 0) {
            FilterHelper helper = new FilterHelper();
            baseBitmap = helper.applyFilter(baseBitmap, this.filter);
        }

        // Aplica orientación
        ImageOrientation imageOrientation = this.orientation;
        Matrix matrix = new Matrix();

        // Only the mirrored orientations change the pixels. Any other value shows the filtered
        // image as it is.
        switch (imageOrientation) {

            case UpMirrored:
                // A negative x scale flips left to right. DownMirrored below flips top to bottom.
                matrix.preScale(-1.0f, 1.0f);
                baseBitmap = Bitmap.createBitmap(baseBitmap, 0, 0,baseBitmap.getWidth(), baseBitmap.getHeight(),
                        matrix, true);
                break;
            case DownMirrored:
                matrix.preScale(1.0f, -1.0f);
                baseBitmap = Bitmap.createBitmap(baseBitmap, 0, 0,baseBitmap.getWidth(), baseBitmap.getHeight(),
                        matrix, true);
                break;
        }

        // Dibuja la imagen nueva
        this.imageView.setImageBitmap(baseBitmap);
    }

    // Sobreescribir para aplicar la transformación
    @Override
    protected void applyTransform(float _translate, float _anchorPoint, float _scale) {
        // The first argument is used as the X translation and the second as Y.
        this.imageView.setTranslationX(_translate);
        this.imageView.setTranslationY(_anchorPoint);
        this.imageView.setScaleX(_scale);
        this.imageView.setScaleY(_scale);
    }

    // Obtiene el thumbnail
    @Override
    public Bitmap getThumbnail() {
        if (this.image==null) {
            return null;
        }

        // Crea el thumbail si no existe
        if (this.thumbnailCache==null) {
            // Fixed at 284x160 whatever the aspect ratio. It is scaled from the raw image, so
            // filter and orientation are not shown. It stays cached until setImage clears it.
            this.thumbnailCache = Bitmap.createScaledBitmap(this.image, 284, 160, false);
        }
        return this.thumbnailCache;
    }

    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.Image;
    }

    // Serializa las propiedades de la capa
    @Override
    public PropertyMap toMap() {

        // The view translation is an offset from the canvas center, so half the canvas size is
        // added back to get the center point. Example: canvas 1000x500 with translation (100, -50)
        // gives (600, 200).
        PropertyMap map = super.toMap();

        // Actualiza las pripiedades de la capa
        NormalizedPoint nc = new NormalizedPoint(this.imageView.getTranslationX()+(float) canvasSize.getWidth()*0.5f, this.imageView.getTranslationY()+(float) canvasSize.getHeight()*0.5f);

        // Actualiza las propiedades
        map.put("center", nc.toStoredValue(canvasSize));
        // Width and height are always written as 1. Size is carried by scale.
        map.putValue("width", Integer.valueOf(1));
        map.putValue("height", Integer.valueOf(1));
        map.putValue("scale", imageView.getScaleX());
        // The view rotation is in degrees and is stored in radians: 90° gives about 1.5708.
        map.putValue("angle", (float) (imageView.getRotation() * Math.PI / 180));

        // Getiene el filtro y la orientación
        map.putValue("filter", this.filter);
        // Stored as the enum ordinal, so the order of ImageOrientation values must not change.
        // fromMap indexes values() with it, and an out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        map.putValue("orientation", this.orientation.ordinal());

        // Imagen de la capa
        map.putValue("image", "FRAME");

        // Devuelve el mapa con la propiedades
        return map;
    }

    // Carga las propiedades desde un PropertyMap
    @Override
    public void fromMap(PropertyMap map) {
        super.fromMap(map);

        // Posición de la imagen
        float anchorPosition_x = 0;
        float anchorPosition_y = 0;
        float scale = 1.0f;
        float angle = 0.0f;

        // Obtiene la posición
        if (map.contains("center")){
            CanvasArray ncMap = (CanvasArray)map.getValue("center");
            float nx = ((CanvasValue)ncMap.get(0)).getFloat();
            float ny = ((CanvasValue)ncMap.get(1)).getFloat();
            // Inverse of toMap: nx 0.6 on a canvas 1000 wide gives an offset of +100 px from the
            // center.
            anchorPosition_x = (nx-0.5f) * ((float)this.canvasSize.getWidth());
            anchorPosition_y = (ny-0.5f) * ((float)this.canvasSize.getHeight());
        }

        // Escala
        if(map.contains("scale")){
            scale = ((CanvasValue)map.get("scale")).getFloat();
        }

        // Deja el ángulo
        if (map.contains("angle")){
            angle = (float) (((CanvasValue)map.get("angle")).getFloat() * (180 / Math.PI));
            this.imageView.setRotation(angle);
        }
        // Missing keys keep the defaults: centered, scale 1, angle 0.
        this.setTransform(anchorPosition_x,anchorPosition_y,scale,angle);

        // Obtiene el filtro y la orientación
        if (map.contains("filter")){
            this.filter = ((CanvasValue)map.get("filter")).getInt();
        }
        if (map.contains("orientation")){
            orientation = ImageOrientation.values()[ ((CanvasValue)map.get("orientation")).getInt()];
        }

        // Actualiza la imagen
        this.updateImage();
    }

    // Carga el estado del map (igual que fromMap)
    @Override
    public void loadState(PropertyMap map) {
        this.fromMap(map);
    }

    // Devuelve el angulo de rotación
    public float getAngle() {
        return this.imageView.getRotation();
    }

    // Ajusta el ángulo
    public void setAngle(float _stateAngle) {
        this.imageView.setRotation(_stateAngle);
    }

    // No es escalable
    @Override
    public boolean isScalable() {
        // Reports false even though fromMap applies a stored scale and rotation.
        return false;
    }

    // No se puede rotar
    @Override
    public boolean isRotatable() {
        return false;
    }

    // Asigna el filtro
    public void setFilter(int filter) {
        this.filter = filter;
        this.updateImage();
    }

    // Devuelve el filtro
    public int getFilter() {
        return this.filter;
    }

    // Asigna la imagen y actualiza su estado
    public void setImage(Bitmap image) {
        this.image = image;
        // Shows the raw bitmap. Filter and orientation are applied again only through setFilter,
        // setOrientation or fromMap.
        this.imageView.setImageBitmap(image);
        // La capa cambió: invalida el thumbnail
        this.thumbnailCache = null;
    }

    // Asigna la orientación de la foto
    public void setOrientation(ImageOrientation orientation) {
        this.orientation = orientation;

        // Actualiza la imagen
        this.updateImage();
    }

    // Devuelve la orientación de la imagen
    public ImageOrientation getImageOrientation() {
        return this.orientation;
    }

    public void setImageBackgroundColor(int color) {
        this.imageView.setBackgroundColor(color);
    }
}
