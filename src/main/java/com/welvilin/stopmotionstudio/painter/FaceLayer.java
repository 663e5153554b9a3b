/*
 * Shows a face layer built by drawing an eyes asset and a mouth asset into one 500x500 bitmap,
 * displayed by an ImageView inside a full-size RelativeLayout container. Translation, scale and
 * in-plane rotation are applied to the container. setXRotation turns the inner ImageView around
 * its Y axis and shifts it sideways, so both effects stack. toMap and fromMap store the position
 * as a centre relative to the canvas, the scale doubled, and the angle in radians, and convert
 * each back when loading. Changing either image name re-renders the bitmap.
 */
package com.welvilin.stopmotionstudio.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.media.AppLogger;
import app.media.MediaFileManager;
import app.media.Size2;
import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

@SuppressLint("ViewConstructor")
public class FaceLayer extends PainterLayer {

    /**
     * Holds the size given to the constructor. It converts between centre-relative pixel
     * translations and stored centres, and serves as the fallback width in setXRotation.
     */
    private Size2 canvasSize;
    /**
     * Holds the last composed face; getThumbnail returns this same bitmap.
     */
    private Bitmap faceBitmap;

    // Nombre del eye y mouth
    private String mouthImageName;
    private String eyeImageName;

    private ImageView faceImageView;
    /**
     * Y-axis angle in degrees, saved unchanged under faceimage-xAngle.
     */
    private float xRotation;
    RelativeLayout container;

    public FaceLayer(Context context, Size2 viewSize) {
        super(context, viewSize);

        // Le asigna el canvas
        this.canvasSize = viewSize;

        // Asigna el nombre general y por defecto de las imagenes
        this.mouthImageName = "mouth_01";
        this.eyeImageName = "eyes_01";

        // Transforms go on this wrapper rather than on faceImageView, leaving the ImageView's own
        // rotationY and translationX free for setXRotation.
        this.container = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);

        // Creal el control de imagen
        this.faceImageView = new ImageView(context);
        this.faceImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.faceImageView.setScaleType(ImageView.ScaleType.CENTER);
        this.faceImageView.setEnabled(false);
        this.container.addView(faceImageView);
        // The ImageView must exist before renderFace, because renderFace sets the bitmap on it.
        this.addView(container);

        // Actualiza el render de la imagen
        this.renderFace();

        // Completa la inicialización de la capa
        this.setupLayer();
    }

    /**
     * Makes a new 500x500 bitmap on each call unless both names are null. Each asset is loaded at
     * 500x250, eyes at y=25 and mouth at y=225. The eyes cover rows 25..275 and the mouth
     * 225..475, so the mouth is drawn over the 50-row overlap.
     */
    private void renderFace() {
        // Si se completa el mouthImageName y eyeImage
        if ((this.mouthImageName != null) || (this.eyeImageName != null)) {

            // Genera el bitmap con todo los elementos
            this.faceBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            Canvas c = new Canvas(this.faceBitmap);

            // Primero el eye
            if (this.eyeImageName != null) {
                Bitmap b = MediaFileManager.getInstance().loadImageAsset(this.eyeImageName,new Size2(500.0,250.0));
                c.drawBitmap(b, 0, 25, p);
            }

            // Y ahora el mouth
            if (this.mouthImageName != null) {
                Bitmap m = MediaFileManager.getInstance().loadImageAsset(this.mouthImageName,new Size2(500.0,250.0));
                c.drawBitmap(m, 0, 225, p);
            }

            // Asigna la imagen al control
            this.faceImageView.setImageBitmap(faceBitmap);
        }
    }

    /**
     * The first argument becomes the container's X translation, the second its Y translation, and
     * the third both scale axes.
     */
    @Override
    protected void applyTransform(float _translate, float _anchorPoint, float _scale) {
        this.container.setTranslationX(_translate);
        this.container.setTranslationY(_anchorPoint);
        this.container.setScaleX(_scale);
        this.container.setScaleY(_scale);
    }

    @Override
    public PainterLayerType getPainterLayerType() {
        return PainterLayerType.Face3D;
    }

    @Override
    public Bitmap getThumbnail() {
        // The full 500x500 face is returned unscaled.
        return this.faceBitmap;
    }

    // Serializa las propiedades de la capa
    @Override
    public PropertyMap toMap() {

        PropertyMap map = super.toMap();



        // Actualiza las pripiedades de la capa
        NormalizedPoint nc = new NormalizedPoint(this.container.getTranslationX()+(float) canvasSize.getWidth()*0.5f, this.container.getTranslationY()+(float) canvasSize.getHeight()*0.5f);

        // Actualiza las propiedades
        map.put("center", nc.toStoredValue(canvasSize));
        // Width and height are always written as 1.
        map.putValue("width", Integer.valueOf(1));
        map.putValue("height", Integer.valueOf(1));
        // Saved doubled and halved again in fromMap: a container scale of 0.75 is stored as 1.5
        // and read back as 0.75.
        map.putValue("scale", container.getScaleX() *2.0f );
        // The view's rotation is in degrees and is stored in radians, so 90 becomes about 1.5708.
        map.putValue("angle", (float) (container.getRotation() * Math.PI / 180));

        // Getiene el angulo de la cara
        map.putValue("faceimage-xAngle", this.xRotation);
        map.putValue("faceimage-mouth", this.mouthImageName);
        map.putValue("faceimage-eyes", this.eyeImageName);

        // Devuelve el mapa con la propiedades
        return map;
    }

    // Carga las propiedades desde un PropertyMap
    @Override
    public void fromMap(PropertyMap map) {
        // Missing keys fall back to these defaults: no offset from the canvas centre, scale 1,
        // angle 0.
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
            // Turns the stored fraction into an offset from the canvas centre: nx = 0.6 on a
            // 1000-wide canvas gives a translation of 100.
            anchorPosition_x = (nx-0.5f) * ((float)this.canvasSize.getWidth());
            anchorPosition_y = (ny-0.5f) * ((float)this.canvasSize.getHeight());
        }

        // Escala
        if(map.contains("scale")){
            scale = ((CanvasValue)map.get("scale")).getFloat() * 0.5f ;
        }

        // The fourth argument is 0 here; the saved rotation is applied separately to the container
        // just below.
        this.setTransform(anchorPosition_x,anchorPosition_y,scale,0.0f);

        // Deja el ángulo
        if (map.contains("angle")){
            angle = (float) (((CanvasValue)map.get("angle")).getFloat() * (180 / Math.PI));
            container.setRotation(angle);
        }

        // Obtiene el nombre de la imagenes
        this.mouthImageName = map.getValue("faceimage-mouth").toString();
        this.eyeImageName = map.getValue("faceimage-eyes").toString();

        // The face is redrawn once, after both names are replaced. The x-angle comes after
        // setTransform because setXRotation reads the container's current scale.
        this.renderFace();

        // Getiene el angulo de la cara
        if (map.contains("faceimage-xAngle"))
            this.setXRotation(this.xRotation = ((CanvasValue)map.get("faceimage-xAngle")).getFloat());
    }

    // Carga el estado del map (igual que fromMap)
    @Override
    public void loadState(PropertyMap map) {
        // Restoring state is the same as deserializing.
        this.fromMap(map);
    }

    public float getXRotation() {
        return xRotation;
    }

    public String getMouthImageName() {
        return mouthImageName;
    }

    public String getEyeImageName() {
        return eyeImageName;
    }

    /**
     * Each name setter re-renders the face immediately.
     */
    public void setMouthImageName(String name) {
        this.mouthImageName = name;
        this.renderFace();
    }

    public void setEyeImageName(String name) {
        this.eyeImageName = name;
        this.renderFace();
    }

    // Devuelve el angulo de rotación
    @Override
    public float getAngle() {
        // Returns the in-plane rotation of the container in degrees, not the Y-axis angle.
        return this.container.getRotation();
    }

    // Ajusta el ángulo
    @Override
    public void setAngle(float _stateAngle) {
        this.container.setRotation(_stateAngle);
    }

    /**
     * Turns the view by the given degrees and shifts it by scale × radians × width / 2. Before
     * layout, getWidth is 0, so the canvas width is used. For example, scale 1, width 500 and 30°
     * (0.5236 rad) give a shift of about 130.9.
     */
    public void setXRotation(float angle) {
        this.xRotation = angle;
        this.faceImageView.setRotationY(angle);
        float a = (float) (angle * Math.PI / 180);
        int width = (this.faceImageView.getWidth() > 0) ? this.faceImageView.getWidth() : (int) this.canvasSize.getWidth();

        float tx = this.container.getScaleX() * a * width / 2;
        this.faceImageView.setTranslationX(tx);
        // Logs the values at error level on every call.
        AppLogger.logErrorf("scale: %f  wi: %d ang: %f", this.container.getScaleX(), width, a);
    }
}
