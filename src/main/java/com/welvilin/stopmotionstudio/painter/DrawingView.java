/*
 * Freehand painting surface that records touches as smoothed strokes, burns them into an offscreen
 * bitmap, and keeps them in a list that can be undone, redone, shifted, saved and replayed. A
 * touch runs startStroke, then addPoint for each move, then endStroke, which commits the live path
 * into the bitmap and stores the stroke; onDraw shows the bitmap with the still-open path on top.
 * The path, brushPaint, recentPoints and pointCount are shared state that only hold together in
 * that call order. Undo, redo, shifting and mask changes all clear the bitmap and call redraw,
 * which replays the mask and every stored stroke from scratch.
 */
package com.welvilin.stopmotionstudio.painter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import properties.CanvasArray;
import properties.PropertyMap;
import app.media.Size2;
import app.media.UndoManager;

public class DrawingView extends View {
    
    /**
     * Settings for the next stroke; startStroke copies its color, width (used as alpha) and size
     * into the new stroke and the paint.
     */
    public PaintBrush brush = new PaintBrush();
    
    /**
     * Live path of the stroke in progress; it is reset after each commit so onDraw does not draw
     * it twice.
     */
    private Path path;
    private Paint bitmapPaint;
    private Paint brushPaint;
    
    private Canvas canvas;
    /**
     * Offscreen bitmap holding all committed strokes; its size is what BrushStroke receives when
     * strokes are saved or loaded.
     */
    private Bitmap canvasBitmap;
    
    /**
     * Committed strokes in drawing order; undo moves the last one to undoneStrokes and redo moves
     * it back.
     */
    private ArrayList<BrushStroke> strokes = new ArrayList<BrushStroke>();
    private ArrayList<BrushStroke> undoneStrokes = new ArrayList<BrushStroke>();
    private BrushStroke currentStroke;
    private Bitmap maskImage;

    /**
     * Divisor applied to stroke widths when they are set on the paint.
     */
    private float scale = 1;
    
    /**
     * Sliding window for curve smoothing: slot 0 is the current segment start, and pointCount
     * indexes the last filled slot (0 right after touch down, at most 3).
     */
    NormalizedPoint[] recentPoints = new NormalizedPoint[4];
    int pointCount;
    public View eraserView;
    
    public DrawingView(Context c, Size2 sizeOfCanvas) {
        super(c);
        this.path = new Path();
        this.bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        this.brushPaint = new Paint ();
        this.brushPaint.setAntiAlias(true);
        this.brushPaint.setDither(true);
        this.brushPaint.setColor(Color.argb(255, 228, 73, 19));
        this.brushPaint.setStyle(Paint.Style.STROKE);
        this.brushPaint.setStrokeJoin(Paint.Join.ROUND);
        this.brushPaint.setStrokeCap(Paint.Cap.ROUND);
        this.brushPaint.setStrokeWidth(20);
        
        // Sizes are truncated to int; the ARGB bitmap lets eraser strokes clear pixels to
        // transparent.
        this.canvasBitmap = Bitmap.createBitmap((int)sizeOfCanvas.getWidth(), (int)sizeOfCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(canvasBitmap);
        
        
    }
    
    /**
     * Redraw all strokes without animation
     */
    private void redraw() {
        // Backup brush.
        Paint brushBackup = new Paint(this.brushPaint);
        
        // Draw mask.
        if(this.maskImage != null)
            canvas.drawBitmap(
                    this.maskImage, 
                    new android.graphics.Rect(0, 0, this.maskImage.getWidth(), this.maskImage.getHeight()), 
                    new android.graphics.Rect(0, 0, this.canvas.getWidth(), this.canvas.getHeight()), 
                    this.bitmapPaint);
        
        // Draw all strokes.
        Iterator<BrushStroke> iterator = this.strokes.iterator();
        // Strokes replay in list order, so later ones paint over or erase earlier ones; alpha 0
        // marks an eraser stroke and switches the paint to CLEAR.
        while(iterator.hasNext()) {
            BrushStroke stroke = iterator.next();
            this.brushPaint.setColor(stroke.color);
            this.brushPaint.setStrokeWidth(stroke.width / scale);
            if( Color.alpha(stroke.color)==0 ) {
                this.brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }
            else {
                this.brushPaint.setXfermode(null);
            }
            this.path = stroke.toPath();
            this.canvas.drawPath(this.path, this.brushPaint);
            // Reset so the last replayed stroke is not drawn again by onDraw over the bitmap.
            this.path.reset();
        }
        
        // Draw current.
        this.invalidate();
         
        // Restore brush.
        this.brushPaint = brushBackup;
        
        
    }
    
    /**
     * Adds a touch location to the current stroke as a smoothed curve
     * segment.
     */
    private void addPoint(float x, float y) {
        
        // Move circle view.
        if( eraserView!=null ) {
            // Centers the indicator on the finger by offsetting it by half the brush size.
            eraserView.setTranslationX((float)(x-(brush.size * 0.5)));
            eraserView.setTranslationY((float)(y-(brush.size * 0.5)));
        }
        
        
        NormalizedPoint currentPoint = new NormalizedPoint(x, y);
        this.pointCount++;
        recentPoints[pointCount] = currentPoint;
        // On every third move a curve segment is emitted: slot 2 becomes the midpoint of slots 1
        // and 3, e.g. (10,0) and (20,10) give (15,5), and the quad runs from slot 0 with slot 1 as
        // control to that midpoint, so consecutive segments join smoothly.
        if (this.pointCount == 3) {
            this.recentPoints[2] = new NormalizedPoint(
                    (this.recentPoints[1].x + this.recentPoints[3].x) / 2.0f,
                    (this.recentPoints[1].y + this.recentPoints[3].y) / 2.0f);
            
            this.path.moveTo(this.recentPoints[0].x,
                    this.recentPoints[0].y);
            this.path.quadTo(this.recentPoints[1].x,
                    this.recentPoints[1].y,
                    this.recentPoints[2].x, 
                    this.recentPoints[2].y);
            // Stored in the order start, end, control.
            this.currentStroke.addPoint(this.recentPoints[0]);
            this.currentStroke.addPoint(this.recentPoints[2]);
            this.currentStroke.addPoint(this.recentPoints[1]);
            
            // The midpoint becomes the next start and the latest touch the next control, so the
            // next two moves fill slots 2 and 3.
            this.recentPoints[0] = this.recentPoints[2];
            this.recentPoints[1] = this.recentPoints[3];
            this.pointCount = 1;
        }
    }

    /**
     * Start line.
     */
    private void startStroke(float x, float y) {
        
        // Start move circle view.
        if( eraserView!=null ) {
            eraserView.setVisibility(View.VISIBLE);
            eraserView.getLayoutParams().width = this.brush.size;
            eraserView.getLayoutParams().height = this.brush.size;
            
            eraserView.setTranslationX((float)(x-(this.brush.size * 0.5)));
            eraserView.setTranslationY((float)(y-(this.brush.size * 0.5)));
        }
        
        // Resets the smoothing window with the touch point as the first segment start.
        this.pointCount = 0;
        this.recentPoints[0] = new NormalizedPoint(x, y);
        
        PaintBrush brush = this.brush;
        currentStroke = new BrushStroke ();
        // brush.width is scaled from 0..1 to an alpha of 0..255, e.g. 0.5 gives 127.
        currentStroke.color = Color.argb(
                (int)(brush.width * 255),
                Color.red(brush.color),
                Color.green(this.brush.color), 
                Color.blue(this.brush.color));
        currentStroke.width = brush.size;
        brushPaint.setColor(brush.color);
        brushPaint.setAlpha((int)(this.brush.width * 255));
        brushPaint.setStrokeWidth(this.brush.size / scale);
        
        // Eraser strokes draw with CLEAR and are stored with alpha 0, which is how redraw
        // recognises them when replaying.
        if( this.brush.brushType == PaintBrush.BrushType.CABrushTypeEraser ) {
            brushPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            this.currentStroke.color = Color.argb(0, 0, 0, 0);
        }
        else {
            brushPaint.setXfermode(null);
        }
        
        // Starting a new stroke drops the redo history.
        undoneStrokes.clear();
        
    }

    /**
     * Finalize current stroke.
     */
    private void endStroke() {
        
        // Stop move circle.
        if( eraserView!=null ) {
            eraserView.setVisibility(View.GONE);
        }
        
        // Touch without move.
        if (this.pointCount==0) {
            // A tap without movement gets a tiny curve one pixel to the right and back, so the
            // round cap leaves a dot.
            this.recentPoints[1] = new NormalizedPoint(this.recentPoints[0].x + 1,
                    this.recentPoints[0].y);
            this.path.moveTo(this.recentPoints[0].x,
                    this.recentPoints[0].y);
            this.path.quadTo(this.recentPoints[1].x,
                    this.recentPoints[1].y,
                    this.recentPoints[0].x,
                    this.recentPoints[0].y);
            this.currentStroke.addPoint(this.recentPoints[0]);
            this.currentStroke.addPoint(this.recentPoints[1]);
            this.currentStroke.addPoint(this.recentPoints[0]);
        }
        
        // Commits the live path into the bitmap; resetting it keeps onDraw from drawing it a
        // second time.
        this.canvas.drawPath(this.path, this.brushPaint);
        this.path.reset();
        // A normal stroke with zero alpha paints nothing, and storing it would replay it as an eraser.
        if (Color.alpha(currentStroke.color) == 0 && this.brushPaint.getXfermode() == null)
            return;
        // The undo for this stroke is registered with the shared UndoManager.
        strokes.add(currentStroke);
        UndoManager.getInstance().registerUndo(new Runnable() {
            public void run() {
                undo();
            }
        });
    }
    
    /**
     * Load all strokes.
     *  
     * @param document
     *            stroke description
     */
    public void loadStrokes(PropertyMap document) {
        

        if (document != null) {
            // Each entry of the "strokes" array is rebuilt against the current canvas size and
            // appended; redraw does not clear first, so loadFromJson clears before calling this.
            CanvasArray jsonArray = (CanvasArray) document.getValue("strokes");
            for (int i = 0; i < jsonArray.count(); i++) {
                PropertyMap strokeInfo = (PropertyMap) jsonArray.getValue(i);
                BrushStroke b = new BrushStroke(strokeInfo,getCanvasSize());
                strokes.add(b);
            }
        }
        redraw();
    }
    
    void clearCanvas() {
        
        this.canvasBitmap.eraseColor(Color.TRANSPARENT);
        this.path.reset();
        invalidate();
    }
    
    public PropertyMap toJson() {
        
        PropertyMap document = new PropertyMap();
        CanvasArray strokeJson = new CanvasArray(strokes.size());
        
        for (int i = 0; i < strokes.size(); i++) {
            // Each stroke is written with the canvas size, the same size loadStrokes passes when
            // reading it back.
            strokeJson.setValue(i, strokes.get(i).toMap(getCanvasSize()));
        }
        document.put("strokes",strokeJson);
        return document;
    }
    
    /**
     * Load strokes into view again.
     * 
     * @param document stroke description
     */
    public void loadFromJson(PropertyMap document) {
        
        // Both lists are emptied so old strokes are neither replayed nor brought back by redo.
        undoneStrokes.clear();
        strokes.clear();
        this.clearCanvas();
        loadStrokes(document);
    }
    
    void redo() {
        
        if (!undoneStrokes.isEmpty()) {
            this.clearCanvas();
            // Takes the most recently undone stroke, replays everything, and registers an undo, so
            // undo and redo keep registering each other.
            BrushStroke currentStroke = undoneStrokes.get(undoneStrokes.size() - 1);
            strokes.add(currentStroke);
            undoneStrokes.remove(currentStroke);
            redraw();
            UndoManager.getInstance().registerUndo(new Runnable() {
                public void run() {
                    undo();
                }
            });
        }
    }
    
    public void shiftStrokes(final float dx, final float dy) {
        
        // The inverse shift is registered first, so undo moves the strokes back by the same
        // amount.
        UndoManager.getInstance().registerUndo(new Runnable() {
            public void run() {
                shiftStrokes(dx*-1,dy*-1);
            }
        });
        clearCanvas();
        Iterator<BrushStroke> iterator = this.strokes.iterator();
        while(iterator.hasNext()) {
            BrushStroke stroke = iterator.next();
            stroke.translate(new NormalizedPoint(dx, dy));
        }
      
        redraw();
    }
    
    /**
     * Undo last stroke (if it can be done).
     */
    void undo() {
        
        // An empty list does nothing and registers nothing.
        if (!strokes.isEmpty()) {
            this.clearCanvas();
            BrushStroke currentStroke = strokes.get(strokes.size() - 1);
            undoneStrokes.add(currentStroke);
            strokes.remove(currentStroke);
            redraw();
            UndoManager.getInstance().registerUndo(new Runnable() {
                public void run() {
                    redo();
                }
            });
         }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap holds committed strokes; the live path is drawn on top so the open stroke
        // shows before endStroke.
        canvas.drawBitmap( this.canvasBitmap, 0, 0, this.bitmapPaint);
        canvas.drawPath( this.path, this.brushPaint);
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        
        if(!this.isEnabled()) 
            return false;
        
        // panning
        if( this.brush.brushType == PaintBrush.BrushType.CABrushTypeMove )
            return super.onTouchEvent(event);
        
        // Painting / erasing
        float touchX = event.getX();
        float touchY = event.getY();
        
        // The Move brush type passes events on to View for panning; every other type consumes all
        // events here.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            this.startStroke(touchX, touchY);
            this.invalidate();
            break;
        case MotionEvent.ACTION_MOVE:
            this.addPoint(touchX, touchY);
            this.invalidate();
            break;
        case MotionEvent.ACTION_UP:
            this.endStroke();
            this.invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel drops the live path without storing a stroke or an undo entry.
            this.path.reset();
            if( eraserView!=null )
                eraserView.setVisibility(View.GONE);
            this.invalidate();
            break;
        default:
            break;
        }
        return true;
        
    }
    
    /**
     * Clears the bitmap, then draws the new mask and replays the strokes.
     */
    void setMaskingImage(Bitmap image ) {
        this.maskImage = image;
        this.clearCanvas();
        this.redraw();
    }
    
    private Size2 getCanvasSize() {
        return new Size2(this.canvas.getWidth(),this.canvas.getHeight());
    }
    
    public Bitmap getThumbail() {
        // Returns the drawing bitmap itself, so strokes drawn later change what the caller holds.
        return this.canvasBitmap;
    }
    
    public void setBrush(PaintBrush brush) {
        this.brush = brush;
    }
}
