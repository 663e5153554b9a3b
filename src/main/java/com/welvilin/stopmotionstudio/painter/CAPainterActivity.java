/*
 * Runs a layered image editor in which each layer is a PainterLayer view stacked as a child of a
 * FrameLayout drawing pad. A drag-sortable grid mirrors the layers, and its adapter is rebuilt
 * from the pad's children after every add or remove. loadCanvasData turns a PropertyMap into
 * layers, converting version 2.0 stroke widths on the way. buildCanvasData writes the pad's layers
 * back in child order as version 3.0. Adding and removing layers register mirror-image actions in
 * the shared UndoManager, and the undo button follows that manager's notifications. The
 * MAGIC_ERASER intent extra switches to a mask mode, and purchase checks gate drawing, imports and
 * most guide layers.
 */
package com.welvilin.stopmotionstudio.painter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welvilin.remotecamera.R;
import com.welvilin.stopmotionstudio.store.StoreManager;
import com.welvilin.stopmotionstudio.store.StoreView;
import com.welvilin.stopmotionstudio.ui.CAImageButton;
import com.welvilin.stopmotionstudio.ui.configuration.ConfigurationView;
import com.studioirregular.dragsortgridview.DragSortGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.imagepicker.ImagePickerView;
import app.media.AppLogger;
import app.media.BroadcastHelper;
import app.media.Localizer;
import app.media.MediaFileManager;
import app.media.ObjectRegistry;
import app.media.PreferenceStore;
import app.media.ResolutionPresets;
import app.media.Size2;
import app.media.UndoManager;

import menu.PopoverMenu;
import menu.PopoverMenuItem;

import popover.Popover;

import properties.CanvasArray;
import properties.CanvasValue;
import properties.PropertyMap;

/**
 * Holds the selected layer, the brush and the editing mode as activity state. The drawing pad's
 * child order is the layer order that getLayers, buildCanvasData and the grid adapter all read.
 */
public class CAPainterActivity extends Activity {


    /** Painter mode. */
    public enum PainterMode {

        /**
         * Default mode: the brush starts as a paint brush, and the draw tool is picked
         * automatically when a drawing layer is first selected.
         */
        Paint,

        /**
         * Chosen when the MAGIC_ERASER intent extra is true: the brush starts as an eraser, layer
         * management and the draw, erase and move tools are hidden, and loadCanvasData builds a
         * fixed image-plus-mask layer pair.
         */
        Mask,

        /**
         * Not assigned anywhere in this class; when it is set, the layer menu drops cut, copy and
         * paste.
         */
        Guide
    }

    /** Painter mode. */
	protected PainterMode mode = PainterMode.Paint;


    /** Drawing pad. */
    private FrameLayout drawingPad;

    /** Zoom frame. */
    private FrameLayout zoomFrame;

    /** zoom view. */
    private CAPainterZoomView zoomView;

    /** Layer grid. */
    private DragSortGridView layerGrid;

    /** Current brush preview view. */
    private CAPainterBrushPreview brushPreview;

    /** Tool panel. */
    private View toolsPanel;

    /** Current selected tool button. */
    private ImageButton selectedToolButton;
	
    /** canvas data. */
    protected PropertyMap canvasData;

    /** selected layer. */
    private PainterLayer selectedLayer;

    /** Brush to use. */
	private PaintBrush brush = new PaintBrush();

    /**
     * Order matters here. mode is read from the intent before initBrush, because the brush type
     * depends on it, and initBrush runs after setContentView because it looks up the brush button.
     * The canvas size cannot be computed yet because zoomView has no width before layout, so
     * updateCanvasSize is posted to the root view and runs after the first layout pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // create activity
        super.onCreate(savedInstanceState);

        // full screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // intial content view
        setContentView(R.layout.activity_painter);

        // get root view
        ViewGroup rootView = findViewById(R.id.capaint_layoutroot);

        // localize views
        Localizer.localizeViews(rootView);

        // mask mode.
        if (getIntent().getBooleanExtra("MAGIC_ERASER", false))
            mode = PainterMode.Mask;

        // set background.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.checkerboard_bg);
        // Tiling in both axes repeats the checkerboard bitmap across the whole root view instead
        // of stretching one copy.
        BitmapDrawable bd = new BitmapDrawable(getResources(), bmp);
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        rootView.setBackground(bd);

        // initialize brush.
        this.initBrush();

        // brush preview
        this.brushPreview = findViewById(R.id.capainter_brushpreview);
        // The preview starts with alpha 0, so it is invisible. It is handed to zoomView below and
        // later to the brush configuration views.
        this.brushPreview.setAlpha(0.0f);

        // drawing pad.
        this.drawingPad = findViewById(R.id.view_drawing_pad);

        // zoom frame
        this.zoomFrame = findViewById(R.id.view_zoom);

        // get reference to zoom view.
        this.zoomView = findViewById(R.id.capainter_zoomtouchview);
        // zoomView gets the frame it works on and the brush preview. It starts disabled, and
        // within this class only toggleZoom enables it.
        this.zoomView.contentLayout = this.zoomFrame;
        this.zoomView.brushPreview = this.brushPreview;
        this.zoomView.setEnabled(false);


        // after draw set size of canvas
        rootView.post(CAPainterActivity.this::updateCanvasSize);

        // listen zoom
        final CAImageButton zoomBtn = findViewById(R.id.capainter_zoom);
        zoomBtn.setOnClickListener((View v) -> toggleZoom(zoomBtn, v));

        // layer grid
        final List<PainterLayer> layers = this.getLayers();
        // The grid is first filled from whatever children the pad has now; addLayer and
        // removeLayer replace the adapter later.
        this.layerGrid = findViewById(R.id.capainter_layergrid);
        this.layerGrid.setAdapter(new LayerListAdapter(this, layers));
        // Tapping an unselected layer selects it, and tapping the selected one opens its menu.
        // Dragging a cell reorders both the grid and the pad in onLayerReordered.
        this.layerGrid.setOnItemClickListener(this::onLayerItemClick);
        this.layerGrid.setOnReorderingListener(this::onLayerReordered);

        // add layer menu.
        final ImageButton addLayerBtn = findViewById(R.id.capainter_addlayer);
        addLayerBtn.setOnClickListener((View v) -> showAddLayerMenu(addLayerBtn, rootView, v));

        // undo menu.
        final Button undoBtn = findViewById(R.id.capainter_undo);
        // A long press opens the undo/redo popover; showUndoRedoMenu returns true to consume the
        // press.
        undoBtn.setOnLongClickListener((View v) -> showUndoRedoMenu(undoBtn, rootView, v));

        // check mode
        if (this.mode == PainterMode.Mask) {
            // Draw and erase use INVISIBLE, so they keep their space in the toolbar; the layer
            // menu and move tool collapse with GONE, and the clean-slate button appears in their
            // place.
            findViewById(R.id.capainter_layermenu).setVisibility(View.GONE);
            findViewById(R.id.capainter_btndraw).setVisibility(View.INVISIBLE);
            findViewById(R.id.capainter_btnerase).setVisibility(View.INVISIBLE);
            findViewById(R.id.capainter_btnmove).setVisibility(View.GONE);
            findViewById(R.id.capainter_btncleanslate).setVisibility(View.VISIBLE);
        }

        // Sets the initial enabled state before any undo notification has arrived.
        updateUndoButton();

        // undo redo event
        BroadcastHelper.registerObserver(this, this, "CAUndoManagerWillCloseUndoGroupNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // All three observed notifications (undo group closing, undo, redo) do the same
                // thing: refresh the undo button's enabled state.
                updateUndoButton();
            }
        });
        BroadcastHelper.registerObserver(this, this, "CAUndoManagerDidUndoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoButton();
            }
        });
        BroadcastHelper.registerObserver(this, this, "CAUndoManagerDidRedoChangeNotification", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateUndoButton();
            }
        });
    }
	
	/**
	 * Runs the superclass teardown, then drops the whole view tree. Observers are unregistered
	 * here rather than on close, as the existing comment explains.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();

        // unregister events here, not in closeCanvas: a frame switch closes the canvas and stays
        // open, and its undo button must keep following the undo manager.
        BroadcastHelper.unregisterObserver(this, this);

        // the container.
        RelativeLayout rootView = findViewById(R.id.capaint_layoutroot);

        // remove controls.
        rootView.removeAllViews();

        // log this.
        AppLogger.logError("onDestroy");
    }

    /**
     * Logs when the garbage collector finalizes this activity, then defers to Object.finalize.
     */
    @Override
    protected void finalize() throws Throwable {
        AppLogger.logError("Activity will be finalized.");
        super.finalize();
    }

    /**
     * Lifecycle tracing only; nothing is saved or restored in onPause, onResume or onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppLogger.logError("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.logError("onResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppLogger.logError("onStop");
    }

    /**
     * Saves the brush settings first, then drops all layer views and the undo history. The undo
     * closures capture layer views, so both must go together for the layers to be released. The
     * activity stays open, so a new canvas can be loaded afterwards. Failures while clearing are
     * only logged, and System.gc merely requests a collection.
     */
    protected void closeCanvas() {

        // save brush data.
        this.saveBrushSettings();
        try {

            // release memory.
            drawingPad.removeAllViews();
            UndoManager.getInstance().removeAllActions();
        } catch(Exception exc)
        {
            AppLogger.logError(exc.toString());
        }
        System.gc();
    }

    /**
     * Does not call super, so back alone never finishes the activity; it only closes the canvas.
     */
    @Override
    public void onBackPressed() {
        closeCanvas();
    }

    /**
     * Hook called at the end of updateCanvasSize, once zoomFrame's size and scale are set; it is
     * empty here.
     */
    protected void onCanvasLayoutChanged() {

    }

	/**
	 * There are three paths. In mask mode the map is kept but no layers are read from it: an image
	 * layer shows image, and a drawing layer is masked by orgimage. With no map, a single image
	 * layer of orgimage becomes the canvas and a fresh map is built from it. Otherwise the stored
	 * layers are rebuilt, and every image layer gets orgimage as its bitmap. Every path ends by
	 * clearing the undo history, so the layer additions made while loading cannot be undone.
	 */
	protected void loadCanvasData(PropertyMap canvas, Bitmap image, Bitmap orgimage) {

		// keep data.
		canvasData = canvas;
		
		// in mask mode.
		if (mode == PainterMode.Mask) {
            // The mask pair is fixed, so the grid is hidden rather than kept in sync.
            layerGrid.setVisibility(View.GONE);

			// create image layer.
			ImageLayer  layer1 = (ImageLayer)createLayer(PainterLayer.PainterLayerType.Image);
			layer1.setImage(image);
			addLayerChecked(layer1);
			
			// create draw layer.
			DrawLayer  layer2 = (DrawLayer)createLayer(PainterLayer.PainterLayerType.Drawing);
			layer2.setMaskingImage(orgimage);
            // The drawing layer is added last, so it sits on top and remains the selected layer
            // for the eraser brush. Neither layer type is purchase-gated.
            addLayerChecked(layer2);
			
			// remove all undos.
			UndoManager.getInstance().removeAllActions();

		} else {
			
	    	// create a default canvas.
			if (canvasData == null) {

                // create image layer.
                ImageLayer  layer1 = (ImageLayer)createLayer(PainterLayer.PainterLayerType.Image);
                layer1.setImage(orgimage);
                addLayerChecked(layer1);
		    	
		    	// remove all undos.
		    	UndoManager.getInstance().removeAllActions();
		    	
		    	// build data.
		    	canvasData = buildCanvasData();
		    	
		    	// The new default canvas is serialized at once, so canvasData is not left null on
		    	// this path.
		    	return;
			}
			
			// load data.
			if (canvasData.hasKey("version")) {
				CanvasValue currentVersion = (CanvasValue)canvasData.get("version");

				AppLogger.logErrorf("Version %f", currentVersion.asFloat());
				// Only an exact 2.0 is converted, in place. The converted map then falls through
				// to the common loading loop below, and any other version is loaded as it is.
				if(currentVersion.asFloat() == 2.0 ) {

                    AppLogger.logErrorf("Canvas data needs to be converted to 3.0. Current:%f", currentVersion.asFloat());

                    // create image layer.
                    ImageLayer  layer1 = (ImageLayer)createLayer(PainterLayer.PainterLayerType.Image);
                    // Every converted layer becomes a drawing layer, so the image layer is added
                    // here first and stays at the bottom of the pad.
                    layer1.setImage(orgimage);
                    addLayerChecked(layer1);

                    // get data
                    PropertyMap data = (PropertyMap)canvasData.get("data");

                    // get size of crop 2D to calculate line width
                    PropertyMap crop2d = (PropertyMap)data.objectForKey("crop");
                    CanvasArray frame = (CanvasArray)crop2d.objectForKey("frame");
                    // Index 2 of the crop frame is the old canvas width, the same layout of x, y,
                    // width and height that buildCanvasData writes.
                    float width = ((CanvasValue)frame.get(2)).asFloat();

                    // Get layers.
                    CanvasArray layers = (CanvasArray)data.objectForKey("layer");

                    for ( int i = 0; i < layers.size(); i ++) {

                        // read layer.
                        PropertyMap layer = (PropertyMap)layers.get(i);

                        // set layer type.
                        layer.putValue("layer-type", PainterLayer.PainterLayerType.Drawing.ordinal());

                        // read strokes.
                        CanvasArray strokes = (CanvasArray)layer.objectForKey("strokes");
                        for ( int j = 0; j < strokes.size(); j++) {
                            PropertyMap stroke = (PropertyMap)strokes.get(j);
                            // Rescales stroke widths from the old canvas width to a 960-wide
                            // canvas, the width updateCanvasSize caps the frame at. For example, a
                            // width of 6 on a 480-wide canvas becomes 6 / 480 × 960 = 12.
                            stroke.putValue("width",  (((CanvasValue)stroke.objectForKey("width")).asFloat()/width) * 960);
                        }
                    }
				}
			}
			
			// get data
			PropertyMap data = (PropertyMap)canvasData.get("data");
			
            // Get layers.
            CanvasArray layers = (CanvasArray)data.get("layer");
            // Layers are created in stored order and appended, so the first entry ends up at the
            // bottom of the pad.
            for ( int i = 0; i < layers.size(); i ++) {
                PropertyMap lData = (PropertyMap)layers.get(i);
                // layer-type holds the PainterLayerType ordinal, so reordering the enum constants
                // would misread saved canvases. An ordinal outside the enum throws
                // ArrayIndexOutOfBoundsException.
                CanvasValue type = (CanvasValue)lData.objectForKey("layer-type");

                // create layer
                PainterLayer layer = createLayer(PainterLayer.PainterLayerType.values()[type.asInt()]);
                // createLayer returns null only for types without a case in its switch, and those
                // entries are skipped.
                if(layer != null) {

                    // check layer type.
                    if (layer.getPainterLayerType() == PainterLayer.PainterLayerType.Image) {
                        ImageLayer imageLayer = (ImageLayer) layer;
                        // The bitmap comes from orgimage, not from the map; fromMap then applies
                        // the stored properties.
                        imageLayer.setImage(orgimage);
                    }
                    layer.fromMap(lData);
                    // Gated guide layers go through the purchase check, so without the import
                    // product they are left out of the loaded canvas and the store opens for each
                    // one.
                    addLayerChecked(layer);
                }
            }
			
			// remove all undos.
			UndoManager.getInstance().removeAllActions();
		}
	}

    /**
     * Add a layer to Canvas.
     *
     * Guide layers need the import product before they are added.
     *
     * @param aLayer Layer to add.
     */
    protected void addLayerChecked(PainterLayer aLayer) {

        // Media, curve, level, TV-safe and camera-info layers are gated. GuideGrid and every
        // non-guide type pass straight through to addLayer.
        switch (aLayer.getPainterLayerType()) {

            case GuideTVSafe:
            case GuideLevel:
            case CameraInfo:
            case GuideMediaImage:
            case GuideMediaVideo:
            case GuideCurve:
                if ( !StoreManager.getInstance().isProductPurchased("stopmotion_import")) {
                    StoreView.startStore(this, "stopmotion_import");
                    return;
                }
                break;
        }
        // An index equal to the child count appends the layer, and in a FrameLayout the last child
        // draws above all others.
        addLayer(aLayer, drawingPad.getChildCount());
    }
	
	/**
	 * Delegates to importImage, which runs its own purchase check.
	 */
	protected void importGuideImage() {

        // Import image.
        importImage(PainterLayer.PainterLayerType.GuideMediaImage);
	}

    /**
     * Import an image to canvas.
     *
     * @param type Type of layer to create.
     */
    private void importImage(final PainterLayer.PainterLayerType type) {

        // debug info.
        AppLogger.logError("Import image");

        // The check runs before the picker opens; addLayerChecked repeats it when the layer is
        // finally added.
        if ( !StoreManager.getInstance().isProductPurchased("stopmotion_import")) {
            StoreView.startStore(this, "stopmotion_import");
            return;
        }

        //  create import image view
        final ImagePickerView picker = new ImagePickerView(this, null, false);

        // set listener.
        final Activity activity = this;
        // The picker is dismissed before the selection is handled. Anything other than exactly one
        // file is ignored.
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {

            @Override
            public void onSelected(ArrayList<Uri> files) {

                // dismiss view.
                picker.dismiss();

                // Load file
                if (files != null && files.size() == 1) {
                    Uri imageUri = files.get(0);

                    Bitmap image = null;

                    // try to load image from Uri.
                    try {
                        // The image is decoded scaled to the full-HD preset. A failed decode is
                        // logged and leaves image null, which ends the handler.
                        image = MediaFileManager.getInstance().decodeScaledUri(activity, imageUri, ResolutionPresets.fullHd());
                    }catch(IOException exc)
                    {
                        AppLogger.logException(exc);
                    }

                    if (image == null)
                        return;

                    // Only the GuideMediaImage type builds a layer here.
                    if (type == PainterLayer.PainterLayerType.GuideMediaImage) {

                        try {

                             // create a new layer from image.
                            GuideImageLayer guide = (GuideImageLayer) createLayer(type);
                            guide.setImage(image);

                            // add layer to canvas.
                            addLayerChecked(guide);
                            // Alpha 0.5 is set after adding, so the guide shows half-transparent
                            // over the layers below it.
                            guide.setAlpha(0.5f);
                        }catch(Exception exc)
                        {
                           AppLogger.logException(exc);
                        }
                    }
                }
            }

            @Override
            public void onCancel() {
                picker.dismiss();
            }
        });

        // show view.
        picker.show();
    }

    /**
     * Follows the same flow as importImage, but the picker gets a fourth argument of true, and any
     * non-empty selection is accepted.
     */
    protected void importVideo() {

        // import video.
        AppLogger.logError("Import video");

        if ( !StoreManager.getInstance().isProductPurchased("stopmotion_import")) {
            StoreView.startStore(this, "stopmotion_import");
            return;
        }

        //  create import video view
        final ImagePickerView picker = new ImagePickerView(this, null, false, true);

        // set listener.
        picker.setImagePickerListener(new ImagePickerView.ImagePickerListener() {

            @Override
            public void onSelected(ArrayList<Uri> files) {

                // dismiss view.
                picker.dismiss();

                // Load file
                if (files != null && files.size() != 0) {
                    // Only the first URI is used, even when several are selected; the layer
                    // receives the URI itself.
                    Uri videoUri = files.get(0);

                    try {

                        // create a new layer from video.
                        VideoGuideLayer guide = (VideoGuideLayer) createLayer(PainterLayer.PainterLayerType.GuideMediaVideo);
                        guide.setVideo(videoUri);

                        // add layer to canvas.
                        addLayerChecked(guide);
                        guide.setAlpha(0.5f);
                    }catch(Exception exc) {
                        AppLogger.logException(exc);
                    }
                } else {
                    AppLogger.logError("No video selected!");
                }
            }

            @Override
            public void onCancel() {
                picker.dismiss();
            }
        });

        // show view.
        picker.show();
    }

    /**
     * Closes the canvas without finishing the activity, the same as a back press.
     */
    public void onActionClose(View sender) {
        this.closeCanvas();
    }

    /**
     * Renders the pad and its visible children into a new ARGB_8888 bitmap at the pad's laid-out
     * width and height. Before layout those are 0, and Bitmap.createBitmap throws
     * IllegalArgumentException.
     */
    protected Bitmap captureCanvas() {
        // capture bitmap.
        Bitmap flat = Bitmap.createBitmap(drawingPad.getWidth(), drawingPad.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(flat);
        drawingPad.draw(canvas);
        return flat;
    }

    /**
     * Build canvas data.
     *
     * @return
     *      Property map with canvas data.
     */
    PropertyMap buildCanvasData() {

        // The saved sizes are the canvas size that updateCanvasSize set, as createLayer uses, so a
        // snapshot taken before the pad is laid out again matches a later one.
        Size2 size = new Size2(zoomFrame.getLayoutParams().width, zoomFrame.getLayoutParams().height);
		
		// create view map
		PropertyMap planeA = new PropertyMap();
		
		// center
		CanvasArray cCenter = new CanvasArray(4);
		// For a 960 by 540 canvas, center holds 480, 270 followed by 0.5, 0.5, and frame holds 0,
		// 0, 960, 540.
		cCenter.set(0,size.getWidth()/2.0  );
		cCenter.set(1,size.getHeight()/2.0 );
		cCenter.set(2,0.5);
		cCenter.set(3,0.5);
		
		// Frame
		CanvasArray cFrame = new CanvasArray(4);
		cFrame.set(0,0);
		cFrame.set(1,0);
		cFrame.set(2,size.getWidth());
		cFrame.set(3,size.getHeight());
		
	
		// transform
		CanvasArray cTransform = new CanvasArray(6);
		// The six values 1, 0, 0, 1, 0, 0 form an identity 2D affine transform: unit scale, no
		// rotation or shear, and no translation.
		cTransform.set(0,1);
		cTransform.set(1,0);
		cTransform.set(2,0);
		cTransform.set(3,1);
		cTransform.set(4,0);
		cTransform.set(5,0);

			
		planeA.put("center", cCenter);
		planeA.put("frame", cFrame);
		planeA.put("transform", cTransform);

        // create data
        PropertyMap planeAData = new PropertyMap();
        // Stored under crop, which loadCanvasData reads back to find the canvas width when
        // converting version 2.0 data.
        planeAData.put("crop", planeA);

		// layers
		CanvasArray cLayers = new CanvasArray(getLayers().size());
		// getLayers builds a new list on every call, so each iteration walks the pad again. The
		// order is bottom to top, which loadCanvasData restores by appending.
		for ( int i = 0; i < getLayers().size(); i++) {
			PropertyMap layer = getLayers().get(i).toMap();
			cLayers.set(i, layer );
		}
        planeAData.put("layer",cLayers);
		
		// end of canvas data.
		PropertyMap canvasData = new PropertyMap();
		canvasData.putValue("title", "Deluxe Paint");
		// Version 3.0 marks data that loadCanvasData reads without conversion.
		canvasData.putValue("version", 3.0);
		canvasData.putValue("system", "Android");
		canvasData.putValue("info", "Deluxe Paint, (c)2016-2018 Example Studio, LLC");
        canvasData.put("data", planeAData);
		
		return canvasData;
	}

    /**
     * Returns list of layers.
     *  @return
     *      List of layers.
     */
    protected List<PainterLayer> getLayers() {

        // Every child of the pad is cast to PainterLayer, so only layer views may be added to the
        // pad. The returned list is a fresh snapshot, and changing it does not change the pad.
        List<PainterLayer> result = new ArrayList<PainterLayer>();

        for (int i = 0; i < drawingPad.getChildCount(); ++i) {
            PainterLayer layer = (PainterLayer) drawingPad.getChildAt(i);
            result.add(layer);
        }
        return result;
    }

    /**
     * Get the selected layer.
     *
     * @return
     *  Selected layer, null if no layer is selected
     */
    private PainterLayer getSelectedLayer() {
        return this.selectedLayer;
    }

    /**
     * Create a new layer of a type.
     * @param layerType
     *      Type of layer to create.
     * @return
     *      The new created layer, null if the type is not supported.
     */
    protected PainterLayer createLayer(PainterLayer.PainterLayerType layerType) {

        // Layers are sized from zoomFrame's layout params, the logical canvas size that
        // updateCanvasSize assigns (960 by 540 on views wider than 960). They do not use the
        // scaled on-screen size. Before updateCanvasSize runs, these params still hold their
        // inflated values.
        Size2 size = new Size2(zoomFrame.getLayoutParams().width, zoomFrame.getLayoutParams().height);
        PainterLayer result = null;

        switch (layerType) {

            case Drawing : {
                // Each drawing layer is handed the activity's brush object, the one the tool
                // buttons and brush panel change.
                result = new DrawLayer(this, size);
                ((DrawLayer)result).setBrush(brush);
                break;
            }
            case Text: {
                result = new TextLayer(this, size);
                break;
            }
            case Shape: {
                result = new ShapeLayer(this, size);
                break;
            }
            case Background: {
                result = new BackgroundLayer(this, size);
                break;
            }
            case Image: {
                result = new ImageLayer(this, size);
                break;
            }
            case Face3D: {
                result = new FaceLayer(this, size);
                break;
            }
            case GuideTVSafe: {
                result = new TvSafeGuideLayer(this, size);
                break;
            }
            case GuideLevel: {
                result = new GuideLevelLayer(this, size);
                break;
            }
            case CameraInfo: {
                result = new CameraInfoLayer(this, size);
                break;
            }
            case GuideGrid: {
                result = new GridGuideLayer(this, size);
                break;
            }
            case GuideMediaImage: {
                result = new GuideImageLayer(this, size);
                break;
            }
            case GuideMediaVideo: {
                result = new VideoGuideLayer(this, size);
                break;
            }
            case GuideCurve: {
                result = new CurveGuideLayer(this, size);
                break;
            }

            // Any type without a case yields null, which addLayer logs and ignores, and
            // loadCanvasData skips.
            default: {
                AppLogger.logError("Layer not supported.");
            }
        }
        return result;
    }

    /**
     * add a layer to canvas at position index.
     *
     * @param layer  Layer to add
     * @param index  The position in canvas
     */
    private void addLayer(PainterLayer layer, int index) {

        // The undo action captures this exact view. Undoing runs removeLayer, which in turn
        // registers an action that re-adds the layer at its old index. The new layer becomes
        // selected.
        if(layer == null) {
            AppLogger.logError("No layer!");
            return;
        }

        // register undo
        final PainterLayer fLayer = layer;
        final CAPainterActivity activity = this;
        UndoManager.getInstance().registerUndo(() -> activity.undoAddLayer(fLayer));

        drawingPad.addView(layer, index);
        selectLayer(layer);
        // Rebuilt after addView, because the adapter is built from the pad's current children.
        layerGrid.setAdapter(new LayerListAdapter(this, this.getLayers()));
    }

    /**
     * Remove a layer from drawing pad.
     *
     * @param layer  Layer to remove.
     */
    private void removeLayer(PainterLayer layer) {

        // If the removed layer is selected, the selection moves first: to the layer just below, or
        // to the one above when the bottom layer is removed. With layers A, B, C, removing a
        // selected C selects B, and removing a selected A also selects B. Removing the only layer
        // clears the selection.
        List<PainterLayer> layers = this.getLayers();

        if ( layer == this.getSelectedLayer() ) {

            // calculate the next selected layer.
            int nextLayer = layers.lastIndexOf(layer);
            if (nextLayer == 0)
                nextLayer ++;
            else
                nextLayer--;

            // select the next layer after remove.
            if (layers.size() == 1)
                selectLayer(null);
            else
                selectLayer(layers.get(nextLayer));
        }

        // register undo.
        final CAPainterActivity activity = this;
        final PainterLayer fLayer = layer;
        // The index is read before removeView, so undoing re-inserts the layer exactly where it
        // was.
        final int layerPos = drawingPad.indexOfChild(fLayer);
        UndoManager.getInstance().registerUndo(() -> activity.undoRemoveLayer(fLayer, layerPos));

        drawingPad.removeView(layer);
        layerGrid.setAdapter(new LayerListAdapter(this, this.getLayers()));
    }

    /** Undo of adding a layer: remove it again. */
    private void undoAddLayer(PainterLayer layer) {
        removeLayer(layer);
    }

    /** Undo of removing a layer: put it back at its old position. */
    private void undoRemoveLayer(PainterLayer layer, int index) {
        addLayer(layer, index);
    }

    /**
     * Update size of canvas.
     */
    private void updateCanvasSize() {

        // get size.
        int height =  (int)Math.ceil(zoomView.getWidth() * 0.5625);

        // The canvas keeps a 16:9 shape, since 0.5625 is 9/16. Views wider than 960 get a fixed
        // 960 by 540 frame scaled up to fill the width; a 1920-wide view gives sf = 2.0. Narrower
        // views get the frame at their own width with no scaling, for example 800 by ceil(800 ×
        // 0.5625) = 450.
        if(zoomView.getWidth() > 960) {

            // scale factor.
            float sf =  (float)zoomView.getWidth() / 960.0f;

            // set scale.
            zoomFrame.getLayoutParams().width = (int)960.0f;
            // (int)(960 × 0.5625) is exactly 540. Fixing the logical size keeps layer sizes the
            // same on every view wider than 960; only the view scale differs.
            zoomFrame.getLayoutParams().height = (int)(960.0f * 0.5625);
            zoomFrame .setScaleX(sf);
            zoomFrame .setScaleY(sf);

            // default scale.
            zoomView.setDefaultScaleFactor(sf);

            // set scale of preview.
            brushPreview.setScaleX(sf);
            // The preview is scaled by the same factor as the frame, so brush sizes are shown at
            // the canvas's on-screen scale.
            brushPreview.setScaleY(sf);

        }else {

            // set size.
            zoomFrame.getLayoutParams().width = zoomView.getWidth();
            // No scale is set in this branch, so zoomFrame and the preview keep whatever scale
            // they already have.
            zoomFrame.getLayoutParams().height = height;
        }

        // set content size.
        onCanvasLayoutChanged();
    }

    /**
     * Toggle tool button.
     *
     * @param btn Selected tool button.
     */
    private void selectToolButton(ImageButton btn) {
        // Keeps exactly one tool button marked selected. btn must not be null.
        if (selectedToolButton != null)
            selectedToolButton.setSelected(false);
        selectedToolButton = btn;
        selectedToolButton.setSelected(true);
    }
    
    /**
     * Expects a selected layer, because it reads that layer's type immediately. While the panel is
     * open, the toolbar is dimmed and the format button is marked selected; onLayerConfigDone
     * reverses both.
     */
    public void onShowFormatOptionForLayer(View sender) {

        // dim tool bar
        final View toolBar = findViewById(R.id.capainter_toolbar);
        toolBar.setAlpha(0.70f);

        // select format button
        final View formatbtn = findViewById(R.id.capainter_btnformat);
        formatbtn.setSelected(true);

        // get current layer.
        final PainterLayer layer = this.getSelectedLayer();

        // show settings.
        LinearLayout layerSettings = findViewById(R.id.capainter_currentSettingsView);

        // create a configuration panel
        final ConfigurationView configView = new ConfigurationView(this, null, layerSettings);

        // set content view.
        switch (layer.getPainterLayerType()) {

            case Shape: {
                final ShapeConfiguration shapeConfig = new ShapeConfiguration(this, null);
                shapeConfig.textLayer = (ShapeLayer) layer;
                configView.setConfigurationContentView(shapeConfig);
                break;
            }
            case Text: {

                // Create configuration view
                final TextConfiguration textConfig = new TextConfiguration(this, null);
                textConfig.textLayer = (TextLayer) layer;

                // set content view.
                configView.setConfigurationContentView(textConfig);
                break;
            }

            case Drawing : {

                // The mask panel gets no brush; the normal brush panel also receives the
                // activity's brush, so its edits reach the brush used for new drawing layers.
                if ( mode == PainterMode.Mask ) {

                    // init with the mask brush
                    final MaskBrushConfiguration brushConfig = new MaskBrushConfiguration(this, null);
                    brushConfig.setBrushPreview(brushPreview);
                    brushConfig.setDrawLayer((DrawLayer) layer);

                    // set content.
                    configView.setConfigurationContentView(brushConfig);
                } else {

                    // init with brush v1
                    final BrushConfiguration brushConfig = new BrushConfiguration(this, null);
                    brushConfig.setBrushPreview(brushPreview);
                    brushConfig.setDrawLayer((DrawLayer) layer);
                    brushConfig.setBrush(brush);

                    // set content
                    configView.setConfigurationContentView(brushConfig);
                }

                break;
            }
            case Background: {
                final BackgroundConfiguration backgroundConfig = new BackgroundConfiguration(this, null);
                backgroundConfig.layer = (BackgroundLayer) layer;
                configView.setConfigurationContentView(backgroundConfig);
                break;
            }
            case Image: {
                final ImageConfiguration imageConfig = new ImageConfiguration(this, null);
                imageConfig.layer = (ImageLayer) layer;
                configView.setConfigurationContentView(imageConfig);
                break;
            }
            case Face3D: {
                final FaceConfiguration faceConfig = new FaceConfiguration(this, null);
                faceConfig.layer = (FaceLayer) layer;
                configView.setConfigurationContentView(faceConfig);
                break;
            }
            // TV-safe, level and camera-info guides share one settings view, and media image and
            // video guides share another.
            case GuideTVSafe:
            case GuideLevel:
            case CameraInfo: {
                final GuideTVSafeConfiguration guideTVSafeConfig = new GuideTVSafeConfiguration(this, null);
                guideTVSafeConfig.setLayer(layer);
                configView.setConfigurationContentView(guideTVSafeConfig);
                break;
            }
            case GuideGrid: {
                final GridSettingsView gridView = new GridSettingsView(this, null);
                gridView.setLayer((GridGuideLayer) layer);
                configView.setConfigurationContentView(gridView);
                break;
            }
            case GuideMediaImage:
            case GuideMediaVideo: {
                final GuideMediaImageSettingsView guideImage = new GuideMediaImageSettingsView(this, null);
                guideImage.setLayer(layer);
                configView.setConfigurationContentView(guideImage);
                break;
            }
            case GuideCurve: {
                final GuideConfiguration guideSettings = new GuideConfiguration(this, null);
                guideSettings.setLayer((CurveGuideLayer) layer);
                configView.setConfigurationContentView(guideSettings);
                break;
            }

            default: {
                AppLogger.logError("Unknown layer type");
                break;
            }
        }

        // backup layer.
        final PropertyMap layerBackup = layer.getPainterLayerType() != PainterLayer.PainterLayerType.Drawing ? layer.toMap() : null;

        // set listener.
        final CAPainterActivity activity = this;
        // Non-drawing layers are snapshotted with toMap before editing, so a dismissed panel can
        // restore them. Drawing layers get no snapshot, so dismissing keeps their changes.
        configView.setConfigurationViewListener(() -> activity.onLayerConfigDone(toolBar, formatbtn, configView, layerBackup, layer));
    }

    /**
     * The position indexes the adapter, whose list follows the pad's bottom-to-top order. A second
     * tap on the selected layer opens its menu instead of reselecting it.
     */
    private void onLayerItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        AppLogger.logErrorf("Click on %d", i);

        // get selected layer
        PainterLayer layer = (PainterLayer)layerGrid.getAdapter().getItem(i);

        // check state of layer
        if ( layer == selectedLayer )
            showLayerMenu(view, layer);
        else {
            selectLayer(layer);
        }
    }


    /**
     * Select a layer.
     * @param layer  Layer to select
     */
    private void selectLayer(PainterLayer layer) {

        // disable all layers
        for ( PainterLayer l : this.getLayers()) {
            // Every layer is disabled first, so only the new selection ends up enabled; passing
            // null leaves all layers disabled.
            l.setEnabled(false);
        }

        // set selected layer
        this.selectedLayer = layer;

        // enable selected layer.
        if (this.selectedLayer != null) {
            this.selectedLayer.setEnabled(true);
        }

        // re layout all layers.
        layerGrid.invalidateViews();

        // update tool panel.
        updateToolsPanel();
    }

    /**
     * The adapter's list is reordered first and then becomes the source of truth: the pad is
     * emptied and refilled in adapter order, which sets the drawing order. The selection stays the
     * same, and no undo action is registered for a reorder.
     */
    private void onLayerReordered(int i, int i1) {
        AppLogger.logErrorf("Reorder from %d to %d", i,i1);

        LayerListAdapter la = (LayerListAdapter)layerGrid.getAdapter();

        // move in layer list
        la.moveLayer(i, i1);

        // update drawing pad.
        drawingPad.removeAllViews();
        for ( PainterLayer l : la.getLayers() ) {
            drawingPad.addView(l);
        }

        // Resort views.
        layerGrid.invalidateViews();
    }

    /**
     * The previous panel is hidden before a new one is chosen, so with no selection no panel
     * shows.
     */
    private void updateToolsPanel() {

        // remove current.
        if (this.toolsPanel != null)
            this.toolsPanel.setVisibility(View.GONE);

        // no selected
        if (this.getSelectedLayer() == null)
            return;

        // get current selected layer
        PainterLayer layer = this.getSelectedLayer();

        // The draw tool is picked automatically only while no tool button has been selected, and
        // nothing in this class sets it back to null. Mask mode skips this step because its draw
        // button is hidden.
        if (layer.getPainterLayerType() == PainterLayer.PainterLayerType.Drawing) {
            this.toolsPanel = findViewById(R.id.capainter_draw_tools);

            // select drawing button.
            if (selectedToolButton == null && mode != PainterMode.Mask)
                onActionDraw(findViewById(R.id.capainter_btndraw));
        } else {
            this.toolsPanel = findViewById(R.id.capainter_default_tools);
        }

        // show tools.
        this.toolsPanel.setVisibility(View.VISIBLE);

        // update text.
        Button btn = findViewById(R.id.capainter_btnformat);

        // Text and shape layers label the button Format and all others Edit; both labels are
        // localized.
        switch (layer.getPainterLayerType() ) {
            case Text:
            case Shape:
                btn.setText(Localizer.translate("Format"));
                break;
            default:
                btn.setText(Localizer.translate("Edit"));
                break;
        }
    }

    /**
     * Cut and copy are enabled only for scalable layers, and delete only for rotatable ones. Paste
     * is always enabled, but acts only if the registry holds copied layer data. Guide mode removes
     * cut, copy and paste from the list.
     */
    private void showLayerMenu(View view, final PainterLayer layer) {

        // create list of actions.
        final List<PopoverMenuItem>  items = new ArrayList<PopoverMenuItem>();

        // build show/hide
        items.add(new PopoverMenuItem(Localizer.translate((layer.getVisibility() == View.VISIBLE ? "Hide" : "Show")),
                (layer.getVisibility() == View.VISIBLE ? R.drawable.ic_hidden : R.drawable.ic_visible) , () -> {

            toggleLayerVisibility(layer);
        }));

        // build cut.
        PopoverMenuItem cut = new PopoverMenuItem(Localizer.translate("Cut"), R.drawable.ic_content_cut, () -> {
            cutLayer(layer);
        });
        cut.setEnabled(layer.isScalable());
        items.add(cut);

        // build copy.
        PopoverMenuItem copy = new PopoverMenuItem(Localizer.translate("Copy"), R.drawable.ic_content_copy, () -> {
            copyLayer(layer);
        });
        copy.setEnabled(layer.isScalable());
        items.add(copy);

        // build paste.
        PopoverMenuItem paste = new PopoverMenuItem(Localizer.translate("Paste"),R.drawable.ic_content_paste, () ->  {
            pasteLayer();
        });
        items.add(paste);

        // build delete.
        PopoverMenuItem del = new PopoverMenuItem(Localizer.translate("Delete"), R.drawable.ic_ios_trash, () -> {
            deleteLayer(layer);
        });
        del.setEnabled(layer.isRotatable());
        items.add(del);

        // guide mode.
        if (mode == PainterMode.Guide) {
            items.remove(paste);
            items.remove(copy);
            items.remove(cut);
        }

        // get root view
        RelativeLayout rootView = findViewById(R.id.capaint_layoutroot);

        // get position of view.
        int[] iLocation = new int[2];
        view.getLocationOnScreen(iLocation);
        // The anchor is a zero-width rectangle along the tapped cell's left edge, spanning the
        // cell's height.
        Rect viewRect = new Rect(iLocation[0], iLocation[1], iLocation[0], iLocation[1] + view.getHeight());

        PopoverMenu menu = new PopoverMenu(getApplicationContext(), items);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        menu.show(rootView, viewRect, Popover.ARROW_RIGHT, true);
    }

    /**
     * Switches between VISIBLE and INVISIBLE, never GONE, then redraws the grid so it shows the
     * new state.
     */
    private void toggleLayerVisibility(PainterLayer layer) {

        if (layer.getVisibility() == View.VISIBLE)
            layer.setVisibility(View.INVISIBLE);
        else
            layer.setVisibility(View.VISIBLE);

        // update layer list.
        layerGrid.invalidateViews();
    }

    /**
     * The layer is serialized before removal. removeLayer registers an undo action, so a cut can
     * be undone while its data stays in the registry.
     */
    private void cutLayer(PainterLayer layer) {

        // copy layer to register.
        PropertyMap layerData = layer.toMap();
        ObjectRegistry.getInstance().put(layerData, "com.welvilin.canvas.data");

        // remove layer.
        removeLayer(layer);
    }

    /**
     * Static because it touches only the layer and the shared registry key that pasteLayer reads.
     */
    private static void copyLayer(PainterLayer layer) {

        // copy layer to register.
        PropertyMap layerData = layer.toMap();
        ObjectRegistry.getInstance().put(layerData, "com.welvilin.canvas.data");
    }

    /**
     * Creates a layer of the stored type and inserts it just above the selected layer (indexOf +
     * 1). With no selection, indexOf gives -1 and the paste lands at the bottom. The data is
     * applied after the layer is in the pad, and the registry is not cleared, so the same data can
     * be pasted again.
     */
    private void pasteLayer() {

        // get data.
        if (ObjectRegistry.getInstance().hasKey("com.welvilin.canvas.data")) {
            PropertyMap layerData =  (PropertyMap)ObjectRegistry.getInstance().get("com.welvilin.canvas.data");

            CanvasValue type = (CanvasValue)layerData.objectForKey("layer-type");
            PainterLayer newLayer = createLayer(PainterLayer.PainterLayerType.values()[type.asInt()]);
            addLayer(newLayer,  this.getLayers().indexOf(selectedLayer) + 1 );
            newLayer.pasteFromMap(layerData);
        }
    }

    private void deleteLayer(PainterLayer layer) {
        removeLayer(layer);
    }

    /**
     * The add button stays selected while the popover is open, and the delegate clears it on
     * dismissal. Every item goes through addLayerChecked; drawing also needs a purchase.
     */
    private void showAddLayerMenu(ImageButton parent, ViewGroup rootView, View view) {

        // select layer menu.
        parent.setSelected(true);

        // create list of actions.
        final List<PopoverMenuItem>  items = new ArrayList<PopoverMenuItem>();

        // create item.
        PopoverMenuItem drawing = new PopoverMenuItem(Localizer.translate("Add Drawing"), R.drawable.paint_icon_pen, () -> {
            addDrawingLayer();
        });

        PopoverMenuItem text = new PopoverMenuItem(Localizer.translate("Text"), R.drawable.ic_text, () -> {
            addTextLayer();
        });

        PopoverMenuItem shape = new PopoverMenuItem(Localizer.translate("Shape"), R.drawable.ic_chat_bubble, () -> {
            addShapeLayer();
        });

        PopoverMenuItem background = new PopoverMenuItem(Localizer.translate("Background"), R.drawable.ic_background, () -> {
            addBackgroundLayer();
        });

        PopoverMenuItem face = new PopoverMenuItem(Localizer.translate("Face"), R.drawable.ic_face, () -> {
            addFaceLayer();
        });

        // add items.
        items.add( drawing );
        items.add( text );
        items.add( shape );
        items.add( background );
        items.add( face );

        PopoverMenu menu = new PopoverMenu(getApplicationContext(), items);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        menu.show(rootView, Popover.anchorRect(view) , Popover.ARROW_RIGHT, true);
        // The delegate is attached after show, and only popoverDidDismiss does anything.
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {

            }

            @Override
            public void popoverDidDismiss(Popover popover) {
                parent.setSelected(false);
            }

            @Override
            public void popoverWillDismiss(Popover popover) {

            }

            @Override
            public void popoverDidShow(Popover popover) {
            }
        });
    }

    /** Add new drawing layer */
    private void addDrawingLayer() {

        // Either the paint or the rotoscoping product unlocks drawing layers; without either, the
        // store opens on the paint product.
        if (StoreManager.getInstance().isProductPurchased("stopmotion_paint") || StoreManager.getInstance().isProductPurchased("stopmotion_rotoscoping")) {
            addLayerChecked(createLayer(PainterLayer.PainterLayerType.Drawing));
        } else {

            // open store for user.
            StoreView.startStore(this, "stopmotion_paint");
        }
    }

    /** Add text layer */
    private void addTextLayer() {

        // Text, shape, background and face layers have no purchase gate.
        addLayerChecked(createLayer(PainterLayer.PainterLayerType.Text));
    }

    /** Add shape layer */
    private void addShapeLayer() {
        addLayerChecked(createLayer(PainterLayer.PainterLayerType.Shape));
    }

    /** Add background layer */
    private void addBackgroundLayer() {
        addLayerChecked(createLayer(PainterLayer.PainterLayerType.Background));
    }

    /** Add face layer */
    private void addFaceLayer() {
        addLayerChecked(createLayer(PainterLayer.PainterLayerType.Face3D));
    }

    /**
     * dismissed tells a cancelled panel from a confirmed one. A cancelled panel restores the
     * snapshot, which exists only for non-drawing layers; a confirmed one redraws the grid so it
     * shows the edit. The brush button is refreshed in both cases, because a brush panel may have
     * changed the brush.
     */
    private void onLayerConfigDone(View toolBar, View formatButton, ConfigurationView configView, PropertyMap layerBackup, PainterLayer layer) {

        // reset toolbar
        toolBar.setAlpha(1.0f);

        // reset select menu button.
        formatButton.setSelected(false);

        // reload layer?
        if (configView.dismissed) {

             // restore layer data
            if (layerBackup != null) {
                layer.fromMap(layerBackup);
            }
        } else {

            // update layer list.
            layerGrid.invalidateViews();
        }

        // update brush button.
        ((CAPainterBrushButton)  findViewById(R.id.capainter_btnbrush)).setBrush(brush);
    }

    private void toggleZoom(CAImageButton parent, View view) {

		// Zoom and layer editing are exclusive. Turning zoom on disables the selected layer and
		// enables zoomView, and turning it off reverses both. With no layer selected, only zoomView changes.
		if(parent.isSelected() ) {
			
			// unselect down
			parent.setSelected(false);
			if (selectedLayer != null)
				selectedLayer.setEnabled(true);
			zoomView.setEnabled(false);
			
		} else {
			
			// select down
			parent.setSelected(true);
			if (selectedLayer != null)
				selectedLayer.setEnabled(false);
			zoomView.setEnabled(true);
		}
	}

    /**
     *  Initialize brush for current mode of editor.
     */
    private void initBrush() {

        // create a new brush.
        brush = new PaintBrush();

        // set off brush type.
        brush.brushType = (mode == PainterMode.Mask ? PaintBrush.BrushType.CABrushTypeEraser : PaintBrush.BrushType.CABrushTypePaint);

        // build brush
        brush.size = (int)PreferenceStore.getInstance().readFloat("brush_width", 10.0f);
        // brush_width holds brush.size, truncated to int here, and brush_alpha holds brush.width.
        // saveBrushSettings writes the same keys, so the pairing must match on both sides.
        // initBrush replaces the brush field, so it must run before any drawing layer is created.
        brush.width = PreferenceStore.getInstance().readFloat("brush_alpha", 1.0f);
        brush.color = PreferenceStore.getInstance().readInt("brush_color", Color.parseColor("#e44913"));

        // Set brush.
        ((CAPainterBrushButton)  findViewById(R.id.capainter_btnbrush)).setBrush(brush);
	}
	
	/**
	 * Item states reflect canUndo and canRedo at the moment the popover opens. Returning true
	 * consumes the long press, so no click follows it.
	 */
	private boolean showUndoRedoMenu(final Button parent, ViewGroup rootView, View view) {
		
        // select layer menu.
        parent.setSelected(true);

        // create list of actions.
        final List<PopoverMenuItem>  items = new ArrayList<PopoverMenuItem>();

        // create item.
        PopoverMenuItem undo = new PopoverMenuItem(Localizer.translate("Undo"), R.drawable.ic_undo, () -> {
            undoAction(parent);
        });
        undo.setEnabled(UndoManager.getInstance().canUndo());
        items.add( undo );

        PopoverMenuItem redo = new PopoverMenuItem(Localizer.translate("Redo"), R.drawable.ic_redo, () -> {
            redoAction(parent);
        });
        redo.setEnabled(UndoManager.getInstance().canRedo());
        items.add( redo );

        // create menu.
        PopoverMenu menu = new PopoverMenu(getApplicationContext(), items);
        menu.setContentSizeForViewInPopover(menu.getContentSizeForViewInPopover());
        menu.show(rootView, Popover.anchorRect(view)  , Popover.ARROW_UP, true);
        menu.setDelegate(new Popover.PopoverDelegate() {
            @Override
            public void popoverWillShow(Popover popover) {

            }

            @Override
            public void popoverDidDismiss(Popover popover) {

                // unselect parent
                parent.setSelected(false);
            }

            @Override
            public void popoverWillDismiss(Popover popover) {

            }

            @Override
            public void popoverDidShow(Popover popover) {
            }
        });
        // The undo button is marked selected again after show; the delegate clears it when the
        // popover is dismissed.
        parent.setSelected(true);
        return true;
	}
	
	private void undoAction(Button parent) {

        onActionUndo(parent);
	}
	
	private void redoAction(Button parent) {

        onActionRedo(parent);
	}

    /**
     * Guarded so a tap with nothing to undo does nothing. The undo button is refreshed by the
     * notifications observed in onCreate, not here.
     */
    public void onActionUndo(View sender) {
        if (UndoManager.getInstance().canUndo())
            UndoManager.getInstance().undo();
    }

    public void onActionRedo(View sender) {
        if (UndoManager.getInstance().canRedo())
            UndoManager.getInstance().redo();
    }

    /**
     * Enabled when either undo or redo is possible, since the long-press menu offers both. The
     * null check covers a layout without this button.
     */
    private void updateUndoButton() {
        final Button undo = findViewById(R.id.capainter_undo);
        if (undo != null)
            undo.setEnabled(UndoManager.getInstance().canUndo() || UndoManager.getInstance().canRedo());
    }

    /**
     * Writes the keys initBrush reads; closeCanvas calls it, so the settings persist each time a
     * canvas closes.
     */
    private void saveBrushSettings() {
        // write brush settings to prefs.
        PreferenceStore.getInstance().writeFloat("brush_width", brush.size);
        PreferenceStore.getInstance().writeFloat("brush_alpha", brush.width);
        PreferenceStore.getInstance().writeInt("brush_color", brush.color);
    }

    /**
     * Draw, erase and move only change the brush type on the activity's brush, the object
     * createLayer hands to drawing layers.
     */
    public void onActionDraw(View sender) {

        // select button.
        selectToolButton((ImageButton)sender);

        // toggle type.
        brush.brushType = PaintBrush.BrushType.CABrushTypePaint;
    }

    public void onActionErase(View sender) {

        // select button.
        selectToolButton((ImageButton)sender);

        // toggle type.
        brush.brushType = PaintBrush.BrushType.CABrushTypeEraser;
    }

    public void onActionMove(View sender) {

        // select button.
        selectToolButton((ImageButton)sender);

        // toggle type.
        brush.brushType = PaintBrush.BrushType.CABrushTypeMove;
    }

    /**
     * Only delegates to the superclass; layers and canvas data are not put in the bundle here.
     */
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
        super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Key-down events pass through unchanged. Back is handled on release: its key-up is consumed
	 * and routed to onBackPressed, so the superclass never receives it.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();

	    if(action==KeyEvent.ACTION_DOWN)
	        return super.dispatchKeyEvent(event);
	    else{

	        if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
	    }

	    return super.dispatchKeyEvent(event);
	}

    /**
     * Returns false, so the activity never claims touches that no view consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
